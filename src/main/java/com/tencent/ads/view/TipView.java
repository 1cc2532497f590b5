package com.tencent.ads.view;

import android.content.Context;
import android.widget.TextView;

/** A small text label over an ad. */
public class TipView extends TextView {

    public TipView(Context context) {
        super(context);
    }

    /**
     * The one setter the subclasses use; AdTipView.setTip goes through it.
     */
    public void setTipText(String text) {
        setText(text);
    }
}
