package com.tencent.ads.view.wsj;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/** A corner ad's view: it plays its creative from a position, and tells its listener when it ends. */
abstract class SuperCornerView extends FrameLayout {
	PlayInfo playInfo;
	/**
	 * Set before play(). The video view seeks to it, while the image view ignores it.
	 */
	int playPosition;
	/**
	 * Must be set before a video view plays; its player callbacks call it without a null check.
	 */
	SuperCornerAdListener adListener;

	SuperCornerView(Context context) {
		super(context);
	}

	/**
	 * The view added to and removed from the AdView.
	 */
	View getView() {
		return this;
	}

	void setPlayInfo(PlayInfo playInfo) {
		this.playInfo = playInfo;
	}

	/** Where in the creative to start, in ms. */
	void setPlayPosition(int position) {
		this.playPosition = position;
	}

	void setAdListener(SuperCornerAdListener adListener) {
		this.adListener = adListener;
	}

	/** Starts the creative; it throws when the creative can't be shown. */
	abstract void play();

	abstract void stop();

	abstract void pause();

	abstract void resume();
}
