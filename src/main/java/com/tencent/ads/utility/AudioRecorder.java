/*
 * Records the microphone into an AAC ADTS file. Given a listener, it polls the peak amplitude
 * every 100 ms on a Timer thread and reports it. The poll and stop share the recorder under the
 * object's lock, so a poll never runs while stop releases it.
 */
package com.tencent.ads.utility;

import android.media.MediaRecorder;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/** Records the microphone to an AAC (ADTS) file, telling the loudness every 100 ms. */
public class AudioRecorder {
	private static final long AMPLITUDE_PERIOD_MS = 100;
	private final String path;
	private MediaRecorder recorder;
	private Timer amplitudeTimer;

	public AudioRecorder(String path) {
		this.path = path;
	}

	public synchronized void start(final IAudioAmplitudeListener listener) throws IOException {
		recorder = new MediaRecorder();
		// MediaRecorder needs the source before the format, the format before the encoder and
		// file, and all of them before prepare and start.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setOutputFile(path);
		recorder.prepare();
		recorder.start();
		if (listener != null) {
			amplitudeTimer = new Timer();
			amplitudeTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					int amplitude = amplitude();
					// A released recorder or a failed read gives -1, which is not reported.
					if (amplitude >= 0) {
						listener.onReceiveSoundAmplitude(amplitude);
					}
				}
			}, AMPLITUDE_PERIOD_MS, AMPLITUDE_PERIOD_MS);
		}
	}

	private synchronized int amplitude() {
		try {
			return recorder == null ? -1 : recorder.getMaxAmplitude();
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** Ends the recording; safe after a failed start and when called again. */
	public synchronized void stop() {
		// A poll that still runs after the cancel finds a null recorder and gives -1.
		if (amplitudeTimer != null) {
			amplitudeTimer.cancel();
			amplitudeTimer = null;
		}
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// it never started, or recorded nothing
			}
			recorder.release();
			recorder = null;
		}
	}
}
