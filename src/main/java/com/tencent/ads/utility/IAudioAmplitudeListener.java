package com.tencent.ads.utility;

/** Hears the loudness of a recording as it goes. */
public interface IAudioAmplitudeListener {
	/**
	 * Called on a timer thread, not the main one; the amplitude is never negative.
	 */
	void onReceiveSoundAmplitude(int amplitude);
}
