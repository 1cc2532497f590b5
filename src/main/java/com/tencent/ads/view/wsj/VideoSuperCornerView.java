/*
 * Plays a corner ad's video: the constructor takes a VideoView from the host's factory, or builds
 * one when the factory is null, fills the view with it, and routes both completion and playback
 * errors to the listener's onAdEnd. play loads the material's file, seeks to the play position and
 * starts it.
 */
package com.tencent.ads.view.wsj;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.tencent.ads.view.AdView;
import com.tencent.ads.view.AdVideoPlayerFactory;

/** A corner ad's video on TV, from its material's file, in the host's player (or a VideoView). */
class VideoSuperCornerView extends SuperCornerView {
	private final VideoView video;

	VideoSuperCornerView(Context context, AdView parent, AdVideoPlayerFactory factory) {
		super(context);
		video = factory == null ? new VideoView(context) : factory.createVideoView(context);
		addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		MediaPlayer.OnCompletionListener end = new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				adListener.onAdEnd();
			}
		};
		video.setOnCompletionListener(end);
		video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				adListener.onAdEnd();
				// Returning true marks the error handled, so the VideoView does not also call the
				// completion listener, and onAdEnd runs once per error.
				return true;
			}
		});
	}

	@Override
	void play() {
		video.setVideoPath(playInfo.getCreativeItem().getMaterialItem().getFile().getPath());
		video.seekTo(playPosition);
		video.start();
	}

	@Override
	void stop() {
		video.stopPlayback();
	}

	@Override
	void pause() {
		video.pause();
	}

	@Override
	void resume() {
		video.start();
	}
}
