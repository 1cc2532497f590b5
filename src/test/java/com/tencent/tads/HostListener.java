/*
 * Records a host's side of a splash or standby ad request for tests. Each callback appends a short
 * word to heard, a received view is kept and added full-size to the host activity, and the loid
 * given at construction is returned when asked. The splash logo is a new 10 by 10 bitmap and the
 * home screen is always reported ready.
 */
package com.tencent.tads;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.tencent.tads.main.IAdUtil;
import com.tencent.tads.main.ITadView;

import java.util.ArrayList;
import java.util.List;

/** A host's side of a splash or standby request: it adds the view it gets to its activity and notes what it hears. */
public class HostListener implements IAdUtil.ITadRequestListener {
	public final List<String> heard = new ArrayList<String>();
	public ITadView received;
	private final Activity host;
	private final int loid;

	public HostListener(Activity host, int loid) {
		this.host = host;
		this.loid = loid;
	}

	@Override
	public int retrieveLoid() {
		return loid;
	}

	@Override
	public void onTadReceived(ITadView view) {
		received = view;
		// A null view is heard as "none" and nothing is added to the activity.
		heard.add(view == null ? "none" : "view");
		if (view != null) {
			host.addContentView(view.getView(), new ViewGroup.LayoutParams(-1, -1));
		}
	}

	@Override
	public Bitmap retrieveSplashLogo() {
		return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
	}

	@Override
	public boolean isHomeReady() {
		return true;
	}

	@Override
	public void onTadEnd(boolean success) {
		// Heard as "end true" or "end false".
		heard.add("end " + success);
	}

	@Override
	public void onTadJump() {
		heard.add("jump");
	}
}
