/*
 * Builds and updates the ad countdown overlay. It is a strip holding a true-view close hint or a
 * VIP hint, an optional separator and a seconds counter, plus an optional scrolling ad toast.
 * Callers set the flags with setTrueViewAndVip and setRemainingTime, then call createUI, which
 * decides which child views exist; every later method null-checks those views because createUI may
 * have skipped them. resizeForFullScreen needs a parent and grandparent, since it sizes everything
 * from their heights and fills in the hint texts. updateCountDown then rewrites the counter on
 * each tick and, for true-view ads, the close hint.
 */
package com.tencent.ads.view.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.ads.utility.AdBitmapLoader;
import com.tencent.ads.utility.DrawableUtil;
import com.tencent.ads.utility.Utils;
import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;

/**
 * 广告倒计时视图，可附带VIP提示与广告提示条
 */
public class CountDownView extends RelativeLayout {
    private static final String TAG = "CountDown";
    private TextView trueViewText, countDownText, vipText;
    private TextView separatorText, titleText;
    private LinearLayout container;
    /**
     * Set by resizeForFullScreen from the root view's measured height and read again only while it
     * is zero or less, so later resizes reuse the first positive value.
     */
    private int rootHeight;
    private Context context;
    /**
     * Reused across ticks so the colour and bold spans on the digits are created only once.
     */
    private SpannableStringBuilder countDownBuilder;
    private int textDigits;
    private boolean isFullScreen;
    private boolean isTrueView;
    private boolean isVip;
    /**
     * Loaded in resizeForFullScreen and shared by the image spans of both the true-view hint and
     * the VIP hint.
     */
    private Drawable arrowIcon;

    /**
     * Seconds shown in the true-view close hint; this is stored apart from the value passed to
     * updateCountDown.
     */
    private int remainingTime;
    private final int layoutMode;
    private boolean vipModeEnabled;

    public CountDownView(Context context, boolean vipMode) {
        super(context);
        this.layoutMode = 1;
        this.vipModeEnabled = true;
        this.context = context;
        this.vipModeEnabled = vipMode;
        // Starts at 2 to match the two-digit placeholder that formatCountDown creates.
        textDigits = 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        return true;
    }

    public boolean hasHintText() {
        // True only when buildLayout took the branch that creates the VIP hint: not a true-view
        // ad, and the second createUI flag was false.
        return this.vipText != null;
    }

    public void setTrueViewAndVip(boolean isTrueView, boolean isVip) {
        this.isTrueView = isTrueView;
        this.isVip = isVip;
    }

    public void hideCountDown() {
        // In VIP mode for a non-VIP user, only the counter and separator are hidden so the VIP
        // hint stays on screen; in every other case the whole strip is hidden.
        if (!(this.vipModeEnabled && !this.isVip)) {
            if (this.container != null) {
                this.container.setVisibility(View.GONE);
            }
        } else {
            if (this.countDownText != null && this.countDownText.getVisibility() == View.VISIBLE) {
                this.countDownText.setVisibility(View.GONE);
            }
            if (this.separatorText != null && this.separatorText.getVisibility() == View.VISIBLE) {
                this.separatorText.setVisibility(View.GONE);
            }
        }
    }

    public void setRemainingTime(int remainingTime) {
        this.remainingTime = remainingTime;
    }


    /**
     * The second flag also goes to buildLayout, where true suppresses the VIP hint. buildLayout
     * runs first so addWannerToast finds the strip as an existing child and positions itself
     * against it.
     */
    public void createUI(boolean countDown, boolean wannerAd) {
        SLog.v(TAG, "createUI: trueView=" + this.isTrueView + ",isvip=" + this.isVip);
        if (countDown) {
            buildLayout(wannerAd);
        }
        if (wannerAd) {
            addWannerToast();
            SLog.d(TAG, "addWannerToast");
        }
    }

