package com.tencent.ads.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.tencent.ads.service.AdResponse;
import com.tencent.ads.view.wsj.AdSuperCornerManager;

/**
 * The view over the host's video that shows its live ads: for a request of type 9 the corner
 * ads, which follow the video's position (setPlayedPosition, as the host's player moves).
 */
public class AdView extends FrameLayout {

    /** Why an ad ended before its time; its ordinal is the reported code. */
    public enum SkipCause {
        /**
         * There is only one cause, so every skip reports code 0.
         */
        OTHER_REASON
    }

    /** Hears the view's ads arrive (and their type), or fail. */
    public interface AdListener {
        void onReceiveAd(AdResponse response, int adType);

        void onFailed(ErrorCode error);
    }

    private AdRequest adRequest;
    private AdResponse adResponse;
    private AdListener adListener;
    private AdSuperCornerManager cornerManager;
    /**
     * Volatile, so the timer's read sees the host's latest write, whatever thread each runs on.
     */
    private volatile long playedPosition;

    public AdView(Context context) {
        super(context);
    }

    /** Loads the request's corner ads (type 9) and starts following the video. */
    public void loadAd(AdRequest request) {
        adRequest = request;
        // One manager serves every load until destroy; only the first load after that creates a
        // new one.
        if (cornerManager == null) {
            cornerManager = new AdSuperCornerManager(this, null);
        }
        cornerManager.loadAd(request);
        // Recorded under the request's vid; a null vid records nothing.
        AdPlayController.getInstance().recordPlay(request.getVid());
        cornerManager.start();
    }

    public AdRequest getAdRequest() {
        return adRequest;
    }

    public void setAdResponse(AdResponse adResponse) {
        this.adResponse = adResponse;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void fireFailedEvent(ErrorCode error) {
        // With no listener set, the failure is dropped.
        if (adListener != null) {
            adListener.onFailed(error);
        }
    }

    /** The host's video is at this position, in ms. */
    public void setPlayedPosition(long ms) {
        playedPosition = ms;
    }

    public long getPlayedPosition() {
        return playedPosition;
    }

    /** The video ended or left: the corner ads stop and their monitoring is sent. */
    public void destroy() {
        if (cornerManager != null) {
            cornerManager.destroy();
            // Cleared so that a later loadAd builds a new manager instead of reusing the destroyed
            // one.
            cornerManager = null;
        }
    }
}
