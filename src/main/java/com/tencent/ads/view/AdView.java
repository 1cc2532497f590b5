package com.tencent.ads.view;

import android.content.Context;
import android.widget.FrameLayout;

/** The view that shows a live ad over the host's video. */
public class AdView extends FrameLayout {

    /** Why an ad ended before its time; its ordinal is the reported code. */
    public enum SkipCause {
        OTHER_REASON
    }

    public AdView(Context context) {
        super(context);
    }
}
