/*
 * Decides whether ad features may run on this device and in this ad context by evaluating JSON
 * rules grouped by feature and then by action. A process-wide singleton first loads a built-in
 * rule set and then the rules from the ad config, all into one shared map. From setValue rules it
 * derives an adaptor type, two definition levels and a decoder choice. evaluateFeature,
 * evaluateSwitch and evaluateAction turn matching allow, appAllow and ban rules into a decision,
 * while getCheckKeyRules, evaluateSecretActions and matchSequence compare step sequences. A
 * recent-play history is kept in shared preferences, and each new entry re-applies the TLDef rule.
 */
package com.tencent.ads.strategy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.util.Base64;

import com.tencent.ads.data.AdTypes;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.utility.Utils;
import com.tencent.tad.data.SecretStep;
import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.service.TadStoreManager;
import com.tencent.tads.utility.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;

public class AdStrategyManager {

	/********************************/
	/****** BEGINE of Constant ******/
	/********************************/

	private static final String VERSION = "1.02";

	/********************************/
	/******* END of Constant ********/
	/********************************/

	/********************************/
	/****** BEGINE of Define ********/
	/********************************/

	public enum Feature {
		/**
		 * Rules are stored in rulesByFeature under these constants, and each rule's feature
		 * selects one of them.
		 */
		TL, TH, TI, TJ, TZ, TZC, TM, TSJ,

		TSplash, TVideoSplash, TVideoView, TH5Splash, TH5, TMraidHide,

		TLDef, TZCDef, TZCDecode, Adaptor, Switch, CheckKey, TTrueview, TInfo, TMiniShow
	}

	public enum Action {
		/**
		 * ban, allow and appAllow are the results evaluateAction can return; setValue rules feed
		 * the apply* methods through actionParam; the open* actions come from CheckKey rules;
		 * pending and clear are results of matchSequence.
		 */
		ban, allow, appAllow, setValue, openSecret, pending, clear, openSilver, openInfo
	}

	public enum Def {
		/**
		 * A setValue rule's actionParam is used as an index into this order, so "3" selects shd;
		 * reordering the constants changes what existing rules select, and nextTlDef/nextTzcDef
		 * cycle in this order.
		 */
		auto, sd, hd, shd, fhd
	}

	public enum Decode {
		/**
		 * applyTzcDecode indexes this order with actionParam, so "0" selects system_single;
		 * nextTzcDecode cycles through it and wraps around.
		 */
		system_single, self_soft, self_hw
	}

	/********************************/
	/******* END of Define **********/
	/********************************/

	private static AdStrategyManager instance = null;
	/**
	 * Preferences file "ads.strategy"; its only key here is recentPlayInfo, which holds the play
	 * history as comma-joined "1"/"0" tokens.
	 */
	private SharedPreferences prefs;

