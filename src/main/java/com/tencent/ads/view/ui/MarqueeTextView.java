/*
 * A single-line TextView for the ad toast title that always reports itself focused; it keeps a
 * reference to its owning CountDownView.
 */
package com.tencent.ads.view.ui;

import android.content.Context;
import android.widget.TextView;

/**
 * 始终视为获得焦点，以便跑马灯效果持续滚动
 */
class MarqueeTextView extends TextView {
    final CountDownView countDownView;

    MarqueeTextView(CountDownView countDownView, Context context) {
        super(context);
        this.countDownView = countDownView;
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
