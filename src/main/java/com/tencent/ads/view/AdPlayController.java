package com.tencent.ads.view;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/** When each video last had its ads played, so that a play that goes on reuses them. */
public class AdPlayController {
    private static AdPlayController instance;
    private final ConcurrentHashMap<String, AdPlayInfo> plays = new ConcurrentHashMap<String, AdPlayInfo>();

    /**
     * Synchronized so that calls racing on first use all get one instance.
     */
    public static synchronized AdPlayController getInstance() {
        if (instance == null) {
            instance = new AdPlayController();
        }
        return instance;
    }

    /** The vid's last play, or null when it has none. */
    public AdPlayInfo getPlayInfo(String vid) {
        return vid == null ? null : plays.get(vid);
    }

    /** The vid's ads were played now. */
    void recordPlay(String vid) {
        if (vid != null) {
            // Keeps one entry per vid: a later play replaces the earlier date.
            plays.put(vid, new AdPlayInfo(new Date()));
        }
    }

    public static class AdPlayInfo {
        private final Date playDate;

        AdPlayInfo(Date playDate) {
            this.playDate = playDate;
        }

        public Date getPlayDate() {
            return playDate;
        }
    }
}
