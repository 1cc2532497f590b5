/*
 * An image span that lines up the drawable's vertical centre with the middle of the surrounding
 * text. getSize widens the line metrics around the font's midline so a tall icon is not clipped.
 * draw shifts the canvas so the icon is centred on that same midline.
 */
package com.tencent.ads.view.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * 与文字垂直居中对齐的{@link ImageSpan}
 */
public class VerticalCenterImageSpan extends ImageSpan {
    public VerticalCenterImageSpan(Drawable b) {
        super(b);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();
        if (fontMetricsInt != null) {
            Paint.FontMetricsInt origin = paint.getFontMetricsInt();
            int fontH = origin.descent - origin.ascent;
            int drawH = rect.bottom - rect.top;
            int centerLine = origin.ascent + fontH / 2;
            fontMetricsInt.ascent = centerLine - drawH / 2;
            fontMetricsInt.top = fontMetricsInt.ascent;
            fontMetricsInt.bottom = centerLine + drawH / 2;
            fontMetricsInt.descent = fontMetricsInt.bottom;
        }
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        canvas.save();
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int fontH = metrics.descent - metrics.ascent;
        // Baseline plus descent gives the text bottom; subtracting half the font height gives the
        // midline, and subtracting half the drawable height gives its top. Example: y 100, descent
        // 10, fontH 40, drawH 20 gives 80.
        int transY = y + metrics.descent - fontH / 2 - (b.getBounds().bottom - b.getBounds().top) / 2;
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }


}
