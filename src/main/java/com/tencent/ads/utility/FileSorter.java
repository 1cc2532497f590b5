package com.tencent.ads.utility;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/** Orders cached files for trimming: the least recently used first. */
public class FileSorter {
	public static void sort(File[] files) {
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// A null or missing file counts as time 0 and sorts first.
				return Long.compare(a == null ? 0L : a.lastModified(), b == null ? 0L : b.lastModified());
			}
		});
	}
}
