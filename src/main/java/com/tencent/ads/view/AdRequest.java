package com.tencent.ads.view;

import com.tencent.ads.service.AdMonitor;
import com.tencent.ads.service.AdResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A host's live ad request for a video (vid, cover id) and ad type, with its request info (video
 * type id "tpid", live program id "livepid"), its user, and what came back.
 */
public class AdRequest {
    /**
     * Volatile, so a cookie set on one thread is seen by requests built on any other.
     */
    private static volatile String loginCookie;

    private final int adType;
    private final AdMonitor adMonitor = new AdMonitor();
    private final Map<String, String> requestInfo = new HashMap<String, String>();
    private String vid;
    private String cid;
    /**
     * A fresh random id for each request, unless the host sets its own.
     */
    private String requestId = UUID.randomUUID().toString();
    private AdResponse adResponse;
    private String aid;
    private boolean lviewRequested;
    private String uin;
    /**
     * Takes the login cookie current when the request is built. A later handleLoginCookie leaves
     * this request as it is; setLoginCookie changes it.
     */
    private String cookie = loginCookie;
    private String pu;
    private String guid;

    public AdRequest(String vid, String cid, int adType) {
        this.vid = vid;
        this.cid = cid;
        this.adType = adType;
    }

    /** The login cookie that the later requests carry. */
    public static void handleLoginCookie(String cookie) {
        loginCookie = cookie;
    }

    public int getAdType() {
        return adType;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public AdMonitor getAdMonitor() {
        return adMonitor;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getCid() {
        return cid;
    }

    /** 1 for a live program: one whose request info names its live program id. */
    public int getLive() {
        // Only the key's presence counts, so a "livepid" mapped to an empty string or null still
        // gives 1.
        return requestInfo.containsKey("livepid") ? 1 : 0;
    }

    /** The request's info, which the host fills: "tpid" (video type id), "livepid" (live program id). */
    public Map<String, String> getRequestInfoMap() {
        // Returns the live map, not a copy. The host's writes change getLive and
        // getSingleRequestInfo at once.
        return requestInfo;
    }

    public String getSingleRequestInfo(String key) {
        return requestInfo.get(key);
    }

    public void setAdResponse(AdResponse adResponse) {
        this.adResponse = adResponse;
    }

    public AdResponse getAdResponse() {
        return adResponse;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setLviewRequested(boolean lviewRequested) {
        this.lviewRequested = lviewRequested;
    }

    public void setUin(String uin) {
        this.uin = uin;
    }

    public void setLoginCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setPu(String pu) {
        this.pu = pu;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    @Override
    public String toString() {
        return "AdRequest[type=" + adType + ",vid=" + vid + ",cid=" + cid + ",id=" + requestId + "]";
    }
}