    /**
     * Children are added left to right. True-view ads get the hint and a separator. Otherwise,
     * when the flag is false, the VIP hint is added, with a separator only in VIP mode for non-VIP
     * users. With the flag true, only the counter is added. The counter is always added last, so
     * it ends the row.
     */
    private void buildLayout(boolean isTrueViewAd) {
        this.container = new LinearLayout(context);
        this.container.setOrientation(LinearLayout.HORIZONTAL);
        this.container.setGravity(Gravity.CENTER_HORIZONTAL);
        this.countDownText = new TextView(context);
        this.countDownText.setTextColor(Color.WHITE);
        this.countDownText.setText("  ");
        // Id 1 is the id that addWannerToast's layout rules name.
        this.countDownText.setId(1);
        this.countDownText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params;
        if (this.isTrueView) {
            this.trueViewText = new TextView(context);
            this.trueViewText.setTextColor(Color.WHITE);
            this.trueViewText.setGravity(Gravity.CENTER);
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            this.container.addView(this.trueViewText, params);
            this.separatorText = new TextView(context);
            this.separatorText.setTextColor(0x4Cffffff);
            this.separatorText.setText("|");
            this.separatorText.setGravity(Gravity.CENTER);
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            this.container.addView(this.separatorText, params);
        } else if (!(isTrueViewAd)) {
            this.vipText = new TextView(context);
            this.vipText.setMaxLines(1);
            this.vipText.setEllipsize(TextUtils.TruncateAt.END);
            this.vipText.setTextColor(Color.WHITE);
            this.vipText.setGravity(Gravity.CENTER);
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            this.container.addView(this.vipText, params);

            if (vipModeEnabled && !isVip) {
                this.separatorText = new TextView(context);
                this.separatorText.setTextColor(0x4Cffffff);
                this.separatorText.setText("|");
                this.separatorText.setGravity(Gravity.CENTER);
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER_VERTICAL;
                this.container.addView(this.separatorText, params);
            }
        }
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        this.container.addView(this.countDownText, params);
        // Height, rounded background, side padding and corner alignment are applied later, in
        // resizeForFullScreen.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(this.container, rlp);
    }


    private void addWannerToast() {
        // Pixel padding derived from the screen density: 4 units vertically and 6 horizontally.
        int p = (int) (4 * Utils.sDensity);
        int r = (int) (6 * Utils.sDensity);
        LinearLayout wannerView = new LinearLayout(this.context);
        wannerView.setPadding(r, p, r, p);
        wannerView.setId(0);
        wannerView.setGravity(Gravity.CENTER);
        wannerView.setOrientation(LinearLayout.HORIZONTAL);
        wannerView.setBackgroundColor(0x88000000);
        this.titleText = new MarqueeTextView(this, this.context);
        this.titleText.setTextColor(Color.WHITE);
        this.titleText.setText(AdConfig.getInstance().getAdToast());
        this.titleText.setSingleLine();
        this.titleText.setGravity(Gravity.CENTER);
        this.titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        wannerView.addView(this.titleText);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // When the strip was built it is the existing child, so the toast gets rules naming id 1;
        // without it, the toast gets top and bottom margins of p instead.
        if (getChildCount() > 0) {
            params.addRule(RelativeLayout.LEFT_OF, 1);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
        } else {
            params.bottomMargin = p;
            params.topMargin = p;
        }
        params.rightMargin = Math.round(5.0F * Utils.sDensity);
        addView(wannerView, params);
    }