	/**
	 * Built-in fallback rules: two header segments and then a plain JSON array, parsed with
	 * encoded=false. Because parseStrategy splits on ";", the JSON body must contain no semicolon,
	 * and VER must equal VERSION or the body is skipped.
	 */
	private String defaultStrategy = "VER=1.02;P=1;"
			+ "[{\"action\":\"appAllow\",\"feature\":\"Switch\",\"rule\":{\"opr\":\"greater\",\"right\":-2,\"term\":\"adtype\"}},"
			+ "{\"action\":\"allow\",\"feature\":\"TInfo\",\"rule\":{\"opr\":\"in\",\"right\":\"112|913|527|502\",\"term\":\"chid\"}},"
			+ "{\"action\":\"appAllow\",\"feature\":\"TH5\",\"rule\":{\"opr\":\"and\",\"right\":{\"opr\":\"noless\",\"right\":11,\"term\":\"apiLevel\"},\"term\":\"combine\",\"left\":{\"opr\":\"greater\",\"right\":700,\"term\":\"memSize\"}}},"
			+ "{\"action\":\"ban\",\"feature\":\"TH5\",\"rule\":{\"opr\":\"in\",\"right\":\"MYGICA TV BOX_STVMC_STV_MBX_MC|LETVX60_MSM8960_MSM8960\",\"term\":\"devid\"},\"force\":1},"
			+ "{\"action\":\"ban\",\"feature\":\"TVideoSplash\",\"rule\":{\"opr\":\"or\",\"right\":{\"opr\":\"in\",\"right\":\"PPTV-55P_MT5861-55P_MT5861\",\"term\":\"devid\"},\"term\":\"combine\",\"left\":{\"opr\":\"less\",\"right\":11,\"term\":\"playerlevel\"}}},"
			+ "{\"action\":\"setValue\",\"actionparam\":1,\"feature\":\"Adaptor\",\"rule\":{\"opr\":\"in\",\"right\":\"HMD_TVBOX_Q2_G3_0_EXDROID|UNKNOWN_SYVOVIO_ZLM50HIS|SYVOVIO ANDROID TV_SYVOVIO_BD_MST049B_D0ABIV_SYVOVIO_818|长虹智能电视_SYVOVIO_MT5520_LL|10MOONS_D3J_DOLPHIN-FVD-P1_EXDROID|WE20C_WE20C_WEBOX|INPHIC_I9H_EAGLE_ALIYUN_P1_EXDROID|VSOON_H8_EAGLE_ALIYUN_P1_EXDROID|10MOONS_ELF6_GS703D_FULL_GS703D|PULIER_RK28_XX_RK312X_RK30SDK|FULL AOSP ON SKYWORTH AMBER3_SKYWORTHE760SD_BD_MST029B_CUS36_A3|WE20S_WE20S_WEBOX|KBE_H8_EAGLE_ALIYUN_P1_EXDROID|IDER_BBA41_RK312X_RK30SDK|ZM_Z88_EAGLE_ALIYUN_P1_EXDROID|长虹智能电视_SYVOVIO_MT5520_LL_15G|VRX_VRX_UNKNOWN|MYGICA TV BOX_STVMC_STV_MBX_MC|MAGICBOX_M13_MAGICBOX_M13_MAGICBOX_M13|MAGICBOX2_MAGICBOX2_MAGICBOX2|AOSP ON P331_P331_AMLOGIC-T968|TV628_PHILIPS_MANGO|KONKA ANDROID TV 628_KONKA_628_2600_MANGO|S40A_KKTV_K43_RTD298X|K2_RTD294X_TV010_5R01|14K24_TD294X_TV010_5R02|KKTV_K43_KKTV_K43_RTD298X|RTD294X_TV010_RTD294X_TV010_RTD294X|LEADER_A43C_RTD294X_TV001_RTD294X\",\"term\":\"devid\"}},"
			+ "{\"action\":\"ban\",\"feature\":\"Switch\",\"rule\":{\"opr\":\"and\",\"right\":{\"opr\":\"in\",\"right\":\"DM1016_PHOENIX_RTD1195-QA|LETV C1S_G28REF_G28REF|LETV NEW C1S_G28REF_G28REF|MAGICBOX1S_MAGICBOX1S_MAGICBOX1S|KONKA ANDROID TV 2991_RTD299O_TV001_RTD299O_TV001|TCL-CN-AM6C-A71C-MG_TCLM6_AML7366-M6C|CHD3700I_512M_SYVOVIO_MT5882|HI3798MV200_HI3798MV200_BIGFISH|WE30_WE30_WEBOX|WE30PRO_WE30PRO_WEBOX|55POD901F_2D_EBONY_MUJI|Q0102_DOLPHIN-FVD-P1_EXDROID\",\"term\":\"devid\"},\"term\":\"combine\",\"left\":{\"opr\":\"equal\",\"right\":9,\"term\":\"adtype\"}},\"force\":1},"
			+ "{\"action\":\"ban\",\"feature\":\"Switch\",\"rule\":{\"opr\":\"and\",\"right\":{\"opr\":\"less\",\"right\":15,\"term\":\"benchmark\"},\"term\":\"combine\",\"left\":{\"opr\":\"equal\",\"right\":9,\"term\":\"adtype\"}},\"force\":1},"
			+ "{\"action\":\"ban\",\"feature\":\"Switch\",\"rule\":{\"opr\":\"and\",\"right\":{\"opr\":\"in\",\"right\":\"LED85XT910G3DU_MTK5327_MT5399|PX7_ATM7039C_FULL_GS703D\",\"term\":\"devid\"},\"term\":\"combine\",\"left\":{\"opr\":\"equal\",\"right\":4,\"term\":\"adtype\"}},\"force\":1},"
			+ "{\"action\":\"openSecret\",\"actionparam\":\"19|1|-1|1000|19|1|-1|1000|20|1|-1|1000|20|1|-1|1000|21|1|-1|1000|22|1|-1|1000|21|1|-1|1000|22|1|-1|1000\",\"feature\":\"CheckKey\",\"rule\":{\"opr\":\"and\",\"right\":{\"opr\":\"equalignore\",\"right\":\"0j25zm6o02ceyv1\",\"term\":\"cid\"},\"term\":\"combine\",\"left\":{\"opr\":\"in\",\"right\":\"1|3|4\",\"term\":\"adtype\"}}},"
			+ "{\"action\":\"openSecret\",\"actionparam\":\"19|1|-1|2000|21|1|-1|2000|20|1|-1|2000|22|1|-1|2000\",\"feature\":\"CheckKey\",\"rule\":{\"opr\":\"and\",\"right\":{\"opr\":\"equal\",\"right\":1,\"term\":\"testmode\"},\"term\":\"combine\",\"left\":{\"opr\":\"in\",\"right\":\"1|3|4\",\"term\":\"adtype\"}}},"
			+ "{\"action\":\"openSilver\",\"actionparam\":\"20|1|-1|1000|20|1|-1|1000|19|1|-1|1000|19|1|-1|1000|21|1|-1|1000|22|1|-1|1000|21|1|-1|1000|22|1|-1|1000\",\"feature\":\"CheckKey\",\"rule\":{\"opr\":\"and\",\"right\":{\"opr\":\"equalignore\",\"right\":\"0j25zm6o02ceyv1\",\"term\":\"cid\"},\"term\":\"combine\",\"left\":{\"opr\":\"in\",\"right\":\"1|3|4\",\"term\":\"adtype\"}}},"
			+ "{\"action\":\"openInfo\",\"actionparam\":\"19|1|-1|1000|19|1|-1|1000|19|1|-1|1000|19|1|-1|1000|82|1|-1|1000\",\"feature\":\"CheckKey\",\"rule\":{\"opr\":\"and\",\"right\":{\"opr\":\"notequal\",\"right\":\"0j25zm6o02ceyv1\",\"term\":\"cid\"},\"term\":\"combine\",\"left\":{\"opr\":\"in\",\"right\":\"1|3|4\",\"term\":\"adtype\"}}}]";

