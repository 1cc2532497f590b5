/*
 * Holds one row of the splash download table in memory, keyed by vid. Helpers write all columns or
 * a single column back through AdDatabase, and a lookup rebuilds an entry from its row.
 * Downloaders change progress, size and time on the object, then call the matching update so the
 * row follows. An entry counts as complete when a positive size equals progress and its
 * identifying strings are present.
 */
package com.tencent.tads.fodder;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.tencent.ads.utility.AdNetUtils;

public class FodderEntry {

	public String vid;
	public String md5;
	public int size;
	public int progress;
	public String url;
	/**
	 * Starts at -1 on the no-argument path until findByVid fills it; the three-argument
	 * constructor sets 0 so addDownloadTime can sum from zero.
	 */
	public long time = -1L;

	public FodderEntry() {
	}

	public FodderEntry(String vid, String md5, String url) {
		this.vid = vid;
		this.md5 = md5;
		this.progress = 0;
		this.url = url;
		this.time = 0L;
	}

	public long insert() {
		ContentValues values = new ContentValues();
		values.put("vid", this.vid);
		values.put("md_abs", this.md5);
		// Progress is stored as 0 on insert whatever the field holds, so a new row starts a fresh
		// download.
		values.put("progress", 0);
		values.put("size", this.size);
		values.put("time", this.time);
		values.put("url", this.url);
		return AdDatabase.insertRecord(values);
	}

	public void update() {
		ContentValues values = new ContentValues();
		values.put("time", this.time);
		values.put("md_abs", this.md5);
		values.put("size", this.size);
		values.put("progress", this.progress);
		values.put("url", this.url);
		// Rewrites every column except vid, which only selects the row.
		AdDatabase.updateRecords(values, "vid=?", new String[] { this.vid });
	}

	/** The field and its column accumulate the download's time over its runs. */
	public void addDownloadTime(long time) {
		ContentValues values = new ContentValues();
		this.time += time;
		values.put("time", this.time);
		AdDatabase.updateRecords(values, "vid=?", new String[] { this.vid });
	}

	public void updateProgress() {
		ContentValues values = new ContentValues();
		values.put("progress", this.progress);
		AdDatabase.updateRecords(values, "vid=?", new String[] { this.vid });
	}

	public void updateUrl() {
		ContentValues values = new ContentValues();
		values.put("url", this.url);
		AdDatabase.updateRecords(values, "vid=?", new String[] { this.vid });
	}

	/**
	 * md5check adds the digest to the required fields. For example, size 100, progress 100, vid
	 * and url set, and md5 empty passes with false and fails with true.
	 */
	public boolean isValid(boolean md5check) {
		return this.size > 0 && this.size == this.progress
				&& (md5check ? !TextUtils.isEmpty(this.vid) && !TextUtils.isEmpty(this.md5) && !TextUtils.isEmpty(this.url)
						: !TextUtils.isEmpty(this.vid) && !TextUtils.isEmpty(this.url));
	}

	public static FodderEntry findByVid(String vid) {
		FodderEntry entry = null;
		// The column order here fixes the cursor indexes 0 to 4 read below.
		Cursor cursor = AdDatabase.queryRecords(new String[] { "time", "size",
						"url", "progress", "md_abs" },
				"vid =?", new String[] { vid }, null, null, null);
		if (cursor != null) {
			try {
				// Only the first row is read, and vid is unique. The result is null when no row
				// matches or the query failed.
				if (cursor.moveToFirst()) {
					entry = new FodderEntry();
					entry.vid = vid;
					entry.time = cursor.getLong(0);
					entry.size = cursor.getInt(1);
					entry.url = cursor.getString(2);
					entry.progress = cursor.getInt(3);
					entry.md5 = cursor.getString(4);
				}
			} finally {
				AdNetUtils.close(cursor);
			}
		}
		return entry;
	}

}