    public void resizeForFullScreen(boolean isFullScreen) {
        // Only logs and returns when there is no grandparent, because every size below derives
        // from the grandparent's height.
        if (getParent() != null && getParent().getParent() != null) {
            this.isFullScreen = isFullScreen;
            final int parentHeight = ((View) getParent().getParent()).getHeight();
            if (this.rootHeight <= 0) {
                this.rootHeight = getRootView().getMeasuredHeight();
            }
            SLog.d(TAG, "resize:" + this.rootHeight + ",h=" + parentHeight);
            int baseValue;
            // The base height has a lower bound of 70% of the root height. With rootHeight 1080
            // and a parent 600 high, 600 < 756, so the base is 756; with a parent 900 high, the
            // base is 1080. While rootHeight is 0 the test is false and the parent height becomes
            // the base.
            if (parentHeight < (this.rootHeight * 0.7F)){
                baseValue = (int) (this.rootHeight * 0.7F);
            }else{
                baseValue = (this.rootHeight > 0) ? this.rootHeight : parentHeight;
            }
            // Every size comes from Utils.getValueRelativeTo1080P with the base and a design
            // value: 36 for text, 40 for corners, 80 for strip height, 30 for side padding, 12 for
            // separator margins and 20 for outer margins.
            final float textSize = Utils.getValueRelativeTo1080P(baseValue, 36);
            int round = Utils.getValueRelativeTo1080P(baseValue, 40);
            SLog.d(TAG, "resize: " + textSize + ",round=" + round);
            if (this.countDownText != null) {
                this.countDownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            if (this.container != null && this.container.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.container.getLayoutParams();
                lp.height = Utils.getValueRelativeTo1080P(baseValue, 80);
                this.container.setBackgroundDrawable(DrawableUtil.createRoundedDrawable(0x88000000, round));
                // Only the left and right padding change; the current top and bottom padding are
                // kept.
                int padding = Utils.getValueRelativeTo1080P(baseValue, 30);
                int top = this.container.getPaddingTop();
                int bottom = this.container.getPaddingBottom();
                this.container.setPadding(padding, top, padding, bottom);
                // Pins the strip to the top-right corner of this view.
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            // Loaded once, with square bounds computed from rootHeight rather than the base. It
            // must exist before updateTrueView and the VIP text below, whose image spans draw it.
            if (this.arrowIcon == null) {
                this.arrowIcon = AdBitmapLoader.loadDrawable("images/ad_right_normal.png", 1.0F);
                int w = (int) (1.3F * Utils.getValueRelativeTo1080P(this.rootHeight, 36));
                this.arrowIcon.setBounds(0, 0, w, w);
            }
            if (this.trueViewText != null) {
                this.trueViewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                updateTrueView();
            }
            if (this.vipText != null) {
                this.vipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                if (this.vipModeEnabled && !isVip) {
                    if (isFullScreen) {
                        // Colour covers indices 3 to 7, which hold the VIP offer. The image span
                        // replaces index 1 with the arrow. Bold covers indices 5 to 7, the letters
                        // VIP.
                        SpannableString sb = new SpannableString("按右键开通VIP关闭广告");
                        sb.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 204, 51)), 3, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        sb.setSpan(new VerticalCenterImageSpan(arrowIcon), 1, 2, 1);
                        sb.setSpan(new StyleSpan(Typeface.BOLD), 5, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        this.vipText.setText(sb);
                    } else {
                        // In windowed mode, indices 0 to 2, the letters VIP, are coloured and
                        // bolded.
                        SpannableString sb = new SpannableString("VIP可关闭广告");
                        sb.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 204, 51)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        this.vipText.setText(sb);
                    }
                } else {
                    // VIP users, or any user when VIP mode is off, get a plain label before the
                    // counter.
                    this.vipText.setText("广告剩余: ");
                }
            }

            if (this.separatorText != null && this.separatorText.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.separatorText.getLayoutParams();
                final int rightMargin = Utils.getValueRelativeTo1080P(baseValue, 12);
                lp.rightMargin = rightMargin;
                lp.leftMargin = rightMargin;
                this.separatorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            if (this.titleText != null) {
                this.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                ViewGroup.LayoutParams lp = this.titleText.getLayoutParams();
                if (lp != null && lp instanceof LinearLayout.LayoutParams) {
                    lp.height = Utils.getValueRelativeTo1080P(baseValue, 80);
                }
            }

            // Outer margins apply only when the parent is a FrameLayout. Windowed mode uses one
            // value from design value 20 for the top and sides; full screen uses the Utils safe
            // margins.
            if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
                int topMargin = 0;
                int sideMargin = 0;
                if (!isFullScreen) {
                    topMargin = sideMargin = Utils.getValueRelativeTo1080P(baseValue, 20);
                } else {
                    topMargin = Utils.getVerticalSafeMargin(baseValue);
                    sideMargin = Utils.getHorizontalSafeMargin(baseValue);
                }
                lp.topMargin = topMargin;
                lp.rightMargin = sideMargin;
                lp.leftMargin = sideMargin;

            }
        } else {
            SLog.i(TAG, "resize: no parent");
        }
    }

    /**
     * The full-screen branch is reached only after resizeForFullScreen has set isFullScreen, and
     * that method loads arrowIcon before then. The arrow replaces the first occurrence of the
     * right-key character. It is found by indexOf rather than a fixed index because the text
     * before it changes length with the seconds.
     */
    private void updateTrueView() {
        SLog.d(TAG, "updateTrueView: fullScrn=" + this.isFullScreen + ",time=" + remainingTime);
        if (this.isFullScreen) {
            final String text;
            if (remainingTime > 0) {
                text = String.format(" %d 秒后可按右键关闭广告", remainingTime);
            } else {
                text = "可按右键关闭广告";
            }
            SpannableString sb = new SpannableString(text);
            final int p = text.indexOf("右");
            if (p >= 0) {
                sb.setSpan(new VerticalCenterImageSpan(arrowIcon), p, p + 1, 1);
            }
            this.trueViewText.setText(sb);
        } else {
            this.trueViewText.setText("全屏下可关闭广告");
        }
    }

    /**
     * The argument drives only the counter text; the true-view hint shows whatever
     * setRemainingTime last stored.
     */
    public void updateCountDown(int second) {
        SLog.d(TAG, "updateCountDownValue: " + second + ",trueView=" + this.isTrueView);
        if (this.isTrueView && this.trueViewText != null) {
            updateTrueView();
        }
        if (this.countDownText != null) {
            this.countDownText.setText(formatCountDown(second));
        }
    }


    private SpannableStringBuilder formatCountDown(int second) {
        if (this.countDownBuilder == null) {
            this.countDownBuilder = new SpannableStringBuilder("00 秒");
            this.countDownBuilder.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 204, 51)),
                    0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.countDownBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textDigits = 2;
        }
        // textDigits 记录上次写入的数字位数，以便整段替换
        this.countDownBuilder.replace(0, textDigits, String.format("%02d", second));
        if (second >= 100) {
            textDigits = 3;
        } else {
            textDigits = 2;
        }
        SLog.d(TAG, "countdownText:" + this.countDownBuilder.toString());
        return this.countDownBuilder;
    }
}
