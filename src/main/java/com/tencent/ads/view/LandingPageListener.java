package com.tencent.ads.view;

/** Hears a landing page open and close. */
public interface LandingPageListener {
    void onLandingViewPresented();

    /** Close was clicked on a page without animation: the host closes it with AdPage.close(). */
    void onCloseButtonClicked();

    /**
     * The page is still shown here; onLandingViewClosed comes after.
     */
    void onLandingViewWillClose();

    void onLandingViewClosed();
}
