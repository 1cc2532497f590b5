/*
 * Draws a translucent white ring, an orange arc over it that starts at the top and sweeps
 * clockwise by the progress percent, and the countdown number centered inside; each setter stores
 * its value and calls invalidate to repaint.
 */
package com.tencent.tads.splash;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** The TV splash's countdown: a ring whose arc is the time left, with the seconds left in its middle. */
public class CircularProgressBar extends View
{
  private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF bounds = new RectF();
  private float progress;
  private int totalTime;
  private int countdownSeconds;

  public CircularProgressBar(Context context)
  {
    super(context);
    this.ringPaint.setStyle(Paint.Style.STROKE);
    this.ringPaint.setColor(0x66FFFFFF);
    this.arcPaint.setStyle(Paint.Style.STROKE);
    this.arcPaint.setColor(0xFFFE7000);
    this.textPaint.setColor(Color.WHITE);
    this.textPaint.setTextAlign(Paint.Align.CENTER);
  }

  /** The arc, in percent of the ring. */
  public void setProgress(float percent)
  {
    // Clamped to 0..100: 130 gives a full circle, and -5 gives no arc.
    this.progress = Math.max(0.0F, Math.min(100.0F, percent));
    invalidate();
  }

  public void setCircleTextSize(float px)
  {
    this.textPaint.setTextSize(px);
    invalidate();
  }

  public void setCircleStrokeWidth(float px)
  {
    this.ringPaint.setStrokeWidth(px);
    this.arcPaint.setStrokeWidth(px);
    invalidate();
  }

  /** The splash's whole time, in ms. */
  public void setTotalTime(int ms)
  {
    this.totalTime = ms;
    invalidate();
  }

  public void setCountdownSeconds(int seconds)
  {
    this.countdownSeconds = seconds;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    // A stroke is centered on its path, so the oval is inset by half its width to keep the ring
    // inside the view; stroke 8 on a 100x100 view gives bounds 4..96.
    float inset = this.ringPaint.getStrokeWidth() / 2.0F;
    this.bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
    canvas.drawOval(this.bounds, this.ringPaint);
    // -90 degrees is twelve o'clock; progress 25 sweeps 90 degrees to three o'clock.
    canvas.drawArc(this.bounds, -90.0F, 360.0F * this.progress / 100.0F, false, this.arcPaint);
    // ascent is negative, so this centers the glyphs vertically; ascent -30 and descent 8 on
    // height 100 give a baseline of 61.
    float baseline = getHeight() / 2.0F - (this.textPaint.descent() + this.textPaint.ascent()) / 2.0F;
    canvas.drawText(String.valueOf(this.countdownSeconds), getWidth() / 2.0F, baseline, this.textPaint);
  }
}
