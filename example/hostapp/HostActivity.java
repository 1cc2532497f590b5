package hostapp;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.ads.strategy.AdStrategyManager;
import com.tencent.tads.main.AdManager;
import com.tencent.tads.main.AdPatchManager;
import com.tencent.tads.service.AdConfig;

/** A host app's Activity: it starts the ad SDK with its chid and asks for the SDK's config. */
public class HostActivity extends Activity {
	static final String CHID = "100";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean started = AdManager.getInstance().start(this, CHID);
		System.out.println("start(" + CHID + "): " + started);
		AdConfig.getInstance().refresh(false);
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
}