	/**
	 * Copied from the store manager in init and changed only through setEnabled; it gates rule
	 * evaluation and the definition/decoder getters.
	 */
	private boolean enabled;
	private long startTime = System.currentTimeMillis();
	/**
	 * Maps feature to action to rules in insertion order, with built-in rules ahead of config
	 * rules; nothing here removes entries, so every parseStrategy call adds to what is already
	 * there.
	 */
	private Map<Feature, Map<Action, ArrayList<StrategyRule>>> rulesByFeature = new HashMap<Feature, Map<Action, ArrayList<StrategyRule>>>();
	private boolean ready = false;
	/**
	 * Set by an "S=" header segment; the built-in string has none, so only a config header can
	 * turn it on.
	 */
	private boolean preferAppAllow = false; // allow或appAllow未满足且ban也未满足时的结果，true取appAllow，false取ban
	/**
	 * Stays shd until a valid TLDef setValue rule applies; getTlDef hides it behind auto while the
	 * strategy is disabled.
	 */
	private Def tlDef = Def.shd;
	private Def tzcDef = Def.shd;
	private Decode tzcDecode = Decode.system_single;
	/**
	 * Stays -1 until a valid Adaptor setValue rule applies; unlike the definition getters,
	 * getAdaptorType returns it whether or not the strategy is enabled.
	 */
	private int adaptorType = -1;
	/**
	 * Oldest entry first and newest last, kept in step with the recentPlayInfo preference string.
	 */
	private ArrayList<Boolean> recentPlay = new ArrayList<Boolean>();

	/**
	 * init runs inside the synchronized block, so concurrent first callers get one fully built
	 * instance; Utils.CONTEXT must already be set because init reads preferences from it.
	 */
	public static synchronized AdStrategyManager getInstance() {
		if (instance == null) {
			instance = new AdStrategyManager();
			instance.init();
		}
		return instance;
	}

	/**
	 * The order matters here: preferences must exist before loadRecentPlay, built-in rules are
	 * added before config rules so they come first in each list, and enabled is read before the
	 * apply* calls because those return without effect while disabled. TLDef is not applied here;
	 * only addRecentPlay applies it.
	 */
	private void init() {
		if (SLog.isTestMode()) {
			SLog.statckTrace(getClass().getName());
		}
		this.prefs = Utils.CONTEXT.getSharedPreferences("ads.strategy",
				Context.MODE_PRIVATE);

		// 读取播放历史记录
		loadRecentPlay();
		// 预先获取内置策略，为兜底保护。
		parseStrategy(defaultStrategy, false);
		// 解析配置中的策略。
		parseStrategy(AdConfig.getInstance().getStrategyRules(), true);
		enabled = TadStoreManager.getInstance().isStrategyEnabled();
		// 更新Adaptor、TZCDef、TZCDecode的值
		applyAdaptor();
		applyTzcDef();
		applyTzcDecode();
		SLog.i(getClass().getName(), "adStrategyManager init:enable["
				+ enabled + "]adaptor[" + getAdaptorType() + "]TLDef["
				+ getTlDef() + "]TZCDef[" + getTzcDef().name() + "]TZCDecode["
				+ getTzcDecode().name() + "]");
	}

	protected boolean isEnabled() {
		return enabled;
	}

	/**
	 * Values are re-derived only on a false-to-true change. Switching off keeps the stored values,
	 * but the getters return their fallbacks until strategy is enabled again.
	 */
	public void setEnabled(boolean value) {
		SLog.i(getClass().getName(), "update strategy enable:" + value);
		boolean update = !enabled && value;
		enabled = value;
		if (update) {
			// 更新Adaptor、TZCDef、TZCDecode的值
			applyAdaptor();
			applyTzcDef();
			applyTzcDecode();
			SLog.i(getClass().getName(), "adStrategyManager init:enable["
					+ enabled + "]adaptor[" + getAdaptorType()
					+ "]TLDef[" + getTlDef() + "]TZCDef["
					+ getTzcDef().name() + "]TZCDecode["
					+ getTzcDecode().name() + "]");
		}
	}

