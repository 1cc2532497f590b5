package hostapp;

import adserver.StandInAdServer;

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
		for (int i = 0; i < 100 && AdPatchManager.getInstance(activity).getPatchId().isEmpty(); i++) {
			Thread.sleep(100);
		}
		activity.printState();
		for (StandInAdServer.Request request : server.requests) {
			System.out.println("stand-in got " + request.method + " " + request.uri);
		}
		server.stop();
	}
}
