/*
 * Loads, stores and serves the ad SDK's runtime configuration through one lazily created instance.
 * A static block picks the host domains, with TV builds that have a client domain using their own
 * scheme, and the default endpoint URLs are built from those domains. getInstance creates the
 * object and init opens SharedPreferences; loadFromPrefs then copies the stored strings into typed
 * fields, using fallbacks where a value is missing. updateFromXml writes a server XML document
 * into the same preferences, commits and reloads, so the typed fields are always rebuilt from the
 * preferences. refreshFromServer schedules a ConfigUpdateTask, while checkPatch and updateMma act
 * on the patch md5 and the MMA URL held here.
 */
package com.tencent.tads.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.tencent.ads.mma.api.MmaManager;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.service.ErrorReporter;
import com.tencent.ads.service.PatchDownloader;
import com.tencent.ads.strategy.AdStrategyManager;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.NetworkUtil;
import com.tencent.ads.utility.TaskExecutor;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.utility.XmlUtils;
import com.tencent.tads.main.AdPatchManager;
import com.tencent.tads.main.SLog;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AdConfig {
    /**
     * Created lazily by getInstance and never replaced, so every caller shares one set of loaded
     * values.
     */
    private static AdConfig instance = null;
    /**
     * Domain parts are joined by plain concatenation with leading dots, e.g. the live domain is
     * ".l" plus the base domain. The static block below may reassign all of them before the
     * derived hosts further down are built.
     */
    private static String baseDomain = ".adhost.example";
    private static String liveDomain = ".l" + baseDomain;
    private static String videoDomain = ".video" + baseDomain;
    private static String trackDomain = "t" + liveDomain;
    /**
     * Becomes true only when the static block switches to the TV domain scheme.
     */
    private static boolean tvMode = false;
    private static String pHostUrl = "http://p" + liveDomain;
    private static String cHostUrl = "http://c" + liveDomain;
    private static String newsHostUrl = "http://news" + liveDomain;
    static {
        // Static initializers run in textual order, so this block runs after the fields above it
        // and before those below it. That is why the host constants that follow pick up the TV
        // values.
        String domain = AdSetting.CLIENT_DOMAIN;
        // Both conditions are needed: a TV build with an empty client domain keeps the default
        // domains.
        if (AdSetting.getApp() == AdSetting.APP.TV && !TextUtils.isEmpty(domain)) {
            tvMode = true;
            // Example: a client domain "d" becomes ".d", so the base domain becomes ".play.d" and
            // the tracking host becomes "t-l.play.d".
            if (!domain.startsWith(".")) {
                domain = "." + domain;
            }
            baseDomain = ".play" + domain;
            liveDomain = ".l" + domain;
            videoDomain = ".play" + domain;
            // In TV mode the tracking, exposure, click and news hosts hang off the base domain
            // with "-l" added to their prefix, instead of off the live domain.
            trackDomain = "t-l" + baseDomain;
            pHostUrl = "http://p-l" + baseDomain;
            cHostUrl = "http://c-l" + baseDomain;
            newsHostUrl = "http://news-l" + baseDomain;
        }
    }
    /**
     * These hosts are computed once from whichever domain values the static block left, and they
     * cannot change afterwards because they are final.
     */
    private static final String liveStreamHost = "lives" + liveDomain;
    private static final String livepHost = "livep" + liveDomain;
    private static final String dp3Host = "dp3" + baseDomain;
    private static final String vvHost = "vv" + videoDomain;
    private static final String aidHost = "aid" + videoDomain;
    /**
     * Endpoints on the dp3 host cover exception reports, logs, config fetch, feedback, updates,
     * patches and two MMA config variants. The TV variant is chosen only as a fallback inside
     * loadFromPrefs.
     */
    private static final String exceptionUrl = "http://" + dp3Host + "/exception/";
    private static final String logUrl = "http://" + dp3Host + "/qqvideo/?";
    private static final String configUrl = "http://" + dp3Host + "/dynamic/?get_type=videosdk&platform=android";
    private static final String feedbackUrl = "http://" + dp3Host + "/confstat/?setconf=videosdk";
    /**
     * Ends with a query marker because checkPatch appends its patch query straight after the
     * stored update URL.
     */
    private static final String updateUrl = "http://" + dp3Host + "/dynamic/?";
    private static final String patchUrl = "http://" + dp3Host + "/patch/?";
    private static final String mmaConfigUrl = "http://" + dp3Host + "/dynamic/?get_type=videosdk&platform=android_static_mma";
    private static final String mmaConfigUrlTv = "http://" + dp3Host + "/dynamic/?get_type=videosdk&platform=atv_static_mma";

    /**
     * These are the compiled fallbacks for the server-overridable endpoint fields below; once
     * loadFromPrefs has run, each is used only as the default of a prefs lookup.
     */
    private static final String oidUrl = "http://" + liveStreamHost + "/livemsg?";
    private static final String freqUrl = "http://" + livepHost + "/livemsg?o=169";
    private static final String secClickUrl = "http://" + trackDomain + "/?t=s";
    private static final String vmindUrl = "http://" + vvHost + "/getvmind?";
    private static final String adIdUrl = "http://" + aidHost + "/fcgi-bin/aid?";
    private static final String exposureUrl = pHostUrl + "/p?";
    private static final String clickUrl = cHostUrl + "/lclick?busi=ping&";
    private static final String pingUrl = "http://" + trackDomain + "/ping?t=s";
    private static final String lviewUrl = newsHostUrl + "/app?";
    private static final String monitorUrl = "http://" + dp3Host + "/qqnews/?";

    /**
     * Wall-clock milliseconds of the last committed XML update, or of setVersion("-1").
     * refreshFromServer compares it with expiredTime to decide staleness. It is zero when never
     * stored, so the elapsed time equals the current epoch time and exceeds the default expiry.
     */
    private long updateTime;
    /**
     * Millisecond stamps persisted by updateLastAdPlayTime and updateLastLoopPreAdPlayTime and
     * restored on every load.
     */
    private long adPlayTime;
    private long loopPrePlayTime;
    // 下发控制参数
    private boolean trueViewAllowed = true;
    private int trueViewSkipPos = 5;
    /**
     * Seeded from the app's own setting at construction. loadFromPrefs then replaces it with the
     * stored server value, falling back to the same app setting.
     */
    private boolean richMediaSupport = AppAdConfig.getInstance().isSupportRichMedia();
    /**
     * loadFromPrefs normalises the impression mode to 0 or 1; any other stored number collapses to
     * 0.
     */
    private int pvType = 0;
    private int impressionCount = 10;
    /**
     * loadFromPrefs keeps this within 1..100; a stored value outside that range leaves the
     * previous value.
     */
    private int impressionRatio = 50;
    private int impressionUnit = 100;
    private int adFreeInterval = 10 * 60;
    private boolean adEnabled = true;
    private boolean splashEnabled = true;
    private boolean standbyEnabled = true;
    private boolean exitEnabled = true;
    private boolean clickEnabled = true;
    /**
     * Starts false, but loadFromPrefs resets it to true and clears it only for an exact "false",
     * so after the first load the effective default is true.
     */
    private boolean cacheEnabled = false;
    private boolean skipEnabled = true;
    /**
     * No shown code assigns this after construction, so isDefaultEnabled reports true.
     */
    private boolean defaultEnabled = true;
    private String skipAdText = "";
    private boolean cellularOffline = true;
    private int showtime = 1;
    private int reportPercent = 100;
    private boolean useLandingActivity = true;
    private int frequency = 0;
    private int loopPreFrequency = 0;
    private int lviewAdaptor = 1;
    /**
     * Server-overridable endpoints start from the compiled defaults, so getters return usable
     * values even before preferences are available.
     */
    private String adId = adIdUrl;
    private String oid = oidUrl;
    private String mediaHls = vmindUrl;
    private String logReportUrlValue = logUrl;
    /**
     * Package-private, like useMma, enableVideoCache and the cache limits below, so other classes
     * in this package can read it without a getter.
     */
    String configUrlValue = configUrl;
    private String exceptionUrlValue = exceptionUrl;
    private String freqUrlValue = freqUrl;
    private String templateUrl = "http://b.imgcdn.example/";
    private String mmaConfig = mmaConfigUrl;
    private String adToast = "应版权方要求，VIP会员无法免该片广告";
    /**
     * Replaced on each load by a fixed-size list that Arrays.asList builds over the ';'-split
     * vipCheck string; hasVipCheck searches it.
     */
    private List<String> vipCheckList = new ArrayList<String>();
    boolean useMma = true;
    private boolean useDownloaderSdk = false;
    private boolean allNetworkAd = false;
    boolean enableVideoCache = true;
    private boolean enableWhyme = false;
    // 视频循环播放前贴片
    private boolean enableLoopPre = false;
    // 视频循环播放
    private boolean enableLoop = false;
    private boolean enableCircularTimer = true;
    private boolean showPauseTip = true;
    private boolean puCredible = true;
    private boolean hideTvlIcon = true;
    private boolean hideTpbIcon = true;
    private boolean hideTcaIcon = true;
    private boolean hideTsjIcon = true;

    /**
     * Null until init finds a context. updateFromXml, setVersion and setErrorInfo use it without a
     * null check, while the play-time updaters skip their work when it is null.
     */
    private SharedPreferences prefs;
    // 控制器参数
    int videoCacheExpiredDays = 21;
    int maxVideoCacheCount = 30;
    private int vidPlayInterval = 5 * 60;
    private int liveVidPlayInterval = 10 * 60;
    // 参数来自服务器下发
    private String feedbackUrlValue = feedbackUrl; // 反馈
    String updateUrlValue = updateUrl; // 更新地址
    private String patchReportUrl = patchUrl; // 补丁上报地址
    private String dyeingUrl = "c.dp3.adhost.example/dye";
    private String logUploadUrl = "c.dp3.adhost.example/logreport";

    private int adDuration = 180;
    private boolean fullscreen = false;
    private String secClickUrlValue = secClickUrl;
    private boolean testUser = false;
    private int expiredTime = 15 * 60;
    private String version = "";
    private String errorInfo = "";
    /**
     * Parsed as a float, so fractional values like "1.5" are kept; an unparsable string resets it
     * to 1.0.
     */
    private float perTimeout = 1;
    private int totalTimeout = 3;
    /**
     * A fraction in [0, 1] derived from a stored percentage; results out of that range fall back
     * to 0.7.
     */
    private float volumeReduceTo = .7f;
    private int magicNum = 12345;
    private int platformId = 10303;
    private String clientVer = "1.0";
    private String encryptVer = "1.0";
    private int splashWait = 1000;
    private int standbyWait = 6000;
    private int standbyInterval = 5150;
    private int standbyReportLimit = 10;
    private int standbyAnimation = 800;
    private int preparedTimeout = 10000;
    private int clickRetryInterval = 1000;
    private boolean useSplashCpm = true;
    private boolean useVideoView = true;
    private int cacheExpiredDays = 7;
    private int splashAdInterval = 600;
    private int channelAdInterval = 600;
    private int monitorInterval = 3 * 60;
    private int wwanRequestTimeout = 30;
    private int splashDeviceLevel = 21;
    private int safeDelta = 400;
    private int fullscreenDelta = 1500;
    private String splashDefn = "shd";
    private String mindUrlValue = pingUrl;
    private String clickUrlValue = clickUrl;
    private String exposureUrlValue = exposureUrl;
    private String lviewUrlValue = lviewUrl;
    private String monitorUrlValue = monitorUrl;
    private String strategyRules = "";

    /**
     * One parsed entry of the semicolon-separated feature list. isFeatureEnabled,
     * getFeatureInterval and getFeatureDelay read its fields through featureMap.
     */
    class FeatureConfig {
        // 形式：WC,true,10000,300000;WI,false,10000,15000;WBS,true,10000,30000
        private String featureId;
        private boolean enabled = false;
        private int interval = 0;
        private int delay = 0;

        /**
         * Missing trailing parts or non-numeric numbers leave the defaults (disabled, 0, 0).
         * Example: "WI,true,10000,15000" gives featureId "WI", enabled true, interval 10000 and
         * delay 15000, while "WI,yes" gives enabled false with zeros.
         */
        public void parse(String spec) {
            // String.split drops trailing empty parts, so "," yields no parts and featureId stays
            // null; parseFeatureList still uses that null as a map key.
            String[] specs = spec.split(",");
            if (specs.length > 0) {
                featureId = specs[0];
            }
            if (specs.length > 1) {
                // Case-sensitive: only the lowercase "true" enables the feature.
                enabled = "true".equals(specs[1]);
            }
            if (specs.length > 2 && Utils.isNumeric(specs[2])) {
                interval = Integer.parseInt(specs[2]);
            }
            if (specs.length > 3 && Utils.isNumeric(specs[3])) {
                delay = Integer.parseInt(specs[3]);
            }
        }
    }

    /**
     * Null unless a stored pauseSpec parses into exactly four integers.
     */
    private int[] pauseSpec = null;
    /**
     * Regex-to-URL pairs rebuilt from the URL-encoded h5_resource JSON on every load;
     * getH5Resources hands out this same map.
     */
    private HashMap<String, String> h5Resources = new HashMap<String, String>();

    /**
     * Maps feature id to parsed spec. parseFeatureList clears and refills it, so features absent
     * from the new list disappear.
     */
    private HashMap<String, FeatureConfig> featureMap = new HashMap<String, FeatureConfig>();

    private boolean autoPlay = true;
    private boolean enableWsj = true;
    private boolean enableVipCountdown = true;

    /**
     * Maps channel to a list of ad types. Each load replaces it with a fresh map filled from the
     * stored JSON object.
     */
    private HashMap<String, ArrayList<String>> monitoringRanges;

    /**
     * Supplied through setters and consumed by checkPatch; the md5 decides whether a download is
     * attempted.
     */
    private String patchId, patchMd5;

    private String openAppBlacklist = "";
    private int openAppDialogShowDays = 7;

    /**
     * Holds 12 only until the first load; both updateFromXml and loadFromPrefs fall back to 24.
     */
    private int videoAdPreloadInterval = 12;

    /**
     * 获取唯一单例
     */
    public synchronized static AdConfig getInstance() {
        // The method is synchronized on the class, so concurrent first calls create exactly one
        // instance, and init finishes before any caller receives it.
        if (instance == null) {
            instance = new AdConfig();
            instance.init();
        }
        return instance;
    }

    /**
     * 初始化
     */
    public void init() {
        // In test mode the creation is passed to SLog.statckTrace with the class tag before any
        // setup.
        if(SLog.isTestMode()) {
            SLog.statckTrace("AdConfig");
        }
        // Without a context, prefs stays null and the instance keeps its compiled defaults.
        // getInstance will not call init again, so only a later explicit init can load the stored
        // values.
        Context context = Utils.CONTEXT;
        // The null check turns repeated calls into no-ops once preferences are open, so they do
        // not re-read stored values.
        if (context != null && prefs == null) {
            prefs = context.getSharedPreferences("ads.service.AdConfiguration", Context.MODE_PRIVATE);
            loadFromPrefs();
        }
    }

    /**
     * Needs prefs to be set. Every put is staged on one editor and committed only after all
     * lookups succeed. A missing required node or any other exception therefore leaves both
     * storage and fields unchanged and reports error 402.
     */
    public void updateFromXml(Document doc) {
        Editor editor = prefs.edit();
        try {
            // expiredtime and controller/ad are required: getXmlValue throws for them when absent,
            // which aborts the whole update.
            editor.putString("expiredtime", getXmlValue(doc, "/root/config/expiredtime"));
            String url = getXmlValue(doc, "/root/config/updateurl");
            // An invalid or absent update URL is not written, so the previously stored one, or the
            // compiled default, stays in effect.
            if (URLUtil.isValidUrl(url)) {
                editor.putString("updateurl", url);
            }
            // For an absent optional node, null is passed to putString, which SharedPreferences
            // treats as removing the key. A node dropped by the server therefore makes
            // loadFromPrefs fall back to its default.
            editor.putString("patchReportUrl", getXmlValue(doc, "/root/config/patchReportUrl"));
            editor.putString("dyeingUrl", getXmlValue(doc, "/root/config/dyeingUrl"));
            editor.putString("logUploadUrl", getXmlValue(doc, "/root/config/logUploadUrl"));
            editor.putString("feedback", getXmlValue(doc, "/root/config/feedback"));
            // MMA配置
            editor.putString("mmaconfig", getXmlValue(doc, "/root/config/mmaconfig"));
            // ckey部分
            editor.putString("platform", getXmlValue(doc, "/root/ckey/platform"));
            editor.putString("clientVer", getXmlValue(doc, "/root/ckey/clientVer"));
            editor.putString("encryptVer", getXmlValue(doc, "/root/ckey/encryptVer"));
            editor.putString("magicNum", getXmlValue(doc, "/root/ckey/magicNum"));
            // 控制器
            editor.putString("impressionCount", getXmlValue(doc, "/root/controller/impressionCount"));
            // Pref keys do not always match XML element names: pv_type for pvType, freqUrl for
            // server/frequency, splashDeviceLevel for deviceLevel, debugLevel for level, auto_play
            // for autoPlay. loadFromPrefs must read the key names, not the element names.
            editor.putString("pv_type", getXmlValue(doc, "/root/controller/pvType"));
            editor.putString("impressionRatio", getXmlValue(doc, "/root/controller/impressionRatio"));
            editor.putString("impressionUnit", getXmlValue(doc, "/root/controller/impressionUnit"));
            editor.putString("adFreeInterval", getXmlValue(doc, "/root/controller/adFreeInterval"));
            editor.putString("ad", getXmlValue(doc, "/root/controller/ad"));
            editor.putString("splash", getXmlValue(doc, "/root/controller/splash"));
            editor.putString("standby", getXmlValue(doc, "/root/controller/standby"));
            editor.putString("exit", getXmlValue(doc, "/root/controller/exit"));
            editor.putString("vidPlayInterval", getXmlValue(doc, "/root/controller/vidPlayInterval"));
            editor.putString("liveVidPlayInterval",getXmlValue(doc,"/root/controller/liveVidPlayInterval"));
            editor.putString("useLandingActivity", getXmlValue(doc, "/root/controller/useLandingActivity"));
            editor.putString("click", getXmlValue(doc, "/root/controller/click"));
            editor.putString("skip", getXmlValue(doc, "/root/controller/skip"));
            editor.putString("skipAdText", getXmlValue(doc, "/root/controller/skipAdText"));
            editor.putString("cache", getXmlValue(doc, "/root/controller/cache"));
            editor.putString("report", getXmlValue(doc, "/root/controller/report"));
            editor.putString("showtime", getXmlValue(doc, "/root/controller/showtime"));
            editor.putString("frequency", getXmlValue(doc, "/root/controller/frequency"));
            editor.putString("loopPreFrequency", getXmlValue(doc, "/root/controller/loopPreFrequency"));
            editor.putString("enableLviewAdaptor", getXmlValue(doc, "/root/controller/enableLviewAdaptor"));
            // The key must be spelled exactly as loadFromPrefs reads it; both sides use this
            // spelling.
            editor.putString("fullsreen", getXmlValue(doc, "/root/controller/fullsreen"));
            editor.putString("testuser", getXmlValue(doc, "/root/controller/testuser"));
            editor.putString("pertimeout", getXmlValue(doc, "/root/controller/pertimeout"));
            editor.putString("volumeReduceTo", getXmlValue(doc, "/root/controller/volumeReduceTo"));
            editor.putString("totaltimeout", getXmlValue(doc, "/root/controller/totaltimeout"));
            editor.putString("duration", getXmlValue(doc, "/root/controller/duration"));
            editor.putString("usemma", getXmlValue(doc, "/root/controller/usemma"));
            editor.putString("vipCheck", getXmlValue(doc, "/root/controller/vipCheck"));
            editor.putString("safedelta", getXmlValue(doc, "/root/controller/safedelta"));
            editor.putString("fullscreenDelta", getXmlValue(doc, "/root/controller/fullscreenDelta"));
            editor.putString("featurelist", getXmlValue(doc, "/root/controller/featurelist"));
            editor.putString("strategyRules", getXmlValue(doc, "/root/controller/strategyRules"));
            // Read from the XML element named usedownloderSDK but stored under usedownloaderSDK,
            // which is the key loadFromPrefs reads.
            editor.putString("usedownloaderSDK", getXmlValue(doc, "/root/controller/usedownloderSDK"));
            editor.putString("allNetworkAd", getXmlValue(doc, "/root/controller/allNetworkAd"));
            //server
            editor.putString("timestamp", getXmlValue(doc, "/root/server/timestamp"));
            editor.putString("mediahls", getXmlValue(doc, "/root/server/mediahls"));
            editor.putString("adid", getXmlValue(doc, "/root/server/adid"));
            editor.putString("oid", getXmlValue(doc, "/root/server/oid"));
            editor.putString("exceptionurl", getXmlValue(doc, "/root/server/exceptionurl"));
            editor.putString("log", getXmlValue(doc, "/root/server/log"));
            editor.putString("freqUrl", getXmlValue(doc, "/root/server/frequency"));
            editor.putString("hls", getXmlValue(doc, "/root/server/hls"));
            editor.putString("secclick", getXmlValue(doc, "/root/server/secclick"));
            editor.putString("template", getXmlValue(doc, "/root/server/template"));
            editor.putString("enableVideoCache", getXmlValue(doc, "/root/controller/enableVideoCache"));
            editor.putString("videoCacheExpiredTime", getXmlValue(doc, "/root/controller/videoCacheExpiredTime"));
            editor.putString("maxVideoCacheCount", getXmlValue(doc, "/root/controller/maxVideoCacheCount"));
            editor.putString("enableCellularOffline", getXmlValue(doc,"/root/controller/enableCellularOffline"));
            // Once this editor is committed, the local commit time restarts the staleness clock
            // checked by refreshFromServer.
            editor.putLong("updateTime", System.currentTimeMillis());

            // 上报url
            editor.putString("exposureUrl", getXmlValue(doc, "/root/server/exposureUrl"));
            editor.putString("clickUrl", getXmlValue(doc, "/root/server/clickUrl"));
            editor.putString("mindUrl", getXmlValue(doc, "/root/server/mindUrl"));

            editor.putString("lviewUrl", getXmlValue(doc, "/root/server/lviewUrl"));
            editor.putString("monitorUrl", getXmlValue(doc, "/root/server/monitorUrl"));
            editor.putString("splashAdInterval", getXmlValue(doc, "/root/controller/splashAdInterval"));
            editor.putString("channelAdInterval", getXmlValue(doc, "/root/controller/channelAdInterval"));
            editor.putString("monitorInterval", getXmlValue(doc, "/root/controller/monitorInterval"));
            editor.putString("wwanRequestTimeout", getXmlValue(doc, "/root/controller/wwanRequestTimeout"));
            editor.putString("cacheExpiredTime", getXmlValue(doc, "/root/controller/cacheExpiredTime"));
            editor.putString("useVideoView", getXmlValue(doc, "/root/controller/useVideoView"));
            editor.putString("splashDeviceLevel", getXmlValue(doc, "/root/controller/deviceLevel"));
            editor.putString("splashDefn", getXmlValue(doc, "/root/controller/defn"));
            editor.putString("enableWhyme", getXmlValue(doc, "/root/controller/enableWhyme"));
            editor.putString("enableLoopPre", getXmlValue(doc, "/root/controller/enableLoopPre"));
            editor.putString("enableLoop", getXmlValue(doc, "/root/controller/enableLoop"));
            editor.putString("enableStrategy", getXmlValue(doc, "/root/controller/enableStrategy"));
            editor.putString("debugLevel", getXmlValue(doc, "/root/controller/level"));
            editor.putString("enableCircularTimer", getXmlValue(doc, "/root/controller/enableCircularTimer"));
            editor.putString("showPauseTip", getXmlValue(doc, "/root/controller/showPauseTip"));
            editor.putString("isPuCredible", getXmlValue(doc, "/root/controller/isPuCredible"));
            editor.putString("hideTVLIcon", getXmlValue(doc, "/root/controller/hideTVLIcon"));
            editor.putString("hideTPBIcon", getXmlValue(doc, "/root/controller/hideTPBIcon"));
            editor.putString("hideTCAIcon", getXmlValue(doc, "/root/controller/hideTCAIcon"));
            editor.putString("hideTSJIcon", getXmlValue(doc, "/root/controller/hideTSJIcon"));

            editor.putString("adToast", getXmlValue(doc, "/root/controller/adToast"));
            editor.putString("pauseSpec", getXmlValue(doc, "/root/controller/pauseSpec"));
            editor.putString("h5_resource", getXmlValue(doc, "/root/controller/h5_resource"));
            // 自动播放
            editor.putString("auto_play", getXmlValue(doc, "/root/controller/autoPlay"));

            editor.putString("splashWait", getXmlValue(doc, "/root/controller/splashWait"));
            editor.putString("standbyWait", getXmlValue(doc, "/root/controller/standbyWait"));
            editor.putString("standbyInterval", getXmlValue(doc, "/root/controller/standbyInterval"));
            editor.putString("standbyReportLimit", getXmlValue(doc, "/root/controller/standbyReportLimit"));
            editor.putString("standbyAnimation", getXmlValue(doc, "/root/controller/standbyAnimation"));
            editor.putString("preparedTimeout", getXmlValue(doc, "/root/controller/preparedTimeout"));
            editor.putString("clickRetryInterval", getXmlValue(doc, "/root/controller/clickRetryInterval"));
            editor.putString("useSplashCPM", getXmlValue(doc, "/root/controller/useSplashCPM"));
            editor.putString("trueViewAllowed", getXmlValue(doc, "/root/controller/trueViewAllowed"));
            editor.putString("trueViewSkipPos", getXmlValue(doc, "/root/controller/trueViewSkipPos"));
            // Stored under the same spelling loadFromPrefs reads; any stored value other than
            // "false" turns rich media on.
            editor.putString("richMdeidSupport", getXmlValue(doc, "/root/controller/richMdeidSupport"));

            // Each report node maps its channel to its adType; nodes missing either are skipped,
            // and a repeated channel overwrites the earlier one. The object is stored as JSON
            // text, and loadFromPrefs splits each adType on commas, so "a,b" becomes two entries.
            ArrayList<Node> adType_list = XmlUtils.getNodeList(doc, "/root/controller/monitoringRange/report[*]");
            JSONObject monitoringRangeObj = new JSONObject();
            for (Node node : adType_list) {
                String channel = XmlUtils.getNodeText(node, "report/channel");
                String adType = XmlUtils.getNodeText(node, "report/adType");
                if (channel != null && adType != null) {
                    monitoringRangeObj.put(channel, adType);
                }
            }
            editor.putString("enableWSJ", getXmlValue(doc, "/root/controller/enableWSJ"));
            editor.putString("enableVipCountdown", getXmlValue(doc, "/root/controller/enableVipCountdown"));
            editor.putString("openAppBlacklist", getXmlValue(doc, "/root/openAppBlackList"));
            editor.putString("monitoringRange", monitoringRangeObj.toString());
            // Integer values go through getXmlInt, so a missing or non-numeric node stores the
            // given default instead of removing the key.
            editor.putInt("openAppDialogShowDays", getXmlInt(doc, "/root/controller/openAppDialogShowDays", 7));
            editor.putInt("videoAdPreloadInterval", getXmlInt(doc, "/root/controller/videoAdPreloadInterval", 24));

            // Offline rules are joined with ';'. Example: items "r1" and "r2" append "r1;r2;", and
            // deleting the trailing separator gives "r1;r2". With no items the stored string is
            // empty.
            ArrayList<String> offlineRules = XmlUtils.getTextList(doc, "/root/controller/offlineCpdStrategy/item[*]");
            StringBuilder ruleBuilder = new StringBuilder();
            if (!Utils.isEmpty(offlineRules)) {
                for (String rule : offlineRules) {
                    ruleBuilder.append(rule).append(";");
                }
                // Reached only after at least one rule was appended, so the builder is not empty
                // here.
                ruleBuilder.deleteCharAt(ruleBuilder.length() - 1);
            }
            editor.putString("offline_cpd_rule", ruleBuilder.toString());
        } catch (Exception e) {
            SLog.d("AdConfig", "updateSharedPreferences throws Exception: " + e.getMessage());
            // The report carries the most recent setErrorInfo text rather than the exception
            // message, which goes only to the debug log. Returning skips the commit and the
            // reload.
            ErrorReporter.reportError(errorInfo, 402);
            return;
        }

        // commit writes synchronously, so loadFromPrefs sees the new values straight away.
        editor.commit();
        loadFromPrefs();
    }

    /**
     * Returns the node text, or null when the node is absent. Only the required paths throw a
     * NullPointerException, which updateFromXml catches as a failed update.
     */
    private String getXmlValue(Document doc, String path) {
        String value = XmlUtils.getText(doc, path);
        if ("/root/config/expiredtime".equals(path) || "/root/controller/ad".equals(path)
                || "/root/server/config".equals(path)) {
            if (value == null) {
                throw new NullPointerException(path + " is null");
            }
        }
        return value;
    }

    /**
     * Falls back to defaultValue whenever Utils.isNumeric rejects the text.
     */
    private int getXmlInt(Document doc, String path, int defaultValue) {
        String value = getXmlValue(doc, path);
        if (Utils.isNumeric(value)) {
            return Integer.parseInt(value);
        } else {
            return defaultValue;
        }
    }

    /**
     * Rebuilds every typed field from SharedPreferences, giving each read a fallback. Numeric
     * fields are parsed only when Utils.isNumeric accepts the text, so a rejected value leaves the
     * field at its current value. After a reload that current value is the previous load's value,
     * not the compiled default. Called from init and after each committed XML update.
     */
    private void loadFromPrefs() {
        // Platform-dependent fallbacks: TV builds use adaptor 3, the TV MMA config URL, CPM splash
        // off, device level 11 and all-network ads on.
        String adaptor = "1";
        String mmaConfigValue = mmaConfigUrl;
        String useSplashCpmValue = "true";
        String splashDeviceLevelValue = "21";
        String allNetworkAdValue = "fasle";
        // TV 使用不同的默认值
        if (AdSetting.getApp() == AdSetting.APP.TV) {
            adaptor = "3";
            mmaConfigValue = mmaConfigUrlTv;
            useSplashCpmValue = "false";
            splashDeviceLevelValue = "11";
            allNetworkAdValue = "true";
        }
        String pvTypeValue = prefs.getString("pv_type", null);
        String impressionCountValue = prefs.getString("impressionCount", "10");
        String impressionRatioValue = prefs.getString("impressionRatio", "50");
        String impressionUnitValue = prefs.getString("impressionUnit", "100");

        String adFreeIntervalValue = prefs.getString("adFreeInterval", "600");
        // The four on/off switches fall back to null, which TextUtils.isEmpty later skips. An
        // absent splash, standby or exit value keeps the current setting, while adEnabled is first
        // reset to true.
        String adValue = prefs.getString("ad", null);
        String splashValue = prefs.getString("splash", null);
        String standbyValue = prefs.getString("standby", null);
        String exitValue = prefs.getString("exit", null);
        String clickValue = prefs.getString("click", "true");
        String cacheValue = prefs.getString("cache", "false");
        String skipValue = prefs.getString("skip", "true");
        String showtimeValue = prefs.getString("showtime", "1");
        String reportValue = prefs.getString("report", "100");
        String frequencyValue = prefs.getString("frequency", "0");
        // The fallback 600 differs from the field initializer 0, so after a load with no stored
        // value loopPreFrequency becomes 600.
        String loopPreFrequencyValue = prefs.getString("loopPreFrequency", "600");
        String durationValue = prefs.getString("duration", null);
        // After a load with no stored value expiredTime becomes 7200, not the 15 * 60 initializer;
        // refreshFromServer multiplies it by 1000 to get milliseconds.
        String expiredTimeValue = prefs.getString("expiredtime", "7200");
        String totalTimeoutValue = prefs.getString("totaltimeout", "3");
        // Kept as text here and parsed as a float further down.
        String perTimeoutValue = prefs.getString("pertimeout", "1.0");
        String volumeReduceToValue = prefs.getString("volumeReduceTo", null);
        String videoCacheExpiredTime = prefs.getString("videoCacheExpiredTime", "21");
        String maxVideoCacheCountValue = prefs.getString("maxVideoCacheCount", "30");
        skipAdText = prefs.getString("skipAdText", "");

        // Endpoint strings are taken as stored, without URL validation; only updateurl is
        // validated, and that happens in updateFromXml.
        adId = prefs.getString("adid", adIdUrl);
        oid = prefs.getString("oid", oidUrl);
        mediaHls = prefs.getString("mediahls", vmindUrl);
        logReportUrlValue = prefs.getString("log", logUrl);
        configUrlValue = prefs.getString("config", configUrl);
        freqUrlValue = prefs.getString("freqUrl", freqUrl);
        mmaConfig = prefs.getString("mmaconfig", mmaConfigValue);
        exceptionUrlValue = prefs.getString("exceptionurl", exceptionUrl);
        adToast = prefs.getString("adToast", "应版权方要求，VIP会员无法免该片广告");
        // ckey部分
        clientVer = prefs.getString("clientVer", "1.0");
        encryptVer = prefs.getString("encryptVer", "1.0");
        String platform = prefs.getString("platform", "10303");
        String magicNumValue = prefs.getString("magicNum", "12345");
        updateTime = prefs.getLong("updateTime", 0L);
        adPlayTime = prefs.getLong("adplayTime", 0L);
        loopPrePlayTime = prefs.getLong("loopPrePlayTime", 0L);
        String vidPlayIntervalValue = prefs.getString("vidPlayInterval", null);
        if (Utils.isNumeric(vidPlayIntervalValue)) {
            vidPlayInterval = Integer.parseInt(vidPlayIntervalValue);
        }

        String liveVidPlayIntervalValue = prefs.getString("liveVidPlayInterval",null);
        if (Utils.isNumeric(liveVidPlayIntervalValue)){
            liveVidPlayInterval = Integer.parseInt(liveVidPlayIntervalValue);
        }

        // The stored value replaces the platform fallback only if it is numeric. getLviewAdaptor
        // may still return the strategy manager's value instead.
        String lviewAdaptorValue = prefs.getString("enableLviewAdaptor", adaptor);
        if (Utils.isNumeric(lviewAdaptorValue)) {
            lviewAdaptor = Integer.parseInt(lviewAdaptorValue);
        }
        // Boolean keys differ in strictness: equalsIgnoreCase accepts "TRUE", while the plain
        // equals checks (downloader SDK, all-network ads, the ad switches) accept only lowercase
        // "true".
        useMma = "true".equalsIgnoreCase(prefs.getString("usemma", "true"));
        // Example: the fallback "TL;TL_TK;TZC;TH" yields four entries, and hasVipCheck matches a
        // vid only when it equals one entry exactly.
        vipCheckList = Arrays.asList(prefs.getString("vipCheck", "TL;TL_TK;TZC;TH").split(";"));
        // The TV and non-TV fallback lists differ. An absent key always resets featureMap to the
        // platform list, replacing any earlier parse.
        parseFeatureList(prefs.getString("featurelist", AdSetting.getApp() == AdSetting.APP.TV ?
                        "TZC,false,10000,0;TI,true,10000,15000;TJ,true,10000,90000;TM,true,10000,15000" :
                        "WC,true,10000,0;WI,true,10000,15000;WBS,true,10000,15000"));
        strategyRules = prefs.getString("strategyRules", "");
        useDownloaderSdk = "true".equals(prefs.getString("usedownloaderSDK", "false"));
        // Only an exact "true" counts here, so with no stored value the non-TV fallback string
        // gives false and the TV fallback gives true.
        allNetworkAd = "true".equals(prefs.getString("allNetworkAd", allNetworkAdValue));
        enableVideoCache = "true".equalsIgnoreCase(prefs.getString("enableVideoCache", "true"));
        enableWhyme = "true".equalsIgnoreCase(prefs.getString("enableWhyme", "false"));
        enableLoopPre = "true".equalsIgnoreCase(prefs.getString("enableLoopPre", "false"));
        enableLoop = "true".equalsIgnoreCase(prefs.getString("enableLoop", "false"));
        enableWsj = "true".equalsIgnoreCase(prefs.getString("enableWSJ", "true"));
        enableVipCountdown = "true".equalsIgnoreCase(prefs.getString("enableVipCountdown", "true"));
        openAppBlacklist = prefs.getString("openAppBlacklist", "");
        openAppDialogShowDays = prefs.getInt("openAppDialogShowDays", 7);
        videoAdPreloadInterval = prefs.getInt("videoAdPreloadInterval", 24);

        // The strategy switch goes to both TadStoreManager and AdStrategyManager only when it
        // differs from TadStoreManager's current state, so an unchanged value triggers no calls.
        boolean stgEnable = "true".equalsIgnoreCase(prefs.getString("enableStrategy", "false"));
        if (stgEnable != TadStoreManager.getInstance().isStrategyEnabled()) {
            TadStoreManager.getInstance().setStrategyEnabled(stgEnable);
            AdStrategyManager.getInstance().setEnabled(stgEnable);
        }

        // Applied to TadStoreManager only when numeric; otherwise its level stays unchanged.
        String debugLevel = prefs.getString("debugLevel", "0");
        if(Utils.isNumeric(debugLevel)){
            TadStoreManager.getInstance().setDebugLevel(Integer.parseInt(debugLevel));
        }

        // safedelta and fullscreenDelta fall back to the same numbers as their initializers, so an
        // absent key restores 400 and 1500.
        String stringSafeDelta = prefs.getString("safedelta", "400");
        if (Utils.isNumeric(stringSafeDelta)) {
            safeDelta = Integer.parseInt(stringSafeDelta);
        }
        String stringFullscreenSafeDelta = prefs.getString("fullscreenDelta", "1500");
        if (Utils.isNumeric(stringFullscreenSafeDelta)) {
            fullscreenDelta = Integer.parseInt(stringFullscreenSafeDelta);
        }

        enableCircularTimer = "true".equalsIgnoreCase(prefs.getString("enableCircularTimer", "true"));
        cellularOffline = "true".equalsIgnoreCase(prefs.getString("enableCellularOffline", "true"));
        showPauseTip = "true".equalsIgnoreCase(prefs.getString("showPauseTip", "true"));
        puCredible = "true".equalsIgnoreCase(prefs.getString("isPuCredible", "true"));
        hideTvlIcon = "true".equalsIgnoreCase(prefs.getString("hideTVLIcon", "true"));
        hideTpbIcon = "true".equalsIgnoreCase(prefs.getString("hideTPBIcon", "true"));
        hideTcaIcon = "true".equalsIgnoreCase(prefs.getString("hideTCAIcon", "true"));
        hideTsjIcon = "true".equalsIgnoreCase(prefs.getString("hideTSJIcon", "true"));

        // These four are reset to true on every load before the stored values are applied. Click,
        // cache and skip are later cleared only by an exact "false". Without this reset, a false
        // from an earlier load would stick after the server dropped the key.
        clickEnabled = true;

        cacheEnabled = true;

        skipEnabled = true;

        adEnabled = true;

        // Example: "1" gives pvType 1, while "2" or "0" gives 0.
        if (Utils.isNumeric(pvTypeValue)) {
            pvType = Integer.parseInt(pvTypeValue);
            if (pvType != 1) {
                pvType = 0;
            }
        }
        // Any exception from a parse in this block is logged and leaves this block's remaining
        // impression settings unchanged; one example is a digit string too long for an int, if
        // isNumeric passes one.
        try {
            if (Utils.isNumeric(impressionCountValue)) {
                int tmp = Integer.parseInt(impressionCountValue);
                // Zero is accepted for the count, but ratio and unit must be positive.
                if (tmp >= 0) {
                    impressionCount = tmp;
                }
            }
            if (Utils.isNumeric(impressionRatioValue)) {
                int tmp = Integer.parseInt(impressionRatioValue);
                // Example: "0" and "150" are ignored, while "75" is taken.
                if (tmp > 0 && tmp <= 100) {
                    impressionRatio = tmp;
                }
            }
            if (Utils.isNumeric(impressionUnitValue)) {
                int tmp = Integer.parseInt(impressionUnitValue);
                if (tmp > 0) {
                    impressionUnit = tmp;
                }
            }
        }

        catch (Exception e) {
            SLog.v("AdConfig", Log.getStackTraceString(e));
        }
        // Parse failures are swallowed, so the interval keeps its current value.
        if (Utils.isNumeric(adFreeIntervalValue)) {
            try {
                adFreeInterval = Integer.parseInt(adFreeIntervalValue);
            } catch (Exception e) {
            }
        }

        // Case-sensitive: a stored "TRUE" disables ads because only the lowercase string matches.
        if (!TextUtils.isEmpty(adValue)) {
            adEnabled = "true".equals(adValue);
        }
        if (!TextUtils.isEmpty(splashValue)) {
            splashEnabled = "true".equals(splashValue);
        }
        if (!TextUtils.isEmpty(standbyValue)) {
            standbyEnabled = "true".equals(standbyValue);
        }
        if (!TextUtils.isEmpty(exitValue)) {
            exitEnabled = "true".equals(exitValue);
        }
        // These equals calls run on strings that fall back to non-null "true" or "false" when the
        // key is absent.
        if (clickValue.equals("false")) {
            clickEnabled = false;
        }
        if (cacheValue.equals("false")) {
            cacheEnabled = false;
        }
        if (skipValue.equals("false")) {
            skipEnabled = false;
        }
        // The remaining numeric keys overwrite their fields only when isNumeric accepts them;
        // otherwise the current value stays.
        if (Utils.isNumeric(showtimeValue)) {
            showtime = Integer.parseInt(showtimeValue);
        }
        if (Utils.isNumeric(reportValue)) {
            reportPercent = Integer.parseInt(reportValue);
        }
        if (Utils.isNumeric(frequencyValue)) {
            frequency = Integer.parseInt(frequencyValue);
        }
        if (Utils.isNumeric(loopPreFrequencyValue)) {
            loopPreFrequency = Integer.parseInt(loopPreFrequencyValue);
        }
        if (Utils.isNumeric(durationValue)) {
            adDuration = Integer.parseInt(durationValue);
        }
        if (Utils.isNumeric(expiredTimeValue)) {
            expiredTime = Integer.parseInt(expiredTimeValue);
        }
        if (Utils.isNumeric(totalTimeoutValue)) {
            totalTimeout = Integer.parseInt(totalTimeoutValue);
        }
        // updateFromXml stores platform and magicNum as text; they become platformId and magicNum
        // here.
        if (Utils.isNumeric(platform)) {
            platformId = Integer.parseInt(platform);
        }
        if (Utils.isNumeric(magicNumValue)) {
            magicNum = Integer.parseInt(magicNumValue);
        }
        if (Utils.isNumeric(videoCacheExpiredTime)) {
            videoCacheExpiredDays = Integer.parseInt(videoCacheExpiredTime);
        }
        if (Utils.isNumeric(maxVideoCacheCountValue)) {
            maxVideoCacheCount = Integer.parseInt(maxVideoCacheCountValue);
        }

        // An unparsable value resets perTimeout to 1.0 instead of keeping the previous value.
        try {
            perTimeout = Float.parseFloat(perTimeoutValue);
        } catch (NumberFormatException e) {
            perTimeout = Float.parseFloat("1.0");
        }

        // Stored as a percentage. Example: "50" gives 0.5, and "150" gives 1.5, which the range
        // check replaces with 0.7. A missing value uses the fallback 70 passed to Utils.toInt,
        // also giving 0.7.
        volumeReduceTo = Utils.toInt(volumeReduceToValue, 70) / 100.f;
        if (volumeReduceTo < 0 || volumeReduceTo > 1) {
            volumeReduceTo = .7f;
        }
        // Anything other than the exact string "false" turns this on, so "0" or "FALSE" means
        // fullscreen.
        if (prefs.getString("fullsreen", "false").equals("false")) {
            fullscreen = false;
        } else {
            fullscreen = true;
        }
        // The test-user flag follows the same rule: only an exact "false" keeps it off.
        if (prefs.getString("testuser", "false").equals("false")) {
            testUser = false;
        } else {
            testUser = true;
        }
        feedbackUrlValue = prefs.getString("feedback", feedbackUrl); // 反馈
        updateUrlValue = prefs.getString("updateurl", updateUrl); // 更新地址
        patchReportUrl = prefs.getString("patchReportUrl", patchUrl); // 补丁上报地址
        useLandingActivity = "true".equalsIgnoreCase(prefs.getString("useLandingActivity", "true"));
        dyeingUrl = prefs.getString("dyeingUrl", "c.dp3.adhost.example/dye");
        logUploadUrl = prefs.getString("logUploadUrl", "c.dp3.adhost.example/logreport");
        secClickUrlValue = prefs.getString("secclick", secClickUrl);
        // version is written by setVersion, not by updateFromXml.
        version = prefs.getString("version", "");
        templateUrl = prefs.getString("template", "http://b.imgcdn.example/");
        String trueViewAllowedValue = prefs.getString("trueViewAllowed", String.valueOf(true));
        String trueViewSkipPosValue = prefs.getString("trueViewSkipPos", String.valueOf(5));
        trueViewAllowed = "true".equalsIgnoreCase(trueViewAllowedValue);
        if (Utils.isNumeric(trueViewSkipPosValue)) {
            trueViewSkipPos = Integer.parseInt(trueViewSkipPosValue);
        }
        // 如果有下发配置，按照下发的来
        String richMdeidSupport = prefs.getString("richMdeidSupport",
                String.valueOf(AppAdConfig.getInstance().isSupportRichMedia()));
        richMediaSupport = !"false".equalsIgnoreCase(richMdeidSupport);
        // Same inverted test: CPM splash stays on unless the stored value or the platform fallback
        // is "false".
        useSplashCpm = !"false".equalsIgnoreCase(prefs.getString("useSplashCPM", useSplashCpmValue));

        exposureUrlValue = prefs.getString("exposureUrl", exposureUrl);
        clickUrlValue = prefs.getString("clickUrl", clickUrl);
        mindUrlValue = prefs.getString("mindUrl", pingUrl);
        lviewUrlValue = prefs.getString("lviewUrl", lviewUrl);
        monitorUrlValue = prefs.getString("monitorUrl", monitorUrl);
        splashDefn = prefs.getString("splashDefn", "shd");
        String splashAdIntervalValue = prefs.getString("splashAdInterval", "600");
        String channelAdIntervalValue = prefs.getString("channelAdInterval", "600");
        String monitorIntervalValue = prefs.getString("monitorInterval", "180");
        String wwanRequestTimeoutValue = prefs.getString("wwanRequestTimeout", "30");
        String cacheExpiredDaysValue = prefs.getString("cacheExpiredTime", "7");
        useVideoView = "true".equalsIgnoreCase(prefs.getString("useVideoView", "true"));
        // Reuses the local platform fallback (21, or 11 for TV) when the key is absent.
        splashDeviceLevelValue = prefs.getString("splashDeviceLevel", splashDeviceLevelValue);

        String auto_play = prefs.getString("auto_play", null);

        // These timing keys fall back to null, so without a stored number their fields keep the
        // initializer values or the last loaded ones.
        String splashWaitValue = prefs.getString("splashWait", null);
        String standbyWaitValue = prefs.getString("standbyWait", null);
        String standbyIntervalValue = prefs.getString("standbyInterval", null);
        String standbyReportLimitValue = prefs.getString("standbyReportLimit", null);
        String standbyAnimationValue = prefs.getString("standbyAnimation", null);
        String preparedTimeoutValue = prefs.getString("preparedTimeout", null);
        String clickRetryIntervalValue = prefs.getString("clickRetryInterval", null);

        if (Utils.isNumeric(splashAdIntervalValue)) {
            splashAdInterval = Integer.parseInt(splashAdIntervalValue);
        }
        if (Utils.isNumeric(splashWaitValue)) {
            splashWait = Integer.parseInt(splashWaitValue);
        }
        if (Utils.isNumeric(standbyWaitValue)) {
            standbyWait = Integer.parseInt(standbyWaitValue);
        }
        if (Utils.isNumeric(standbyIntervalValue)) {
            standbyInterval = Integer.parseInt(standbyIntervalValue);
        }
        if (Utils.isNumeric(standbyReportLimitValue)) {
            standbyReportLimit = Integer.parseInt(standbyReportLimitValue);
        }
        if (Utils.isNumeric(standbyAnimationValue)) {
            standbyAnimation = Integer.parseInt(standbyAnimationValue);
        }
        if (Utils.isNumeric(preparedTimeoutValue)) {
            preparedTimeout = Integer.parseInt(preparedTimeoutValue);
        }
        if (Utils.isNumeric(clickRetryIntervalValue)) {
            clickRetryInterval = Integer.parseInt(clickRetryIntervalValue);
        }

        if (Utils.isNumeric(channelAdIntervalValue)) {
            channelAdInterval = Integer.parseInt(channelAdIntervalValue);
        }
        if (Utils.isNumeric(monitorIntervalValue)) {
            monitorInterval = Integer.parseInt(monitorIntervalValue);
        }
        if (Utils.isNumeric(wwanRequestTimeoutValue)) {
            wwanRequestTimeout = Integer.parseInt(wwanRequestTimeoutValue);
        }
        if (Utils.isNumeric(cacheExpiredDaysValue)) {
            cacheExpiredDays = Integer.parseInt(cacheExpiredDaysValue);
        }
        if (Utils.isNumeric(splashDeviceLevelValue)) {
            splashDeviceLevel = Integer.parseInt(splashDeviceLevelValue);
        }

        // A missing key gives null, which is not "false", so auto-play defaults to on.
        autoPlay = !"false".equalsIgnoreCase(auto_play);

        // The fallback is parsed the same way as a stored object, each of its keys becoming a map
        // key with a one-element list.
        String monitoringRangeStr = prefs.getString("monitoringRange", "{\"channel\":\"100101\", \"adType\":\"focus\"}");
        // A fresh map is installed before parsing, so a failed parse below leaves it empty or
        // partly filled.
        monitoringRanges = new HashMap<String, ArrayList<String>>();

        // An empty value skips parsing and keeps the previous pauseSpec.
        String pauseSpecValue = prefs.getString("pauseSpec", "");
        if (!TextUtils.isEmpty(pauseSpecValue)) {
            parsePauseSpec(pauseSpecValue);
        }

        // Cleared first so that regexes removed from the stored list do not linger.
        h5Resources.clear();
        // h5 resources and monitoring ranges share one try block. A failure in the h5 list (bad
        // encoding, bad JSON, or a missing regex or url field) skips the monitoring-range parse
        // entirely.
        try {
            String h5ResourceValue = prefs.getString("h5_resource", "");
            if (!TextUtils.isEmpty(h5ResourceValue)) {
                // The stored value is URL-encoded JSON and is decoded as UTF-8 before parsing.
                // Example: "%5B%5D" decodes to an empty array and adds nothing.
                JSONArray h5ResourceList = new JSONArray(URLDecoder.decode(h5ResourceValue, "UTF-8"));
                for (int i = 0; i < h5ResourceList.length(); i++) {
                    JSONObject val = h5ResourceList.getJSONObject(i);
                    String regex = val.getString("regex");
                    String url = val.getString("url");
                    // Entries with an empty regex or url are dropped; a repeated regex keeps the
                    // last url.
                    if (!TextUtils.isEmpty(regex) && !TextUtils.isEmpty(url)) {
                        h5Resources.put(regex, url);
                    }
                }
            }

            JSONObject monitoringRangeObj = new JSONObject(monitoringRangeStr);
            Iterator<String> iterator = monitoringRangeObj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Example: "focus,banner" becomes the list [focus, banner]; a value made only of
                // commas splits to nothing and is skipped.
                String[] val = monitoringRangeObj.getString(key).split(",");
                if (val.length > 0) {
                    ArrayList<String> range = new ArrayList<String>(Arrays.asList(val));
                    monitoringRanges.put(key, range);
                }
            }

        } catch (Exception e) {
            SLog.v("AdConfig", Log.getStackTraceString(e));
        }

    }

    /**
     * Accepts only specs with exactly four ';'-separated parts; any other shape leaves pauseSpec
     * unchanged. Example: "10;20;30;40" gives {10, 20, 30, 40}, while "10;x;30;40" logs an error
     * and sets pauseSpec to null.
     */
    private void parsePauseSpec(String spec) {
        String[] specs = spec.split(";");
        if (specs.length == 4) {
            // The array is assigned to the field before parsing; if any part fails, the field is
            // set to null.
            pauseSpec = new int[]{-1, -1, -1, 558};
            try {
                pauseSpec[0] = Integer.valueOf(specs[0]);
                pauseSpec[1] = Integer.valueOf(specs[1]);
                pauseSpec[2] = Integer.valueOf(specs[2]);
                pauseSpec[3] = Integer.valueOf(specs[3]);
            } catch (Exception e) {
                SLog.e("error parsing " + spec);
                pauseSpec = null;
            }
        }
    }

    public int[] getPauseSpec() {
        return pauseSpec;
    }

    public int getImpressionMode() {
        return pvType;
    }

    public int getImpressionCount() {
        return impressionCount;
    }

    public int getImpressionRatio() {
        return impressionRatio;
    }

    public int getImpressionUnit() {
        return impressionUnit;
    }

    /**
     * Each ';'-separated rule becomes one FeatureConfig keyed by its id, and a repeated id keeps
     * the later rule. Example: "WC,true,10000,0;WI,false" maps WC to enabled with interval 10000
     * and WI to disabled with zeros.
     */
    private void parseFeatureList(String featureListStr) {
        featureMap.clear();
        String [] rules = featureListStr.split(";");
        for (String rule : rules) {
            FeatureConfig feature = new FeatureConfig();
            feature.parse(rule);
            featureMap.put(feature.featureId, feature);
        }
    }

    public String getStrategyRules() {
        return strategyRules;
    }

    public String getLivepHost() {
        return livepHost;
    }

    public boolean isAdEnabled() {
        return adEnabled;
    }

    public boolean isSplashEnabled() {
        return splashEnabled;
    }

    public boolean isStandbyEnabled() {
        return standbyEnabled;
    }

    public boolean isExitEnabled() {
        return exitEnabled;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public boolean isTestUser() {
        return testUser;
    }

    public int getReportPercent() {
        return reportPercent;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getLoopPreFrequency() {
        return loopPreFrequency;
    }

    /**
     * The strategy manager's adaptor type wins whenever it is zero or more; -1 or lower falls back
     * to the configured lviewAdaptor.
     */
    public int getLviewAdaptor() {
        return AdStrategyManager.getInstance().getAdaptorType() > -1
                ? AdStrategyManager.getInstance().getAdaptorType() : lviewAdaptor;
    }

    public String getAdId() {
        return adId;
    }

    public String getOid() {
        return oid;
    }

    public String getMediaHls() {
        return mediaHls;
    }

    public String getLogReportUrl() {
        return logReportUrlValue;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public long getAdPlayTime() {
        return adPlayTime;
    }

    public long getLoopPrePlayTime() {
        return loopPrePlayTime;
    }

    public String getFeedbackUrl() {
        return feedbackUrlValue;
    }

    public String getPatchReportUrl() {
        return patchReportUrl;
    }

    public String getDyeingUrl() {
        return dyeingUrl;
    }

    public String getLogUploadUrl() {
        return logUploadUrl;
    }

    public int getSafeDelta() {
        return safeDelta;
    }

    public int getFullscreenDelta() {
        return fullscreenDelta;
    }

    public int getExpiredTime() {
        return expiredTime;
    }

    public String getVersion() {
        return version;
    }

    public String getSecClickUrl() {
        return secClickUrlValue;
    }

    public float getPerTimeout() {
        return perTimeout;
    }

    public int getTotalTimeout() {
        return totalTimeout;
    }

    public float getVolumeReduceTo() {
        return volumeReduceTo;
    }

    /**
     * Stamps and persists the current time. When prefs is null nothing happens, not even the
     * in-memory update, so getAdPlayTime keeps its old value.
     */
    public void updateLastAdPlayTime() {
        if (prefs != null) {
            adPlayTime = System.currentTimeMillis();
            SLog.d("updateLastAdPlayTime: " + adPlayTime);
            Editor editor = prefs.edit();
            editor.putLong("adplayTime", adPlayTime);
            editor.commit();
        }
    }

    /**
     * Works like updateLastAdPlayTime, but for the loop pre-roll stamp under its own key.
     */
    public void updateLastLoopPreAdPlayTime() {
        if (prefs != null) {
            loopPrePlayTime = System.currentTimeMillis();
            SLog.d("updateLastLoopPreAdPlayTime: " + loopPrePlayTime);
            Editor editor = prefs.edit();
            editor.putLong("loopPrePlayTime", loopPrePlayTime);
            editor.commit();
        }
    }

    public String getMmaConfig() {
        return mmaConfig;
    }

    /**
     * Exact string match against the vipCheck list; an empty list matches nothing.
     */
    public boolean hasVipCheck(String vid) {
        return vipCheckList != null && vipCheckList.size() > 0 && vipCheckList.indexOf(vid) > -1;
    }

    public boolean isUseMma() {
        return useMma;
    }

    public boolean isDefaultEnabled() {
        return defaultEnabled;
    }

    public boolean isUseLandingActivity() {
        return useLandingActivity;
    }

    /**
     * Unknown feature ids read as disabled, and the two getters below return 0 for their interval
     * and delay.
     */
    public boolean isFeatureEnabled(String featureId) {
        return featureMap.get(featureId) != null ? featureMap.get(featureId).enabled : false;
    }

    public int getFeatureInterval(String featureId) {
        return featureMap.get(featureId) != null ? featureMap.get(featureId).interval : 0;
    }

    public int getFeatureDelay(String featureId) {
        return featureMap.get(featureId) != null ? featureMap.get(featureId).delay : 0;
    }

    public boolean isAllNetworkAd() {
        return allNetworkAd;
    }

    /**
     * 设置版本号
     */
    public void setVersion(String value) {
        // Persists the version; requires prefs to be set. The value "-1" also stamps and persists
        // updateTime as now, so refreshFromServer treats the config as fresh until expiredTime
        // seconds pass.
        version = value;
        putPref("version", value);
        if ("-1".equals(version)) {
            updateTime = System.currentTimeMillis();
            prefs.edit().putLong("updateTime", updateTime).commit();
        }
    }

    /**
     * 设置错误信息
     */
    public void setErrorInfo(String error) {
        // Kept in memory for updateFromXml, which reports it with error 402 when an update fails;
        // requires prefs to be set.
        errorInfo = error;
        putPref("", error);
    }

    /**
     * Each call commits synchronously through its own editor.
     */
    private void putPref(String key, String value) {
        Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public int getCacheExpiredDays() {
        return cacheExpiredDays;
    }

    public int getChannelAdInterval() {
        return channelAdInterval;
    }

    public int getMonitorInterval() {
        return monitorInterval;
    }

    public int getWwanRequestTimeout() {
        return wwanRequestTimeout;
    }

    public String getExceptionUrl() {
        return exceptionUrlValue;
    }

    public String getClickUrl() {
        return clickUrlValue;
    }

    public String getExposureUrl() {
        return exposureUrlValue;
    }

    public String getLviewUrl() {
        return lviewUrlValue;
    }

    public String getMonitorUrl() {
        return monitorUrlValue;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public boolean isTrueViewAllowed() {
        return trueViewAllowed;
    }

    public boolean isRichMediaSupport() {
        return richMediaSupport;
    }

    public int getTrueViewSkipPos() {
        return trueViewSkipPos;
    }

    public boolean isVideoCacheEnabled() {
        return enableVideoCache;
    }

    public boolean isWhymeEnabled() {
        return enableWhyme;
    }

    public boolean isLoopPreEnabled() {
        return enableLoopPre;
    }

    public boolean isLoopEnabled() {
        return enableLoop;
    }

    public boolean isCircularTimerEnabled() {
        return enableCircularTimer;
    }

    public boolean isShowPauseTip() {
        return showPauseTip;
    }

    public boolean isPuCredible() {
        return puCredible;
    }

    public boolean isHideTvlIcon() {
        return hideTvlIcon;
    }

    public boolean isHideTpbIcon() {
        return hideTpbIcon;
    }

    public boolean isHideTcaIcon() {
        return hideTcaIcon;
    }

    public boolean isHideTsjIcon() {
        return hideTsjIcon;
    }

    public int getVidPlayInterval() {
        return vidPlayInterval;
    }

    public int getLiveVidPlayInterval() {
        return liveVidPlayInterval;
    }

    public String getSplashDefn() {
        return splashDefn;
    }

    public int getSplashWait() {
        return splashWait;
    }

    public int getStandbyWait() {
        return standbyWait;
    }

    public int getStandbyInterval() {
        return standbyInterval;
    }

    public int getStandbyReportLimit() {
        return standbyReportLimit;
    }

    public int getStandbyAnimation() {
        return standbyAnimation;
    }

    public int getPreparedTimeout() {
        return preparedTimeout;
    }

    public int getClickRetryInterval() {
        return clickRetryInterval;
    }

    public boolean isUseSplashCpm() {
        return useSplashCpm;
    }

    public HashMap<String, String> getH5Resources() {
        return h5Resources;
    }

    public int getSplashDeviceLevel() {
        return splashDeviceLevel;
    }

    public boolean isUseVideoView() {
        return useVideoView;
    }

    public boolean isEnableWsj() {
        return enableWsj;
    }

    public boolean isEnableVipCountdown() {
        return enableVipCountdown;
    }

    public int getVideoAdPreloadInterval() {
        return videoAdPreloadInterval;
    }

    public String getAdToast() {
        return adToast;
    }

    public void setPatchId(String patchId) {
        this.patchId = patchId;
    }

    public void setPatchMd5(String patchMd5) {
        this.patchMd5 = patchMd5;
    }

    /**
     * Call chain: reload calls refresh(false); refresh calls refreshIfStale without forcing;
     * refreshIfStale adds the current network info and calls refreshFromServer.
     */
    public void reload() {
        refresh(false);
    }

    /**
     * The parameter is forwarded as the updateMma flag; it is not assigned to the useMma field.
     */
    public void refresh(boolean useMma) {
        refreshIfStale(false, useMma);
    }

    public void refreshIfStale(boolean force, boolean updateMma) {
        String networkInfo = NetworkUtil.getNetworkInfo();
        refreshFromServer(force, updateMma, networkInfo);
    }

    /**
     * Schedules a ConfigUpdateTask every time; staleness does not decide whether the task runs and
     * is passed in for the task to use. Example: with expiredTime 7200 the threshold is 7,200,000
     * ms, so a config committed three hours ago is stale, while one committed an hour ago is not
     * unless force is set.
     */
    public void refreshFromServer(boolean force, boolean updateMma, String networkInfo) {
        // MMA use is on if the caller asks for an MMA update or the app config enables MMA.
        boolean useMma = updateMma || AppAdConfig.getInstance().isUseMma();
        boolean isStale = System.currentTimeMillis() - getUpdateTime() >= getExpiredTime() * 1000 || force;
        ConfigUpdateTask updateTask = new ConfigUpdateTask(this, updateMma, networkInfo, isStale, useMma);
        try {
            // Any Throwable from scheduling is reported rather than passed to the caller.
            TaskExecutor.getInstance().execute(updateTask);
        } catch (Throwable t) {
            ErrorReporter.reportException(t, "update AdConfig");
        }
    }

    /**
     * Downloads a patch only when the server md5 is set and differs, ignoring case, from the md5
     * the patch manager holds locally. Only a successful download updates the stored md5 and patch
     * id, so after a failure the next call tries again.
     */
    final void checkPatch() {
        AdPatchManager manager = AdPatchManager.getInstance(Utils.CONTEXT);
        String localMd5 = manager.getMd5();
        if (TextUtils.isEmpty(patchMd5) || patchMd5.equalsIgnoreCase(localMd5)) {
            return;
        }
        // The query is appended directly to the current update URL, so it works only when that URL
        // ends in '?' or '&', as the compiled default does.
        String patchUrl = updateUrlValue + "get_type=patchconfig" + "&patchid=" + patchId;
        SLog.d("AdConfig", "patchUrl:" + patchUrl);
        boolean result = PatchDownloader.downloadPatch(patchUrl, patchMd5);
        if (result) {
            SLog.d("AdConfig", "checkPatch OK");
            // 更新md5缓存为服务端下发的合法md5
            manager.setMd5(patchMd5);
            // 更新本地的patchId
            manager.setPatchId(patchId);
        }
    }

    /**
     * Pushes the current MMA config URL to MmaManager only when forced and the URL is non-empty;
     * errors are reported, not thrown.
     */
    void updateMma(boolean force) {
        if(force && !TextUtils.isEmpty(mmaConfig)) {
            try {
                MmaManager.getInstance().updateConfig(Utils.CONTEXT, mmaConfig);
            } catch (Throwable e) {
                ErrorReporter.reportException(e, "update mma");
            }
        }
    }

}
