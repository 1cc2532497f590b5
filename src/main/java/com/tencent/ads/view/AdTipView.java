package com.tencent.ads.view;

import android.content.Context;
import android.graphics.Color;

/** The label that names who serves the ad (its DSP) on TV: white on a dark, readable background. */
public class AdTipView extends TipView {

    public AdTipView(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        // Black at alpha 0x99 (153 of 255), about 60% opaque.
        setBackgroundColor(0x99000000);
    }

    public AdTipView setTip(String tip) {
        setTipText(tip);
        return this;
    }
}
