/*
 * Records the microphone on its own thread and hands each full chunk to the listener as bytes. The
 * listener callbacks run on that thread. Without RECORD_AUDIO, the constructor reports onStopped
 * at once and starts nothing. The volatile running flag, set by stop from another thread, ends the
 * loop. A runtime failure is logged and reported once through onStopped, and the recorder is
 * released either way.
 */
package roza.obvera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioRecord;

import app.obvera.util.BillingDiagnostics;

/**
 * Streams the microphone: hands on chunks of 0.8 s of 16-bit little-endian mono PCM.
 */
public class SoundPlayer {

	public interface SoundPlayerListener {
		/** the microphone could not be read */
		void onStopped();

		void onAudio(byte[] buffer);

		void onStarted();
	}

	private static final int CHUNK = NoiseDetector.SAMPLE_RATE * 8 / 10;

	private final SoundPlayerListener listener;
	private volatile boolean running = true;

	public SoundPlayer(Context context, SoundPlayerListener listener) {
		this.listener = listener;
		if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			running = false;
			listener.onStopped();
			return;
		}
		new Thread(this::stream, "SoundPlayer").start();
	}

	public void stop() {
		running = false;
	}

	private void stream() {
		AudioRecord recorder = null;
		try {
			recorder = NoiseDetector.startMicrophone(CHUNK * 2);
			listener.onStarted();
			short[] samples = new short[CHUNK];
			while (running) {
				int read = 0;
				while (running && read < CHUNK) {
					// A read can return fewer samples than asked, so the loop keeps filling the
					// chunk from offset read.
					int n = recorder.read(samples, read, CHUNK - read);
					if (n < 0) {
						throw new IllegalStateException("read " + n);
					}
					read += n;
				}
				if (!running) {
					break;
				}
				byte[] pcm = new byte[CHUNK * 2];
				for (int i = 0; i < CHUNK; i++) {
					// Low byte first: sample 0x1234 becomes bytes 0x34, 0x12.
					pcm[2 * i] = (byte) samples[i];
					pcm[2 * i + 1] = (byte) (samples[i] >> 8);
				}
				listener.onAudio(pcm);
			}
		} catch (RuntimeException e) {
			BillingDiagnostics.logException("SoundPlayer", e);
			if (running) {
				running = false;
				listener.onStopped();
			}
		} finally {
			if (recorder != null) {
				recorder.release();
			}
		}
	}
}
