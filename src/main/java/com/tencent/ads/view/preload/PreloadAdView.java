/*
 * An AdView subclass that only passes its context to AdView's constructor and adds nothing else.
 */
package com.tencent.ads.view.preload;

import android.content.Context;

import com.tencent.ads.view.AdView;

/**
 * 该{@link PreloadAdView}是{@link AdView}的子类
 */
public class PreloadAdView extends AdView {

    public PreloadAdView(Context context) {
        super(context);

    }
}