	public String getVersion() {
		return VERSION;
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * When enabled, the result comes only from the rules. When disabled, each feature first checks
	 * its older config flag or device check, and only a passing flag reaches checkFeatureSupport.
	 */
	public boolean evaluateFeature(Feature feature) {
		boolean ret = false;
		if (isEnabled()) {
			SLog.d(getClass().getName(), "strategy evaluate check enable:feature["
					+ feature.name() + "]");
			ret = isFeatureAllowed(feature);
			// H5 splash also requires TH5 itself to be allowed, so the built-in force ban of TH5
			// on listed devices disables it as well.
			if (feature == Feature.TH5Splash && ret) {
				ret = isFeatureAllowed(Feature.TH5);
			}
			SLog.d(getClass().getName(), "strategy evaluate result:feature["
					+ feature.name() + "]" + "result[" + ret + "]");

		} else {
			// Features missing from the switch, such as TL or TSplash, keep flag true, so their
			// result is just checkFeatureSupport, which is true for them.
			boolean flag = true;
			switch (feature) {
			case TI:
				flag = AdConfig.getInstance().isFeatureEnabled(AdTypes.TI);
				break;
			case TJ:
				flag = AdConfig.getInstance().isFeatureEnabled(AdTypes.TJ);
				break;
			case TZC:
			// These three still consult the rules while the strategy is disabled.
			case Adaptor:
			case TInfo:
				flag = isFeatureAllowed(feature);
				break;
			case TM:
				flag = AdConfig.getInstance().isFeatureEnabled(AdTypes.TM);
				break;
			case TSJ:
				flag = AdConfig.getInstance().isEnableWsj();
				break;
			case TVideoSplash:
				flag = DeviceUtils.getDeviceLevel() >= AdConfig.getInstance()
						.getSplashDeviceLevel();
				break;
			case TVideoView:
				flag = AdConfig.getInstance().isUseVideoView();
				break;
			case TH5Splash:
				flag = Utils.isH5SupportedOld();
				break;
			case TH5:
				flag = Utils.isH5SupportedOld();
				break;
			default:
				break;
			}
			if (flag) {
				ret = checkFeatureSupport(feature);
			}
			SLog.i(getClass().getName(),
					"strategy evaluate fake result:feature[" + feature.name()
							+ "]" + "result[" + ret + "]");
		}
		return ret;
	}

	/**
	 * allow returns true without consulting app config, appAllow defers to checkFeatureSupport,
	 * and ban or any other action returns false. A feature with no rules gets appAllow from
	 * evaluateAction.
	 */
	public boolean isFeatureAllowed(Feature feature) {
		boolean flag = false;
		Action action = evaluateAction(feature, null);
		switch (action) {
		case allow:
			flag = true;
			break;
		case appAllow:
			flag = checkFeatureSupport(feature);
			break;
		default:
			break;
		}
		return flag;
	}

	/**
	 * Matches the feature's allow, appAllow and ban lists against the variables, which are null
	 * when called from isFeatureAllowed, and then resolves the result in the branch chain below. A
	 * met ban wins in every branch. An unmet allow or appAllow list means ban unless a ban list
	 * exists and preferAppAllow is set.
	 */
	public Action evaluateAction(Feature feature,
			HashMap<AdStrategyTerm, Object> variables) {
		// Returned only when the feature has no rules at all.
		Action ret = Action.appAllow;
		if (rulesByFeature.containsKey(feature)) {
			Map<Action, ArrayList<StrategyRule>> rules = rulesByFeature
					.get(feature);

			// 查找满足allow条件的规则
			boolean existedAllow = false;
			boolean meetAllow = false;
			boolean forceAllow = false;
			if (rules.containsKey(Action.allow)) {
				existedAllow = true;
				ArrayList<StrategyRule> rulesAllowed = rules.get(Action.allow);
				// A matching non-force rule keeps the scan going, and the first matching force
				// rule stops it, so forceAllow ends true only if some matching allow rule is
				// forced.
				for (int i = 0; i < rulesAllowed.size(); i++) {
					StrategyRule rule = rulesAllowed.get(i);
					if (rule.condition.matches(variables)) {
						meetAllow = true;
						forceAllow = rule.force;
						if (forceAllow) {
							break;
						}
					}
				}
			}
			boolean existedAppAllow = false;
			boolean meetAppAllow = false;
			boolean existedBan = false;
			boolean meetBan = false;
			// 如果force allow，则不再检查appAllow和ban
			if (!forceAllow) {
				// 查找满足appAllow条件的规则
				boolean forceAppAllow = false;
				// A forced appAllow match skips the ban list entirely, so meetBan stays false.
				if (rules.containsKey(Action.appAllow)) {
					existedAppAllow = true;
					ArrayList<StrategyRule> rulesAppAllowed = rules
							.get(Action.appAllow);
					for (int i = 0; i < rulesAppAllowed.size(); i++) {
						StrategyRule rule = rulesAppAllowed.get(i);
						if (rule.condition.matches(variables)) {
							meetAppAllow = true;
							forceAppAllow = rule.force;
							if (forceAppAllow) {
								break;
							}
						}
					}
				}
				// 查找满足ban条件的规则
				if (!forceAppAllow && rules.containsKey(Action.ban)) {
					existedBan = true;
					ArrayList<StrategyRule> rulesBanned = rules.get(Action.ban);
					// A force ban rule that fails to match still bans when an allow or appAllow
					// list went unmet. With the built-in Switch rules, adtype -3 fails the
					// appAllow rule (greater than -2), so the first non-matching force ban returns
					// ban. Adtype 4 on an unlisted device matches appAllow, and no ban applies.
					for (int i = 0; i < rulesBanned.size(); i++) {
						StrategyRule rule = rulesBanned.get(i);
						if (rule.condition.matches(variables)) {
							meetBan = true;
							break;
						}
						// bancombine
						if (rule.force) {
							// 在有allow但没有meet满足时为ban
							if ((existedAllow && !meetAllow)
									|| (existedAppAllow && !meetAppAllow)) {
								meetBan = true;
								break;
							}
						}
					}
				}
			}

			// 满足ban时总是返回ban
			if (meetAllow) {
				// An allow rule matched: a met ban wins; otherwise the result is appAllow if an
				// appAllow rule also matched, else allow. After a force allow, both appAllow and
				// ban were skipped, so the result is allow.
				if (meetAppAllow) {
					ret = meetBan ? Action.ban : Action.appAllow;
				} else {
					ret = meetBan ? Action.ban : Action.allow;
				}
			} else if (existedAllow) {
				// 存在allow但未满足
				if (meetAppAllow) {
					ret = meetBan ? Action.ban : Action.appAllow;
				} else if (existedBan) {
					// Example: allow and ban lists both exist, neither matches and no appAllow
					// matched; with preferAppAllow false the result is ban, and with it true the
					// result is appAllow.
					ret = meetBan ? Action.ban
							: (preferAppAllow ? Action.appAllow : Action.ban);
				} else {
					// With an unmet allow list and no ban list, the feature is banned.
					ret = Action.ban;
				}
			} else if (meetAppAllow) {
				ret = meetBan ? Action.ban : Action.appAllow;
			} else if (existedAppAllow) {
				// 存在appAllow但未满足
				if (existedBan) {
					ret = meetBan ? Action.ban
							: (preferAppAllow ? Action.appAllow : Action.ban);
				} else {
					ret = Action.ban;
				}
			} else {
				// Neither allow nor appAllow lists exist, so the result is allow (not the default
				// appAllow) unless a ban rule matched.
				ret = meetBan ? Action.ban : Action.allow;
			}
		}
		return ret;
	}

	/**
	 * Only TH5 consults the app config; every other feature counts as supported.
	 */
	public boolean checkFeatureSupport(Feature feature) {
		boolean flag = true;
		switch (feature) {
		case TH5:
			flag = AppAdConfig.getInstance().isEnableH5();
			break;
		default:
			break;
		}
		return flag;
	}

	/**
	 * Splits the string on ";" and handles each segment in order, so a header flag affects only
	 * the segments after it. Segments that match no header key are treated as rule bodies only
	 * once a VER equal to VERSION has been seen. D=1 bodies load only in dev mode and T=1 bodies
	 * only in test mode, and setting either clears the other. Example: "VER=1.02;P=1;[...]" sets
	 * the version, skips P and parses the array.
	 */
	public void parseStrategy(String strategyString, boolean encoded) {
		// get version
		String version = "";
		boolean useParsedOnly = false;
		boolean forceUseForTest = false;
		// parse strategy header
		String[] header = strategyString.split(";");
		for (int i = 0; i < header.length; i++) {
			// "VER=" needs a non-empty value; the one-character flags must be exactly three
			// characters, so "P=12" falls through to be treated as a body.
			if (header[i].startsWith("VER=") && header[i].length() > 4) {
				version = header[i].substring(4);
			} else if (header[i].startsWith("P=") && header[i].length() == 3) {
				// P标记不影响解析
			} else if (header[i].startsWith("S=") && header[i].length() == 3) {
				preferAppAllow = header[i].substring(2).equals("1");
			} else if (header[i].startsWith("E=") && header[i].length() == 3) {
				// An "E=" segment overrides the encoded argument for the bodies that follow it.
				encoded = header[i].substring(2).equals("1");
			} else if (header[i].startsWith("D=") && header[i].length() == 3) {
				forceUseForTest = header[i].substring(2).equals("1");
				if (forceUseForTest) {
					useParsedOnly = false;
				}
			} else if (header[i].startsWith("T=") && header[i].length() == 3) {
				useParsedOnly = header[i].substring(2).equals("1");
				if (useParsedOnly) {
					forceUseForTest = false;
				}
			} else if (header[i].startsWith("C=")) {
				// no process script yet
			} else if (getVersion().equals(version)
					&& (!forceUseForTest || SLog.isDevMode())
					&& (!useParsedOnly || SLog.isTestMode())) {
				// parse strategy body
				String script = header[i];
				// If Base64 or UTF-8 decoding throws, the error is logged and the undecoded
				// segment goes on to the JSON parser.
				if (encoded) {
					// base64,utf-8 decode
					try {
						script = new String(Base64.decode(script,
								Base64.NO_WRAP), "utf-8");
					} catch (Exception e) {
						SLog.e(getClass().getName(), e);
					}
				}
				// parse json
				try {
					JSONArray rulesOfJSON = new JSONArray(script);
					// Each body segment is parsed and added on its own, so several bodies in one
					// string all add rules, and a bad one does not stop the rest.
					addRules(version, rulesOfJSON);
				} catch (Exception e) {
					SLog.e(getClass().getName(), e);
				}
			}
		}
	}

	/**
	 * Each array entry is parsed separately; an entry that fails is logged and skipped. Lists and
	 * maps are created on first use, and identical rules are added again rather than merged.
	 */
	protected void addRules(String version, JSONArray rulesOfJSON) {
		int len = rulesOfJSON.length();
		for (int i = 0; i < len; i++) {
			StrategyRule rule = null;
			try {
				rule = StrategyRule.parse(rulesOfJSON.getJSONObject(i));
			} catch (Exception e) {
				SLog.e(getClass().getName(), e);
			}
			if (rule != null) {

				Map<Action, ArrayList<StrategyRule>> rules = null;
				if (rulesByFeature.containsKey(rule.feature)) {
					rules = rulesByFeature.get(rule.feature);
				} else {
					rules = new HashMap<Action, ArrayList<StrategyRule>>();
					rulesByFeature.put(rule.feature, rules);
				}

				ArrayList<StrategyRule> rulesByAction = null;
				if (rules.containsKey(rule.action)) {
					rulesByAction = rules.get(rule.action);
				} else {
					rulesByAction = new ArrayList<StrategyRule>();
					rules.put(rule.action, rulesByAction);
				}

				rulesByAction.add(rule);
				SLog.d(getClass().getName(), "strategy updated:"
						+ rule.toString());
			}
		}
	}

	/**
	 * While disabled, the caller's value passes through unchanged. Otherwise the Switch rules are
	 * evaluated with adtype boxed as a long: ban forces false, allow forces true, appAllow keeps
	 * the caller's value, and any other action gives true.
	 */
	public boolean evaluateSwitch(int adType, boolean originalValue) {
		boolean ret = originalValue;
		if (!isEnabled()) {
			SLog.i(getClass().getName(), "fake switch rule" + originalValue);
		} else {
			HashMap<AdStrategyTerm, Object> variables = new HashMap<AdStrategyTerm, Object>();
			variables.put(AdStrategyTerm.adtype, (long) adType);
			Action action = evaluateAction(Feature.Switch, variables);
			variables.clear();
			SLog.i(getClass().getName(), "strategy evaluate result:feature["
					+ Feature.Switch.name() + "(" + adType + ")]" + "result["
					+ action.name() + "]");
			switch (action) {
			case ban:
				ret = false;
				break;
			case allow:
				ret = true;
				break;
			case appAllow:
				// 直接取旧代码的值，暂不改动
				ret = originalValue;
				break;
			default:
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Matches every CheckKey rule, under any action, against the adtype taken from
	 * tattributeAdtype plus the vid and cid values. Matching rules from different actions come in
	 * the HashMap's iteration order. Returns null rather than an empty list when the strategy is
	 * disabled, when there are no CheckKey rules, or when nothing matches.
	 */
	public ArrayList<StrategyRule> getCheckKeyRules(int adType,
			int tattributeAdtype, String vid, String cid) {
		ArrayList<StrategyRule> ret = null;
		if (isEnabled()) {
			HashMap<AdStrategyTerm, Object> variables = new HashMap<AdStrategyTerm, Object>();
			variables.put(AdStrategyTerm.adtype, (long) tattributeAdtype);
			variables.put(AdStrategyTerm.vid, vid);
			variables.put(AdStrategyTerm.cid, cid);
			if (rulesByFeature.containsKey(Feature.CheckKey)) {
				Map<Action, ArrayList<StrategyRule>> rules = rulesByFeature
						.get(Feature.CheckKey);
				ArrayList<StrategyRule> validRules = new ArrayList<StrategyRule>();
				Iterator<Entry<Action, ArrayList<StrategyRule>>> rulesIt = rules
						.entrySet().iterator();
				while (rulesIt.hasNext()) {
					Entry<Action, ArrayList<StrategyRule>> rulesItEntry = rulesIt
							.next();
					ArrayList<StrategyRule> openRules = rulesItEntry.getValue();
					// 逐一识别策略
					if (openRules != null) {
						for (int i = 0; i < openRules.size(); i++) {
							StrategyRule rule = openRules.get(i);
							if (rule.condition.matches(variables)) {
								SLog.i(getClass().getName(),
										"strategy evaluate result:feature["
												+ Feature.CheckKey + "]"
												+ "result[true]");
								validRules.add(rule);
							} else {
								SLog.i(getClass().getName(),
										"strategy evaluate result:feature["
												+ Feature.CheckKey + "]"
												+ "result[false]");
							}
						}
					}
				}
				if (validRules.size() > 0) {
					ret = validRules;
				}
			}
		}
		return ret;
	}

	/**
	 * validRules must be non-null, and getCheckKeyRules can return null. Rules are tried in list
	 * order, and the first result other than clear wins, whether it is a full match returning the
	 * rule's action or pending. An empty list gives clear.
	 */
	public Action evaluateSecretActions(ArrayList<StrategyRule> validRules,
			ArrayList<SecretStep> taptapSequence) {
		Action action = Action.clear;
		// 逐一识策略
		for (int i = 0; i < validRules.size(); i++) {
			StrategyRule rule = validRules.get(i);
			if (!TextUtils.isEmpty(rule.actionParam)) {
				ArrayList<SecretStep> openSequence = SecretStep
						.parse(rule.actionParam);
				// The entered sequence is passed as matchSequence's check argument and the rule's
				// parsed sequence as its input, so in that method "input" is the pattern and
				// "check" is the entered steps.
				action = matchSequence(taptapSequence, openSequence,
						rule.action);
				SLog.i(getClass().getName(), "strategy evaluate result:feature["
						+ Feature.CheckKey + "]" + "result[" + action.name()
						+ "(" + rule.actionParam + ")" + "]" + "seq["
						+ taptapSequence.toString() + "]");
				if (action != Action.clear) {
					break;
				}
			} else {
				SLog.i(getClass().getName(), "strategy evaluate result:feature["
						+ Feature.CheckKey + "]" + "result["
						+ Action.openSecret.name()
						+ "(" + rule.actionParam + ")" + "]");
			}
		}
		return action;
	}

	/**
	 * checkIndex walks the pattern ("input") and inputIndex walks the entered steps ("check"),
	 * despite their names. The result is clear on empty lists, a mismatched id or type, or a min
	 * outside the window. It is pending when the entered steps run out before the pattern ends,
	 * and it is the given action when the last pattern step is satisfied. A negative bound means
	 * no limit.
	 */
	public Action matchSequence(ArrayList<SecretStep> check,
			ArrayList<SecretStep> input, Action action) {
		// null check
		if (check == null || check.size() == 0 || input == null
				|| input.size() == 0) {
			return Action.clear;
		}

		// check
		int inputIndex = 0;
		int checkIndex = 0;
		int lastInputOffset = 0;
		SecretStep inputItem = null;
		SecretStep inputItemNext = null;
		SecretStep checkItem = null;
		SecretStep checkItemNext = null;
		// Example: pattern [(5,type 0,-1,-1),(6,type 0,-1,-1)] and entered [(5,0),(6,0)]. Step 0
		// matches, the ids differ so inputIndex becomes 1, step 1 matches, no pattern step
		// follows, and the action is returned. With only (5,0) entered, the result is pending;
		// with (7,0) first, it is clear.
		for (checkIndex = 0; checkIndex < input.size(); checkIndex++) {
			inputItem = input.get(checkIndex);
			if (checkIndex + 1 < input.size()) {
				inputItemNext = input.get(checkIndex + 1);
			} else {
				inputItemNext = null;
			}
			if (inputIndex < check.size()) {
				checkItem = check.get(inputIndex);
			} else {
				checkItem = null;
			}
			if (inputIndex + 1 < check.size()) {
				checkItemNext = check.get(inputIndex + 1);
			} else {
				checkItemNext = null;
			}
			if (checkItem == null) {
				return Action.pending;
			} else if (inputItem.id != checkItem.id) {
				return Action.clear;
			}
			if (inputItem.type == 0) {
				if (checkItem.type != 0) {
					return Action.clear;
				} else if ((inputItem.max >= 0
						&& checkItem.min + lastInputOffset > inputItem.max)
						|| (inputItem.min >= 0 && checkItem.min
								+ lastInputOffset < inputItem.min)) {
					return Action.clear;
				} else {
					if (inputItemNext == null) {
						return action;
					} else if (checkItemNext == null) {
						return Action.pending;
					} else if (inputItemNext.id == inputItem.id
							&& inputItemNext.type != 0) {
						inputIndex++;
						lastInputOffset = 0;
					} else if (checkItemNext.id != checkItem.id) {
						inputIndex++;
						lastInputOffset = 0;
					} else if (checkItemNext.type != 1) {
						inputIndex++;
						lastInputOffset = 0;
					} else {
						// The entered steps hold a type 0 followed by a type 1 with the same id,
						// so both are consumed together, and the first one's min is carried into
						// the next comparison.
						inputIndex++;
						inputIndex++;
						lastInputOffset = checkItem.min;
					}
				}
			} else if (inputItem.type == 1) {
				// A type 1 pattern step facing an entered type 0 step consumes that entered step,
				// carries its min as the offset, and decrements checkIndex so the same pattern
				// step is tried again.
				if (checkItem.type == 0) {
					inputIndex++;
					lastInputOffset = checkItem.min;
					checkIndex--;
				} else if (checkItem.type == 1) {
					// 超出范围时不前进
					if ((inputItem.max < 0
							|| checkItem.min + lastInputOffset <= inputItem.max)
							&& (inputItem.min < 0 || checkItem.min
									+ lastInputOffset >= inputItem.min)) {
						if (inputItemNext == null) {
							return action;
						} else if (checkItemNext == null) {
							return Action.pending;
						} else {
							inputIndex++;
						}
					}
				}
			}
		}

		// Reached only when the pattern ran out without a return, for example when its last type 1
		// step was out of range.
		action = Action.clear;
		return action;
	}

	/**
	 * Unlike the other apply* methods, a valid rule does not stop the scan unless it is forced, so
	 * the last valid rule wins, or else the first valid forced one. A non-numeric actionParam
	 * throws NumberFormatException, which is not caught here. The built-in rule sets 1 on the
	 * listed devices.
	 */
	public void applyAdaptor() {
		if (isEnabled()) {
			if (rulesByFeature.containsKey(Feature.Adaptor)) {
				Map<Action, ArrayList<StrategyRule>> rules = rulesByFeature
						.get(Feature.Adaptor);
				ArrayList<StrategyRule> setValueRules = null;
				if (rules.containsKey(Action.setValue)) {
					setValueRules = rules.get(Action.setValue);
					for (int i = 0; i < setValueRules.size(); i++) {
						StrategyRule rule = setValueRules.get(i);
						if (rule.condition.isValid()) {
							setAdaptorType(Integer.valueOf(rule.actionParam));
							SLog.i(getClass().getName(),
									"strategy evaluate result:feature["
											+ Feature.Adaptor
											+ "]"
											+ "result[" + Action.setValue.name()
											+ "(" + rule.actionParam + ")"
											+ "]");
							if (rule.force) {
								break;
							}
						} else {
							SLog.i(getClass().getName(),
									"strategy evaluate result:feature["
											+ Feature.Adaptor + "]" + "result[false]");
						}
					}
				}
			}
		}
	}

	public int getAdaptorType() {
		return adaptorType;
	}

	public void setAdaptorType(int adaptorType) {
		this.adaptorType = adaptorType;
	}

	/**
	 * The first valid rule wins, and its actionParam indexes Def, so an out-of-range index throws.
	 * addRecentPlay calls this after every entry, so while a rule is valid each new entry both
	 * sets the value and empties the history.
	 */
	public void applyTlDef() {
		if (isEnabled()) {
			if (rulesByFeature.containsKey(Feature.TLDef)) {
				Map<Action, ArrayList<StrategyRule>> rules = rulesByFeature
						.get(Feature.TLDef);
				ArrayList<StrategyRule> setValueRules = null;
				if (rules.containsKey(Action.setValue)) {
					setValueRules = rules.get(Action.setValue);
					for (int i = 0; i < setValueRules.size(); i++) {
						StrategyRule rule = setValueRules.get(i);
						if (rule.condition.isValid()) {
							setTlDef(Def.values()[Integer
									.valueOf(rule.actionParam)]);
							SLog.i(getClass().getName(),
									"strategy evaluate result:feature["
											+ Feature.TLDef + "]" + "result["
											+ Action.setValue.name() + "("
											+ rule.actionParam + ")" + "]");
							// 设置新值后清除播放历史记录
							clearRecentPlay();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * The first valid rule wins; unlike applyTlDef, the play history is left alone.
	 */
	public void applyTzcDef() {
		if (isEnabled()) {
			if (rulesByFeature.containsKey(Feature.TZCDef)) {
				Map<Action, ArrayList<StrategyRule>> rules = rulesByFeature
						.get(Feature.TZCDef);
				ArrayList<StrategyRule> setValueRules = null;
				if (rules.containsKey(Action.setValue)) {
					setValueRules = rules.get(Action.setValue);
					for (int i = 0; i < setValueRules.size(); i++) {
						StrategyRule rule = setValueRules.get(i);
						if (rule.condition.isValid()) {
							setTzcDef(Def.values()[Integer
									.valueOf(rule.actionParam)]);
							SLog.i(getClass().getName(),
									"strategy evaluate result:feature["
											+ Feature.TZCDef + "]" + "result["
											+ Action.setValue.name() + "("
											+ rule.actionParam + ")" + "]");
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * The first valid rule wins, with actionParam indexing Decode.
	 */
	public void applyTzcDecode() {
		if (isEnabled()) {
			if (rulesByFeature.containsKey(Feature.TZCDecode)) {
				Map<Action, ArrayList<StrategyRule>> rules = rulesByFeature
						.get(Feature.TZCDecode);
				ArrayList<StrategyRule> setValueRules = null;
				if (rules.containsKey(Action.setValue)) {
					setValueRules = rules.get(Action.setValue);
					for (int i = 0; i < setValueRules.size(); i++) {
						StrategyRule rule = setValueRules.get(i);
						if (rule.condition.isValid()) {
							setTzcDecode(Decode.values()[Integer
									.valueOf(rule.actionParam)]);
							SLog.i(getClass().getName(),
									"strategy evaluate result:feature["
											+ Feature.TZCDecode + "]"
											+ "result[" + Action.setValue.name()
											+ "(" + rule.actionParam + ")"
											+ "]");
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * A null argument is ignored, so the field never holds null.
	 */
	public void setTlDef(Def tlDef) {
		if (tlDef != null) {
			this.tlDef = tlDef;
		}
	}

	public Def getTlDef() {
		return isEnabled() ? tlDef : Def.auto;
	}

	/**
	 * Cycles auto, sd, hd, shd, fhd and wraps around, so shd advances to fhd and fhd to auto.
	 * While disabled it returns auto and leaves the stored value unchanged.
	 */
	public Def nextTlDef() {
		Def ret = Def.auto;
		if (isEnabled()) {
			int index = tlDef.ordinal() + 1;
			if (index >= Def.values().length) {
				index = 0;
			}
			tlDef = Def.values()[index];
			ret = tlDef;
		}
		return ret;
	}

	public void setTzcDef(Def tzcDef) {
		if (tzcDef != null) {
			this.tzcDef = tzcDef;
		}
	}

	public Def getTzcDef() {
		return isEnabled() ? tzcDef : Def.auto;
	}

	public Def nextTzcDef() {
		Def ret = Def.auto;
		if (isEnabled()) {
			int index = tzcDef.ordinal() + 1;
			if (index >= Def.values().length) {
				index = 0;
			}
			tzcDef = Def.values()[index];
			ret = tzcDef;
		}
		return ret;
	}

	public void setTzcDecode(Decode tzcDecode) {
		if (tzcDecode != null) {
			this.tzcDecode = tzcDecode;
		}
	}

	/**
	 * The disabled fallback here is self_soft, while nextTzcDecode returns system_single when
	 * disabled.
	 */
	public Decode getTzcDecode() {
		return isEnabled() ? tzcDecode : Decode.self_soft;
	}

	/**
	 * Cycles system_single, self_soft, self_hw and back to system_single.
	 */
	public Decode nextTzcDecode() {
		Decode ret = Decode.system_single;
		if (isEnabled()) {
			int index = tzcDecode.ordinal() + 1;
			if (index >= Decode.values().length) {
				index = 0;
			}
			tzcDecode = Decode.values()[index];
			ret = tzcDecode;
		}
		return ret;
	}

	private void loadRecentPlay() {
		String temp = prefs.getString("recentPlayInfo", "");
		String[] recentInfo = temp.split(",");
		for (int i = 0; i < recentInfo.length; i++) {
			// no history, or the leading comma that addRecentPlay writes, gives an empty token
			if (recentInfo[i].length() > 0) {
				// Only "1" reads as true; any other non-empty token, such as "0", reads as false.
				recentPlay.add(recentInfo[i].equals("1"));
			}
		}
	}

	/**
	 * Both the in-memory list and the stored string are reset, and commit writes synchronously.
	 */
	public void clearRecentPlay() {
		recentPlay.clear();
		Editor editor = prefs.edit();
		editor.putString("recentPlayInfo", "");
		editor.commit();
	}

	/**
	 * The stored string is read and extended, so after two plays it reads ",1,0". The list and the
	 * string shrink only through clearRecentPlay.
	 */
	public void addRecentPlay(boolean played) {
		if (isEnabled()) {
			// 只有在TLDef功能有效时进行播放历史记录
			if (rulesByFeature.containsKey(Feature.TLDef)) {
				recentPlay.add(played);
				String temp = prefs.getString("recentPlayInfo", "");
				Editor editor = prefs.edit();
				editor.putString("recentPlayInfo", temp + "," + (played ? "1" : "0"));
				editor.commit();
				applyTlDef();
			}
		}
	}

	/**
	 * Counts how many of the newest total entries equal isSuccess. Example: [true,false,true,true]
	 * with total 3 and isSuccess true inspects the last three entries (true, true, false) and
	 * returns 2. A total of zero or less returns 0, and a total above the size inspects every
	 * entry.
	 */
	public int countRecentPlay(int total, boolean isSuccess) {
		int count = 0;
		for (int i = 0; i < recentPlay.size() && i < total; i++) {
			if (recentPlay.get(recentPlay.size() - 1 - i) == isSuccess) {
				count++;
			}
		}
		return count;
	}
}
