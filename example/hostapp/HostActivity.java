/*
 * Starts the ad SDK with channel id CHID when created, refreshes its config, then asks for a
 * banner ad and a splash ad with this Activity as the splash listener. Each answer prints what
 * came and sets its volatile flag, so a test polling from another thread can tell when both have
 * arrived. A splash view, when one comes, is laid over the whole window. printState reads the
 * config, strategy and patch singletons once that work has ended.
 */
package hostapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;

import com.tencent.ads.strategy.AdStrategyManager;
import com.tencent.tads.main.AdManager;
import com.tencent.tads.main.AdPatchManager;
import com.tencent.tads.main.IAdUtil;
import com.tencent.tads.main.ITadOrder;
import com.tencent.tads.main.ITadView;
import com.tencent.tads.service.AdConfig;

/**
 * A host app's Activity: it starts the ad SDK with its chid, asks for its config, a banner ad and a
 * splash ad, and shows the splash when one comes.
 */
public class HostActivity extends Activity implements IAdUtil.ITadRequestListener {
	static final String CHID = "100";
	/**
	 * Set by the ad callbacks and read by the test's polling loop, so both flags are volatile so
	 * that loop sees the writes.
	 */
	volatile boolean splashAnswered;
	volatile boolean bannerAnswered;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean started = AdManager.getInstance().start(this, CHID);
		System.out.println("start(" + CHID + "): " + started);
		AdConfig.getInstance().refresh(false);
		IAdUtil util = AdManager.getAdUtil();
		// A null loader and a null order both print "none"; an empty order is told apart from a
		// real one, but both print its id.
		util.requestBannerAd("news", loader -> {
			ITadOrder ad = loader == null ? null : loader.getAdOrder();
			System.out.println("banner: " + (ad == null ? "none" : (ad.isEmpty() ? "empty item " : "order ") + ad.getId()));
			bannerAnswered = true;
		});
		// This Activity is passed twice, as the context and as the listener that gets the splash
		// callbacks below.
		util.requestTad(this, this);
	}

	/** What the SDK holds once its config refresh has ended. */
	void printState() {
		AdConfig config = AdConfig.getInstance();
		System.out.println("config version " + config.getVersion() + ", splashWait " + config.getSplashWait()
				+ ", splash enabled " + config.isSplashEnabled() + ", lview " + config.getLviewUrl());
		AdStrategyManager strategy = AdStrategyManager.getInstance();
		System.out.println("switch for adtype 1: " + strategy.evaluateSwitch(1, true) + ", for adtype 3: "
				+ strategy.evaluateSwitch(3, true));
		AdPatchManager patches = AdPatchManager.getInstance(this);
		System.out.println("patch id " + patches.getPatchId() + ", md5 " + patches.getMd5());
	}

	@Override
	public int retrieveLoid() {
		return 0;
	}

	@Override
	public void onTadReceived(ITadView view) {
		System.out.println("splash: " + (view == null ? "none" : "shown"));
		if (view != null) {
			// Width and height of -1 are MATCH_PARENT, so the splash covers the whole content
			// area.
			addContentView(view.getView(), new ViewGroup.LayoutParams(-1, -1));
		}
		// The flag is set even when no view came, so a waiting loop ends on either outcome.
		splashAnswered = true;
	}

	@Override
	public Bitmap retrieveSplashLogo() {
		return null;
	}

	@Override
	public boolean isHomeReady() {
		return true;
	}

	@Override
	public void onTadEnd(boolean success) {
		System.out.println("splash ended: " + success);
	}

	@Override
	public void onTadJump() {
		System.out.println("splash clicked");
	}
}
