package com.tencent.tads.main;

import android.view.KeyEvent;
import android.view.View;

/** An ad view that the host shows (splash, standby); the host forwards its keys to it. */
public interface ITadView {
	boolean onKeyEvent(KeyEvent event);

	void requestDismiss();

	View getView();
}
