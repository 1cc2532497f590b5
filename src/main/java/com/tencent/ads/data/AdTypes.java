package com.tencent.ads.data;

/** Ad type ids; they match the feature ids of the served feature list. */
public class AdTypes {
	public static final String TI = "TI";
	public static final String TJ = "TJ";
	public static final String TM = "TM";
}
