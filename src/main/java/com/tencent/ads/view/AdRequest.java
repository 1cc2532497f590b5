package com.tencent.ads.view;

/** A live ad request; the user's login cookie goes with the requests made after a login. */
public class AdRequest {
    private static volatile String loginCookie;

    /** The login cookie that the later requests carry. */
    public static void handleLoginCookie(String cookie) {
        loginCookie = cookie;
    }
}
