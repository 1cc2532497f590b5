/*
 * Builds HostActivity under Robolectric, waits for its ads and patch info, then prints the SDK's
 * state and every request the server recorded.
 */
package hostapp;

import static org.robolectric.Shadows.shadowOf;

import adserver.StandInAdServer;

import android.os.Looper;

import com.tencent.tads.main.AdPatchManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs HostActivity under Robolectric against the stand-in ad server and prints what came back. */
@RunWith(RobolectricTestRunner.class)
public class RunHostExample {

	@Test
	public void run() throws Exception {
		StandInAdServer server = new StandInAdServer();
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		// At most 100 rounds of 100 ms, about 10 s: the loop stops early only once both ads have
		// answered and the patch id is non-empty.
		for (int i = 0; i < 100 && !(activity.splashAnswered && activity.bannerAnswered
				&& !AdPatchManager.getInstance(activity).getPatchId().isEmpty()); i++) {
			Thread.sleep(100);
			// Robolectric's main looper runs posted work only when idled, so callbacks posted to
			// the main thread arrive only here.
			shadowOf(Looper.getMainLooper()).idle();
		}
		activity.printState();
		for (StandInAdServer.Request request : server.requests) {
			System.out.println("stand-in got " + request.method + " " + request.uri);
		}
		server.stop();
	}
}
