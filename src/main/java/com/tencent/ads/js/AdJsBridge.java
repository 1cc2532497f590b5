/*
 * Exposes selected public methods of this object to a web page and reports results back by
 * injecting JavaScript. initDelegate uses reflection to collect methods marked AdBasicInterface
 * into jsMap, keyed by a signature built from the name and parameter types. It then caches a
 * generated script under the key injectedName + ".js", and handleInterceptRequest serves that
 * script in place of any URL that contains the key. The script defines a stub object whose
 * functions serialize each call as JSON with method, types and args and pass it to prompt;
 * invokeJavascriptInterface parses that same shape, rebuilds the signature, invokes the method and
 * returns a code/result JSON. Service callbacks for share, login, scan and permission, and the
 * audio recorder, push results through injectJavaScript. injectJavaScript drops everything until
 * the script's final mraidLoaded call sets mraidReady.
 */
package com.tencent.ads.js;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Base64;

import com.tencent.ads.service.ServiceConfig;
import com.tencent.ads.utility.AdNetUtils;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.AudioRecorder;
import com.tencent.ads.utility.IAudioAmplitudeListener;
import com.tencent.ads.utility.NetworkUtil;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdWebView;
import com.tencent.tads.main.AdServiceHandler;
import com.tencent.tads.main.AdServiceListener;
import com.tencent.tads.main.SLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdJsBridge extends AdServiceListener {
	private static final String TAG = "AdJs.AdJsBridge";
	/**
	 * Must be set through setWebView before mraidReady becomes true, because injectJavaScript
	 * calls it without a null check.
	 */
	protected AdWebView webView;
	/**
	 * Required and non-null; supplies page parameters, the user key and the Activity used by the
	 * service calls.
	 */
	private final Handler handler;
	/**
	 * May be null; most service-backed methods check it first, but startMicrophone calls it
	 * directly and needs it non-null.
	 */
	private AdServiceHandler adServiceHandler;
	/**
	 * Global name the generated script assigns the stub object to; it is also the base of the
	 * intercept key returned by getImportKey.
	 */
	private String injectedName;
	/**
	 * Gate for every injection; it becomes true only when the page calls mraidLoaded.
	 */
	private boolean mraidReady = false;
	/**
	 * When false, AdSafeInterface methods are left out of jsMap, login events are not fired, and
	 * the login cookie is not passed to handler.
	 */
	protected boolean isSafe = false;

	/**
	 * Subfolder of external storage that holds recordings; destroy deletes the whole folder.
	 */
	public static final String FOLDER_RECORD = "h5_record";
	public static final String PATH_DIV = File.separator;
	/**
	 * Recomputed on each scanQRCode call; when true, handleScanFinish opens the scanned value
	 * instead of returning it to the page.
	 */
	private boolean defaultScanAction = false;

	/**
	 * JS expressions that are concatenated directly into injected code; each is overwritten by the
	 * next call of the same kind.
	 */
	private String shareCallback = null;
	private String scanCallback = null;
	private String loginCallback = null;
	/**
	 * Used only when shareCallback is null; the JSCallbackFun overload of showSharePanel clears
	 * shareCallback so that this one takes effect.
	 */
	private JSCallbackFun shareCallbackFun = null;

	/**
	 * 存储可用于JavascriptInterface的java方法, map_key: 方法签名, value: 方法 *
	 */
	private Map<String, Method> jsMap = new HashMap<String, Method>();

	/**
	 * key: url中包含的关键字, value: loader加载地址对应的返回内容*
	 */
	private Map<String, String> interceptResponses = new HashMap<String, String>();

	public AdJsBridge(String injectedName, boolean isSafe, Handler handler,
			AdServiceHandler asHandler) {
		if (handler == null) {
			throw new IllegalArgumentException("handler null");
		}

		this.isSafe = isSafe;
		this.adServiceHandler = asHandler;
		this.injectedName = injectedName;
		this.handler = handler;
		initDelegate();
	}

	/**
	 * The map is filled before the script is cached because getInjectScript iterates jsMap; in the
	 * reverse order the stub would have no methods.
	 */
	protected void initDelegate() {
		initJsMap(isSafe, AdBasicInterface.class);
		// 缓存inject中的js文件内容
		interceptResponses.put(getImportKey(), getInjectScript());

	}

	/**
	 * 基础js文件是否已经加载(mraid 协议已经load完毕)
	 */
	public boolean isMraidReady() {
		return mraidReady;
	}

	public void setWebView(AdWebView webView) {
		if (webView == null) {
			throw new IllegalArgumentException("webView null");
		}
		this.webView = webView;
	}

	/**
	 * getClass().getMethods() sees only public methods, including those a subclass adds, so
	 * subclasses can extend the API with another annotation. Two methods whose signature keys are
	 * equal overwrite each other, for example an int and a double parameter, which both encode as
	 * _N.
	 */
	protected void initJsMap(boolean isSafe, Class anno) {
		for (Method m : this.getClass().getMethods()) {
			if (!m.isAnnotationPresent(anno)) {
				continue;
			}
			// 禁止非安全页调用JavaScriptBridge接口
			if (m.isAnnotationPresent(AdSafeInterface.class) && isSafe == false) {
				continue;
			}
			String jsName = genJavaMethodSign(m);
			jsMap.put(jsName, m);
		}
	}

	/**
	 * 停止APJS调用，并发出destroy通知
	 */
	public void stop() {
		fireDestroyedEvent();
		if (adAudioRecorder != null) {
			adAudioRecorder.stop();
			adAudioRecorder = null;
		}
		if (vib != null) {
			vib.cancel();
			vib = null;
		}
	}

	public void destroy() {
		stop();
		File sdcard = new File(Utils.getExternalStoragePath() + FOLDER_RECORD
				+ PATH_DIV);
		Utils.deleteFile(sdcard);
	}

	public InputStream handleInterceptRequest(String urlAddress) {
		if (TextUtils.isEmpty(urlAddress) || interceptResponses == null
				|| interceptResponses.size() <= 0) {
			return null;
		}
		try {
			for (Map.Entry<String, String> ir : interceptResponses.entrySet()) {
				if (urlAddress.indexOf(ir.getKey()) > -1) {
					if (!TextUtils.isEmpty(ir.getValue())) {
						return new ByteArrayInputStream(ir.getValue()
								.getBytes("UTF-8"));
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			SLog.e(TAG, "generate inject js error: " + e);
		}
		return null;
	}

	/**
	 * 登录状态改变触发事件,只对安全页开发
	 */
	public void fireLoginStatusChanged(String info) {
		// Backslashes are doubled before quotes are escaped; in the reverse order the backslash
		// added for a quote would be doubled too. For example, it's becomes it\'s inside the
		// single-quoted JS string.
		if (isSafe) {
			injectJavaScript("window.mraidview.fireEvent('loginStatusChange','"
					+ info.replace("\\", "\\\\").replace("'", "\\'") + "');");
		}
	}

	protected void injectJavaScript(String js) {
		if (mraidReady) {
			webView.injectJavaScript(js);
		}
	}

	public void fireDestroyedEvent() {
		injectJavaScript("window.mraidview.fireEvent('destroyed');");
	}

	public void fireReadyEvent() {
		injectJavaScript("window.mraidview.fireEvent('ready');");
	}

	/**
	 * The key is written as an unquoted object key and the value sits inside single quotes without
	 * escaping. This suits JSON values that use only double quotes, such as the one
	 * fireSetAppContext sends.
	 */
	public void firePropertyEvent(String key, String value) {
		injectJavaScript("window.mraidview.fireEvent('property', {" + key
				+ ":'" + value + "'});");
	}

	/**
	 * A missing package only drops the version fields. A JSONException stops filling the object,
	 * but the partial object is still sent. The page-side fireEvent evals the setAppContext value
	 * and stores it for getAppContext.
	 */
	public void fireSetAppContext(Context context) {
		JSONObject o = new JSONObject();
		try {
			o.put("ip", NetworkUtil.getIp());
			PackageManager pm = context.getPackageManager();
			o.put("appName", context.getApplicationInfo().loadLabel(pm)
					.toString());
			try {
				PackageInfo pi = pm
						.getPackageInfo(context.getPackageName(), 0);
				o.put("appVersion", pi.versionName);
				o.put("buildVersion", pi.versionCode);
				o.put("installTime", pi.firstInstallTime);
			} catch (PackageManager.NameNotFoundException e) {
				SLog.e(e.getMessage());
			}

			o.put("TadChid", AdSetting.getChid());

			o.put("device", "android");
			o.put("deviceVersion", android.os.Build.VERSION.RELEASE);
			o.put("androidVersion", android.os.Build.VERSION.SDK_INT);
			o.put("deviceInfo", Utils.getDeviceInfo());

			o.put("domain", AdSetting.CLIENT_DOMAIN);

		} catch (JSONException e) {
			SLog.e(TAG, e);
		}
		firePropertyEvent("setAppContext", o.toString());
	}

	/**
	 * Array length equals jsMap size, so an overloaded name such as vibrate appears once per
	 * mapped overload; the order follows HashMap iteration.
	 */
	public String[] getSupportedApis() {
		String[] apis = new String[jsMap.size()];
		int i = 0;
		for (Map.Entry<String, Method> m : jsMap.entrySet()) {
			apis[i++] = m.getValue().getName();
		}
		return apis;
	}

	@AdBasicInterface
	@AdJavascriptInterface
	public void mraidLoaded() {
		mraidReady = true;
	}

	public String getImportKey() {
		return injectedName + ".js";
	}

	@AdBasicInterface
	@AdJavascriptInterface
	public String getUserKey() {
		return handler.getUserKey();
	}

	@AdBasicInterface
	@AdJavascriptInterface
	public void getParams(String callback) {
		String params = "";
		if (handler.getParams() != null) {
			params = handler.getParams();
		}
		injectJavaScript(callback + "('" + params + "')");
	}

	@AdBasicInterface
	@AdJavascriptInterface
	public void getRichdata(String callback) {
		String richdata = "";
		if (handler.getParams() != null) {
			richdata = Utils.getValueFromLink(handler.getParams(), "richdata");
		}
		injectJavaScript(callback + "('" + richdata + "')");
	}

	@AdBasicInterface
	@AdJavascriptInterface
	public void setObjectViewable(int viewableId, boolean viewable) {
		handler.setObjectViewable(viewableId, viewable);
	}

	@AdBasicInterface
	@AdJavascriptInterface
	@AdSafeInterface
	public void showLoginPanel(String loginType, String callback) {
		if (adServiceHandler != null) {
			loginCallback = callback;
			adServiceHandler.showLoginPanel(handler.getActivity(), loginType,
					callback);
		} else {
			fireLoginFailed("internal error");
		}
	}

	@AdBasicInterface
	@AdJavascriptInterface
	@AdSafeInterface
	public void getLoginStatus(String callback) {
		String loginStatus = "";
		if (adServiceHandler != null && adServiceHandler.getLoginStatus() != null) {
			loginStatus = adServiceHandler.getLoginStatus();
		}
				
		// 同步cookie
		updateAccountInfo(loginStatus);
		// 去除cookie展示
		if (!TextUtils.isEmpty(loginStatus)) {
			try {
				JSONObject return_result_json = new JSONObject(loginStatus);
				if (return_result_json.has("cookie")) {
					return_result_json.remove("cookie");
				}
				loginStatus = return_result_json.toString();
			} catch (JSONException e) {
				loginStatus = "";
				SLog.e(TAG, e.getMessage());
			}
		}

		if (!TextUtils.isEmpty(callback)) {
			injectJavaScript(callback + "('" + loginStatus.replace("\\", "\\\\").replace("'", "\\'") + "')");
		}
	}

	@AdBasicInterface
	@AdJavascriptInterface
	public void scanQRCode(String action, String callback) {
		if (adServiceHandler != null) {
			scanCallback = callback;
			defaultScanAction = action.equalsIgnoreCase("default");
			adServiceHandler.scanQRCode(handler.getActivity(), this);
		}
	}

	@AdBasicInterface
	@AdJavascriptInterface
	public void shareToWXFriend(String title, String description,
			String link, String imageurl, String shareCallback) {
		if (adServiceHandler != null) {
			this.shareCallback = shareCallback;
			adServiceHandler.shareToWXFriend(handler.getActivity(), title,
					description, link, imageurl, this);
		}
	}

	@AdBasicInterface
	@AdJavascriptInterface
	public void shareToWXTimeLine(String title, String description,
			String link, String imageurl, String shareCallback) {
		if (adServiceHandler != null) {
			this.shareCallback = shareCallback;
			adServiceHandler.shareToWXTimeLine(handler.getActivity(), title,
					description, link, imageurl, this);
		}
	}

	@AdBasicInterface
	@AdJavascriptInterface
	public void showSharePanel(String title, String description, String link,
			String imageurl, String shareCallback) {
		showSharePanel(title, description, link, imageurl, false, shareCallback);
	}

	/**
	 * Not annotated, so the page cannot reach it directly; the annotated five-argument form calls
	 * it with iShareMode false.
	 */
	public void showSharePanel(String title, String description, String link,
			String imageurl, boolean iShareMode, String shareCallback) {
		if (adServiceHandler != null) {
			this.shareCallback = shareCallback;
			adServiceHandler.showSharePanel(handler.getActivity(), title,
					description, link, imageurl, iShareMode, this);
		}
	}

	public void showSharePanel(String title, String description, String link,
			String imageurl, JSCallbackFun shareCallbackFun) {
		if (adServiceHandler != null) {
			this.shareCallback = null;
			this.shareCallbackFun = shareCallbackFun;
			adServiceHandler.showSharePanel(handler.getActivity(), title,
					description, link, imageurl, false, this);
		}
	}

	/**
	 * Kept so that stop can cancel an ongoing vibration.
	 */
	private Vibrator vib;

	/**
	 * 震动，给milliseconds*
	 */
	@AdBasicInterface
	@AdJavascriptInterface
	public void vibrate(int milliseconds) {
		vib = (Vibrator) Utils.CONTEXT
				.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(milliseconds);
	}

	/**
	 * 按照pattern模式震动，pattern的格式[miniseconds,miniseconds,miniseconds],
	 * 参考Android SDK*
	 */
	@AdBasicInterface
	@AdJavascriptInterface
	public void vibrate(long[] pattern) {
		vibrate(pattern, -1);
	}

	@AdBasicInterface
	@AdJavascriptInterface
	public void vibrate(long[] pattern, int repeat) {
		vib = (Vibrator) Utils.CONTEXT
				.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(pattern, repeat);
	}

	private String micRecordFailedCallback;
	String micVolumeCallback;
	private String micRecordCallback;

	// 新的录音API 兼容用
	boolean newRecordApi = false;

	/**
	 * 音频录制接口数据返回
	 */
	@AdBasicInterface
	@AdJavascriptInterface
	public void startMic(String failedCallback, String micVolumeCallback,
			String micRecordCallback) {
		newRecordApi = true;
		startMicrophone(failedCallback, micVolumeCallback, micRecordCallback);
	}

	/**
	 * 音频录制接口数据返回
	 */
	@AdBasicInterface
	@AdJavascriptInterface
	public void startMicrophone(String failedCallback,
			String micVolumeCallback, String micRecordCallback) {
		this.micRecordFailedCallback = failedCallback;
		this.micVolumeCallback = micVolumeCallback;
		this.micRecordCallback = micRecordCallback;

		if (adServiceHandler.checkPermission(Utils.CONTEXT,
				"android.permission.RECORD_AUDIO")) {
			startRecord();
		} else {
			adServiceHandler.requestPermission(handler.getActivity(),
					"android.permission.RECORD_AUDIO", this);
		}
	}

	@Override
	protected boolean handlePermissionResponse(JSONObject result) {
		boolean granted = false;
		String action = "";
		try {
			granted = result.getBoolean("permissionGranted");
			action = result.getString("permissionKey");
		} catch (JSONException e) {
			SLog.e(TAG, "request permission failed");
		}

		if (granted) {
			startRecord();
		} else {
			// action for result
			if (action.equals("android.permission.RECORD_AUDIO")) {
				invokeRecordError(micRecordFailedCallback,
						"Cannot record: no record permission!");
			}
		}

		return true;
	}

	/**
	 * A non-null adAudioRecorder means a recording is running, so a second start is reported as an
	 * error. The file is named after the current time, for example 1700000000000.aac, in the
	 * record folder. The volume listener is attached only when a volume callback was given. If
	 * start throws, the recorder is stopped and cleared so that a later start is possible.
	 */
	private void startRecord() {
		if (adAudioRecorder != null) {
			invokeRecordError(micRecordFailedCallback,
					"Cannot record: already started recording!");
		} else {
			boolean shouldTimer = !TextUtils.isEmpty(micRecordCallback);
			boolean ready = false;
			boolean exist = Utils.isSDCardExist();
			if (exist) {
				File path = new File(Utils.getExternalStoragePath()
						+ FOLDER_RECORD + PATH_DIV);
				if (!path.exists()) {
					path.mkdirs();
				}
				if (path.canWrite()) {
					recordPath = path.getAbsolutePath() + PATH_DIV
							+ System.currentTimeMillis() + ".aac";
					ready = true;
				}
			}

			if (!ready) {
				invokeRecordError(micRecordFailedCallback,
						"Cannot record: sdcard is not ready!");
			} else {
				adAudioRecorder = new AudioRecorder(recordPath);
				try {
					adAudioRecorder.start(TextUtils.isEmpty(micVolumeCallback) ? null
							: new IAudioAmplitudeListener() {

								@Override
								public void onReceiveSoundAmplitude(
										final int para) {
									injectJavaScript(micVolumeCallback + "("
											+ para + ")");
								}
							});
				} catch (Exception e) {
					invokeRecordError(micRecordFailedCallback, e.getMessage());
					adAudioRecorder.stop();
					adAudioRecorder = null;
				}

				// timer to stop a started record after 10s; stopping the recording cancels it
				if (shouldTimer && adAudioRecorder != null) {
					// java.util.Timer runs the task on its own thread, so stopMicrophone can run
					// there as well as on the caller's thread. The automatic stop is scheduled
					// only when micRecordCallback is non-empty.
					final Timer t = new Timer();
					recordTimer = t;
					t.schedule(new TimerTask() {

						@Override
						public void run() {
							stopMicrophone(true, false);
							t.cancel();
						}
					}, 10000);
				}
			}
		}
	}

	/**
	 * The message is wrapped in double quotes without escaping.
	 */
	private void invokeRecordError(String callback, String error) {
		injectJavaScript(callback + "(\"" + error + "\")");
	}

	/**
	 * When no recorder is active, only the timer is cleared and the callbacks stay set. With isJs
	 * true, the page gets the file path. Otherwise it gets the file as Base64, either passed
	 * inline or, with useDefineLoader, served as a script through the intercept map. An empty
	 * Base64 result, from a missing file, a read error or an empty file, is reported as an error.
	 */
	private void stopMicrophone(boolean isJs, boolean useDefineLoader) {
		if (recordTimer != null) {
			recordTimer.cancel();
			recordTimer = null;
		}
		if (adAudioRecorder != null) {
			adAudioRecorder.stop();
			adAudioRecorder = null;
			newRecordApi = false;

			if (isJs) {
				if (!TextUtils.isEmpty(micRecordCallback)
						&& !TextUtils.isEmpty(recordPath)
						&& new File(recordPath).exists()) {
					// The Java literal adds file: plus a backslash, so a path such as
					// /sdcard/h5_record/1.aac appears in the JS source as file:\/sdcard/..., which
					// JS reads as file:/sdcard/h5_record/1.aac.
					injectJavaScript(micRecordCallback + "(\"file:\\"
							+ recordPath + "\")");
				}
			} else {
				String base64 = "";
				if (!TextUtils.isEmpty(micRecordCallback)
						&& !TextUtils.isEmpty(recordPath)) {
					File file = new File(recordPath);
					try {
						if (file.exists()) {
							base64 = encodeBase64File(recordPath);
						}
					} catch (Exception e) {
						SLog.e(TAG, e);
					}
				}

				if (TextUtils.isEmpty(base64)) {
					invokeRecordError(micRecordFailedCallback,
							"Cannot record: error reading record file!");
				} else {
					if (useDefineLoader) {
						String js = "var data = \"" + base64 + "\";"
								+ micRecordCallback + "(data);";
						// The data is served when the page's loadscript requests the URL, because
						// that URL contains this key; a later recording overwrites the entry.
						interceptResponses.put("http://audiodata.js", js);
						injectJavaScript("loadscript(\"" + "http://audiodata.js" + "\")");
					} else {
						injectJavaScript(micRecordCallback + "(\"" + base64
								+ "\")");
					}
				}
			}
			// Cleared only after a recording actually stopped, so the next start must supply the
			// callback again.
			micRecordCallback = null;
			recordPath = null;
		}
	}

	/**
	 * Reads the whole file into one buffer sized by file.length() with a single read call. NO_WRAP
	 * produces a single line, so the text can sit inside a JS string literal.
	 */
	public static String encodeBase64File(String path) throws IOException {
		File file = new File(path);
		FileInputStream inputFile = new FileInputStream(file);
		byte[] buffer = new byte[(int) file.length()];
		inputFile.read(buffer);
		AdNetUtils.close(inputFile);
		return Base64.encodeToString(buffer, Base64.NO_WRAP);
	}

	@AdBasicInterface
	@AdJavascriptInterface
	public void endMicrophone() {
		stopMicrophone(true, false);
	}

	@AdBasicInterface
	@AdJavascriptInterface
	public void endMic() {
		stopMicrophone(false, false);
	}

	@AdBasicInterface
	@AdJavascriptInterface
	public void endMic(boolean useDefineLoader) {
		stopMicrophone(false, useDefineLoader);
	}

	/**
	 * 检测应用是否已安装
	 */
	@AdBasicInterface
	@AdJavascriptInterface
	public void hasApp(String package_name, String callback) {
		boolean exist = Utils.isAppInstalled(Utils.CONTEXT, package_name);
		String result = exist ? "true" : "false";
		injectJavaScript(callback + "(" + result + ")");
	}

	/**
	 * 打开应用
	 */
	@AdBasicInterface
	@AdJavascriptInterface
	public void openApp(String package_name) {
		Utils.startApp(handler.getActivity(), package_name);
	}

	/**
	 * An empty injectedName throws inside the try block, so an empty string is returned and
	 * cached. The listener and fireEvent code reads EVENTS through the global name mraid rather
	 * than through the injected name.
	 */
	public String getInjectScript() {
		StringBuilder script = new StringBuilder();
		try {
			if (TextUtils.isEmpty(injectedName)) {
				throw new Exception("injected name can not be null");
			}
			script.append("(function(){");
			// inject
			script.append("var mraidstub = window.$NAME$ = {};$NAME$.extend = mraidstub;"
					.replace("$NAME$", injectedName));
			// 在mraidstub 中 保存mraid 常量
			script.append("$NAME$.EVENTS = {READY: 'ready', LOGIN_STATUS_CHANGE : 'loginStatusChange'};"
					.replace("$NAME$", injectedName));

			// Produces a chain such as "mraidstub.a = mraidstub.b = function(){};" so that every
			// mapped name exists as a function before the replace step wraps it; overloads repeat
			// the same name harmlessly.
			for (Map.Entry<String, Method> m : jsMap.entrySet()) {
				script.append("mraidstub.");
				script.append(m.getValue().getName());
				script.append(" = ");
			}
			script.append("function(){};");

			// MraidBridge util
			script.append("var MraidBridge=window.MraidBridge={queue:[],invokeJSCallback:function(){var d=Array.prototype.slice.call(arguments,0);var c=d.shift();var e=d.shift();this.queue[c].apply(this,d);if(!e){delete this.queue[c]}}};");
			// MraidBridge.invokeAndroid
			script.append("MraidBridge.invokeAndroid=function(){var f=Array.prototype.slice.call(arguments,0);var e=[];for(var h=1;h<f.length;h++){var c=f[h];var j=typeof c;if(j==\"object\"&&c instanceof Array){e[e.length]=\"array\";}else{e[e.length]=j;}if(j==\"function\"){var d=MraidBridge.queue.length;MraidBridge.queue[d]=c;f[h]=d}}");
			// invoke
			script.append("var methodname = f.shift();var exp = JSON.stringify(({method: methodname,types: e,args: f}));var g=JSON.parse(prompt(exp));if(g.code!=200){throw\"MraidBridge call error, code:\"+g.code+\", message:\"+g.result}return g.result};");

			// replace function
			script.append("Object.getOwnPropertyNames(mraidstub).forEach(function(d){var c=mraidstub[d];if(typeof c===\"function\"){mraidstub[d]=function(){return MraidBridge.invokeAndroid.apply(mraidstub,[d].concat(Array.prototype.slice.call(arguments,0)))}}});");

			// mraidstub extend method
			script.append("var readyListener; var loginListener; var appContext; mraidstub.getAppContext = function(){return appContext;};mraidstub.addEventListener = function(event, listener){if (event == mraid.EVENTS['READY']) {readyListener = listener;}if (event == mraid.extend.EVENTS['LOGIN_STATUS_CHANGE']) {loginListener = listener;}};");

			// mraidview
			script.append("window.mraidview = {};mraidview.fireEvent = function(event,args) {if (event == 'property' && args['setAppContext']!= undefined) {appContext = eval('(' + args['setAppContext'] + ')');}if (event == mraid.EVENTS['READY'] && readyListener != undefined) {readyListener.apply();}if (event == mraid.extend.EVENTS['LOGIN_STATUS_CHANGE'] && loginListener != undefined) {loginListener.apply();}};");

			script.append("mraidstub.mraidLoaded();})();");
		} catch (Exception e) {
			SLog.e(TAG, "init js error:" + e.getMessage());
		}
		return script.toString();
	}

	/**
	 * Must encode the same way invokeJavascriptInterface does from the JS types. For example,
	 * vibrate(long[], int) becomes vibrate_[LN_N and showLoginPanel(String, String) becomes
	 * showLoginPanel_S_S. int, long, float and double all map to _N.
	 */
	private String genJavaMethodSign(Method m) {
		String sign = m.getName();

		for (Class param : m.getParameterTypes()) {
			if (param == String.class) {
				sign += "_S";
			} else if (param == String[].class) {
				sign += "_[LS";
			} else if (param == long[].class) {
				sign += "_[LN";
			} else if (param == int.class || param == long.class
					|| param == float.class || param == double.class) {
				sign += "_N";
			} else if (param == boolean.class) {
				sign += "_B";

			} else if (param == JSONObject.class) {
				sign += "_O";
			} else if (param == JSCallbackFun.class) {
				sign += "_F";
			} else {
				sign += "_P";
			}
		}
		return sign;
	}

	/**
	 * 供JavascriptInterface调用
	 * 
	 * @param json
	 *            json参数:{"method":"methodname","types":["paramtype1","n_paramtypeN",
	 *            ...],"args":["arg1",argN]}*
	 * @return 调用结果: 结果格式:{"code":"<int> 200 success, else
	 *         failed","result":"<string>"}*
	 */
	public String invokeJavascriptInterface(String json) {
		if (TextUtils.isEmpty(json)) {
			return getReturn(json, 500, "call data empty");
		}
		Method m;
		try {
			JSONObject o = new JSONObject(json);
			String methodname = o.getString("method");
			JSONArray jsonTypes = o.getJSONArray("types");
			JSONArray jsonArgs = o.getJSONArray("args");
			Object[] args = new Object[jsonTypes.length()];
			// 数字参数的位置(从1开始), 按十进制逐位记录
			int pos = 0;
			for (int i = 0; i < args.length; i++) {
				String jsonType = jsonTypes.optString(i);
				if ("string".equals(jsonType)) {
					methodname += "_S";
					args[i] = jsonArgs.isNull(i) ? null : jsonArgs.getString(i);
				} else if ("number".equals(jsonType)) {
					methodname += "_N";
					pos = pos * 10 + i + 1;
				} else if ("boolean".equals(jsonType)) {
					methodname += "_B";
					args[i] = jsonArgs.getBoolean(i);
				} else if ("object".equals(jsonType)) {
					methodname += "_O";
					args[i] = jsonArgs.isNull(i) ? null : jsonArgs
							.getJSONObject(i);
				} else if ("array".equals(jsonType)) {
					if (jsonArgs.isNull(i)) {
						args[i] = null;
						continue;
					}

					// org.json returns a nested array as its JSON text, for example "[100,200]".
					String src = jsonArgs.getString(i);
					// ["a","b"] for strings, [1,2] for numbers
					String quote = src.startsWith("[\"") ? "\"" : "";
					// Example: "[100,200]" has no quote, so it is cut to "100,200", split on ",",
					// and every part parses as long, giving _[LN. For ["a","b"] the quote is ", so
					// it is cut to a","b and split on ",", which gives a and b; parsing fails, so
					// the result is _[LS. "[]" yields null with _[LS.
					if (src.length() > 2) {
						src = src.substring(1 + quote.length(), src.length() - 1 - quote.length());
						String[] tmp = src.split(quote + "," + quote);
						try {
							long[] temps = new long[tmp.length];
							for (int j = 0; j < tmp.length; j++) {
								temps[j] = Long.parseLong(tmp[j]);
							}
							methodname += "_[LN";
							args[i] = temps;
						} catch (Exception e) {
							methodname += "_[LS";
							args[i] = tmp;
						}
					} else {
						methodname += "_[LS";
						args[i] = null;
					}

				} else if ("function".equals(jsonType)) {
					methodname += "_F";
					args[i] = new JSCallbackFun(jsonArgs.getInt(i));
				} else {
					// Any other type, such as undefined, leaves that argument null.
					methodname += "_P";
					continue;
				}
			}

			m = jsMap.get(methodname);

			if (m == null) {
				// Retried with every _O changed to _S so that a page object can match a
				// String-parameter method.
				m = jsMap.get(methodname.replace("_O", "_S"));
			}

			if (m == null) {
				return getReturn(json, 500,
						"not found method(" + methodname + ") with valid parameters");
			} else {
				if (pos > 0) {
					Class<?>[] params = m.getParameterTypes();
					int t = pos;
					while (t > 0) {
						int currPos = t - ((t / 10) * 10);
						Class<?> curr = params[currPos - 1];
						if (curr == int.class) {
							args[currPos - 1] = jsonArgs.getInt(currPos - 1);
						} else if (curr == long.class) {
							args[currPos - 1] = Long.parseLong(jsonArgs
									.getString(currPos - 1));
						} else {
							args[currPos - 1] = jsonArgs
									.getDouble(currPos - 1);
						}
						t = t / 10;
					}
				}
				// A void method returns null, which getReturn sends as result null.
				return getReturn(json, 200, m.invoke(this, args));
			}
		} catch (Exception e) {
			// A failure inside the invoked method is wrapped by reflection, so the cause's message
			// is preferred; every failure yields code 500.
			return e.getCause() != null ? getReturn(json, 500,
					"method execute error:" + e.getCause().getMessage())
					: getReturn(json, 500,
							"method execute error:" + e.getMessage());
		}
	}

	// 构造返回结果
	private String getReturn(String json, int code, Object ret) {
		String msg = "undefined";
		if (ret == null) {
			msg = "null";
		} else if (ret instanceof String) {
			msg = "\"" + ((String) ret).replace("\"", "\\\"") + "\"";
		} else if (ret instanceof Integer || ret instanceof Long
				|| ret instanceof Boolean) {
			msg = String.valueOf(ret);
		} else if (ret instanceof Float || ret instanceof Double
				|| ret instanceof JSONObject) {
			msg = String.valueOf(ret);
		} else {
			SLog.e(TAG, "UnSupported return format");
		}
		String return_json = String.format(RETURN_RESULT_FORMAT, code, msg);
		SLog.d(TAG, injectedName + " call json: " + json + " result:"
				+ return_json);
		return return_json;
	}

	private static final String RETURN_RESULT_FORMAT = "{\"code\": %d, \"result\": %s}";

	/**
	 * There is no comma after the second %d because each argument string starts with one. Index 3
	 * with "x" gives MraidBridge.invokeJSCallback(3, 0 ,"x");
	 */
	private static final String CALLBACK_JS_FORMAT = "%s.invokeJSCallback(%d, %d %s);";

	/**
	 * Holds the index of a page function stored in MraidBridge.queue, created when a JS argument
	 * has type function.
	 */
	public class JSCallbackFun {

		public JSCallbackFun(int callbackIndex) {
			super();
			this.callbackIndex = callbackIndex;
		}

		private int callbackIndex;

		public int getCallbackIndex() {
			return callbackIndex;
		}

		/**
		 * Strings are wrapped in double quotes without escaping, and other values are written with
		 * String.valueOf. Like every injection, nothing runs before mraidReady.
		 */
		public void applyJSCallBackFunction(Object... arg) {
			if (webView != null) {
				StringBuilder sb = new StringBuilder();
				for (Object o : arg) {
					sb.append(",");
					boolean isString = o instanceof String;
					if (isString) {
						sb.append("\"");
					}
					sb.append(String.valueOf(o));
					if (isString) {
						sb.append("\"");
					}
				}
				String jsCallback = String.format(CALLBACK_JS_FORMAT,
						"MraidBridge", callbackIndex, 0, sb.toString());
				SLog.d("JsCallBack", jsCallback);
				injectJavaScript(jsCallback);
			} else {
				SLog.e(TAG, "no web view to invoke js callback!");
			}
		}
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface AdJavascriptInterface {
	}

	/**
	 * 支持基础API
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface AdBasicInterface {
	}

	/**
	 * 用于安全配置
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface AdSafeInterface {
	}

	/**
	 * 代理事件接口
	 */
	public interface Handler {
		boolean handleIntentUri(String url);

		void viewMore(String url);

		String getParams();

		void setObjectViewable(int viewableId, boolean viewable);

		String getUserKey();

		Activity getActivity();

		void callbackShareStatus(ShareAction status, ShareType type);

		void updateLoginCookie(String cookie);
	}

	@Override
	public boolean handleShareResponse(ShareAction status, ShareType type) {
		super.handleShareResponse(status, type);
		if (webView == null) {
			SLog.e(TAG, "no web view to invoke js callback!");
		}
		switch (status) {
		case shareLaunched:
		case shareClicked:
		case shareSuccess:
		case shareFailed:
		case shareCanceled:
			JSONObject statusObject = new JSONObject();
			try {
				statusObject.put("type", type.name());
				statusObject.put("response", status.name());
				if (shareCallback != null) {
					injectJavaScript(shareCallback + "('"
							+ statusObject.toString() + "')");
				} else if (shareCallbackFun != null) {
					shareCallbackFun.applyJSCallBackFunction(statusObject
							.toString());
				}
			} catch (JSONException e) {
				SLog.e(TAG, e);
			}

			break;

		default:
			break;
		}
		handler.callbackShareStatus(status, type);
		return true;
	}

	/**
	 * An empty input reloads the status from adServiceHandler. When isLogin is false the cookie is
	 * stored as an empty string, which clears it. uin comes from the info field, itself a JSON
	 * string. A missing isLogin throws JSONException, and then nothing is updated.
	 */
	private void updateAccountInfo(String loginResult) {
		
		
		//cookie统一存取
		if(TextUtils.isEmpty(loginResult)&&adServiceHandler != null)
		{
			loginResult = adServiceHandler.getLoginStatus();
		}
		
		if (!TextUtils.isEmpty(loginResult)) {
			try {
				JSONObject o = new JSONObject(loginResult);
				String cookie = "";
				if (o.getBoolean("isLogin") && o.getString("cookie") != null) {

					cookie = o.getString("cookie");
				}
				
				{
					ServiceConfig.getInstance().setCookie(cookie);
					AdRequest.handleLoginCookie(cookie);
					String uin = "";
					if(   o.has("info") )  
					{
						String info = o.getString("info");
						if (info != null && !TextUtils.isEmpty(info)) {
							JSONObject infoObject = new JSONObject(info);
							uin = infoObject.optString("uin", "");
						}
					}
					ServiceConfig.getInstance().setUin(uin);
				}
				// if safe page
				if (isSafe) {
					handler.updateLoginCookie(cookie);
				}
			} catch (JSONException e) {
				SLog.e(TAG, e.getMessage());
			}
		}
	}

	protected void fireScanFinished(String result) {
		if (!TextUtils.isEmpty(scanCallback)) {
			// An empty result sends 'success', which handleScanFinish uses after acting on the
			// scan itself.
			if (TextUtils.isEmpty(result)) {
				injectJavaScript(scanCallback + "('success')");
			} else {
				// 转义扫码内容, 避免拼接进js字符串时被注入
				String escaped = result.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
						.replace("\r", "\\r");
				injectJavaScript(scanCallback + "('" + escaped + "')");
			}
		}
	}

	protected void fireScanFailed(String reason) {
		if (!TextUtils.isEmpty(scanCallback)) {
			injectJavaScript(scanCallback + "('scan failed:" + reason + "')");
		}
	}

	protected void fireScanCancel() {
		if (!TextUtils.isEmpty(scanCallback)) {
			injectJavaScript(scanCallback + "('scan cancel')");
		}
	}

	/**
	 * loginType is used as an index into LoginType.values(), so it must be a valid ordinal; the
	 * callback receives 'success' before the status-change event.
	 */
	protected void fireLoginSuccess(int loginType, String info) {
		if (isSafe) {
			if (loginCallback != null) {
				injectJavaScript(loginCallback + "('success')");
			}

			JSONObject loginStatus = new JSONObject();
			try {
				loginStatus.put("status", "success");
				loginStatus.put("isLogin", true);
				loginStatus
						.put("accountFrom", LoginType.values()[loginType]
								.name());
				loginStatus.put("info", info);

			} catch (JSONException e) {
				SLog.e(TAG, e.getMessage());
			}
			fireLoginStatusChanged(loginStatus.toString());
		}
	}

	protected void fireLoginFailed(String reason) {
		if (isSafe) {
			if (loginCallback != null) {
				injectJavaScript(loginCallback + "('failed')");
			}
			JSONObject loginStatus = new JSONObject();
			try {
				loginStatus.put("status", "failed");
				loginStatus.put("errorMessage", reason);
				loginStatus.put("isLogin", false);
			} catch (JSONException e) {
				SLog.e(TAG, e.getMessage());
			}
			fireLoginStatusChanged(loginStatus.toString());
		}
	}

	@Override
	protected void handleLoginFinish(boolean isDirectInvoke, int loginType,
			int errorCode, String errorMessage, String info) {
		// Only logins this bridge started are handled. updateAccountInfo("") reloads the status
		// from the service so the cookie is synced before the page is told.
		if (isDirectInvoke) {
			updateAccountInfo("");
			if (errorCode == 0) {
				fireLoginSuccess(loginType, info);
			} else {
				fireLoginFailed(errorMessage);
			}
		}
	}

	@Override
	protected void handleLoginCancel(boolean isDirectInvoke, int loginType) {
		if (isDirectInvoke) {
			updateAccountInfo("");
			fireLoginFailed("user cancel");
		}
	}

	@Override
	protected void handleLogoutFinish(boolean isDirectInvoke, int loginType,
			int errorCode) {
		if (isDirectInvoke) {
			updateAccountInfo("");
			fireLoginFailed("user logout");
		}
	}

	@Override
	protected void handleRefreshTokenFinish(boolean isDirectInvoke,
			int loginType, int errorCode) {
	}

	@Override
	protected void handleGetUserVIPInfoFinish(int errorCode) {
	}

	@Override
	protected void handleGetTickTotalFinish(int errorCode) {

	}

	/**
	 * 录音器
	 */
	private AudioRecorder adAudioRecorder;
	private Timer recordTimer;
	private String recordPath;

	@Override
	protected void handleScanFinish(String format, String value) {
		if (defaultScanAction) {
			if (value.startsWith("http://")) {
				handler.viewMore(value);
			} else {
				handler.handleIntentUri(value);
			}
			fireScanFinished("");
		} else {
			fireScanFinished(value);
		}
	}

	@Override
	protected void handleScanFailed(int errorCode, String errorMessage) {
		fireScanFailed(errorMessage);
	}

	@Override
	protected void handleScanCancel(int errorCode) {
		fireScanCancel();
	}
}
