package com.tencent.ads.data;

/** Ad type ids; they match the feature ids of the served feature list. */
public class AdTypes {
	public static final String TI = "TI";
	public static final String TJ = "TJ";
	public static final String TM = "TM";
	/** The live ad kinds; their names are those of the config's icon switches (hideTVLIcon, ...). */
	public static final String TSJ = "TSJ";
	/**
	 * AdItem.getType holds one of these strings; a changed value no longer matches served items.
	 */
	public static final String LOADING = "TVL";
	public static final String PATCH = "TPB";
	public static final String PAUSE = "TCA";
	public static final String OVER = "TOV";
}
