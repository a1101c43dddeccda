package roza.obvera;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import app.obvera.util.BillingDiagnostics;

/**
 * Listens to the microphone and tells the sound level whenever it passes the threshold of the sensitivity.
 */
public class NoiseDetector {

	public interface NoiseDetectorListener {
		/** the level, 1..127, of a sound past the threshold */
		void onNoise(byte level);

		/** the microphone could not be read */
		void onStopped();

		void onStarted();
	}

	static final int SAMPLE_RATE = 8000;
	/** the share of the full scale that a sound must pass, by sensitivity 0 (low) to 2 (high) */
	private static final float[] THRESHOLDS = {0.3f, 0.15f, 0.05f};

	private final NoiseDetectorListener listener;
	/**
	 * Volatile: set from the caller's thread, read by the listening thread.
	 */
	private volatile float threshold;
	private volatile boolean running = true;

	public NoiseDetector(int sensitivity, NoiseDetectorListener listener) {
		this.listener = listener;
		setSensitivity(sensitivity);
		// The listener's calls all come on this thread, not the caller's.
		new Thread(this::listen, "NoiseDetector").start();
	}

	public void setSensitivity(int sensitivity) {
		// Clamped to the table: -1 gives 0.3, 5 gives 0.05.
		threshold = THRESHOLDS[Math.max(0, Math.min(sensitivity, THRESHOLDS.length - 1))];
	}

	public void stop() {
		running = false;
	}

	/** starts recording the microphone: 16-bit mono PCM at 8 kHz, with a buffer of at least so many bytes */
	static AudioRecord startMicrophone(int bufferBytes) {
		// listen asks 8000 bytes, half a second of 16-bit samples at 8 kHz; the platform minimum
		// wins if larger.
		AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferBytes, AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
		try {
			recorder.startRecording();
		} catch (IllegalStateException e) {
			// Released before rethrowing, so a failed start does not hold the microphone.
			recorder.release();
			throw e;
		}
		// A start that returns without recording is treated as a failure too.
		if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			recorder.release();
			throw new IllegalStateException("not recording");
		}
		return recorder;
	}

	private void listen() {
		AudioRecord recorder = null;
		try {
			recorder = startMicrophone(SAMPLE_RATE);
			listener.onStarted();
			// 4000 samples: half a second.
			short[] samples = new short[SAMPLE_RATE / 2];
			while (running) {
				int read = recorder.read(samples, 0, samples.length);
				// A negative count is an error code; thrown so the catch reports it.
				if (read < 0) {
					throw new IllegalStateException("read " + read);
				}
				double sum = 0;
				for (int i = 0; i < read; i++) {
					sum += (double) samples[i] * samples[i];
				}
				// The RMS as a share of full scale: samples all at ±16384 give 0.5.
				float rms = read == 0 ? 0 : (float) (Math.sqrt(sum / read) / 32768);
				// Checked again so no noise is reported after stop() during a read.
				if (running && rms > threshold) {
					// An RMS of 0.2 gives 25; the floor of 1 keeps a sound past the threshold from
					// reporting 0.
					listener.onNoise((byte) Math.max(1, Math.min(127, Math.round(rms * 127))));
				}
			}
		} catch (RuntimeException e) {
			BillingDiagnostics.logException("NoiseDetector", e);
			// onStopped only for a failure: after stop() nothing is reported.
			if (running) {
				running = false;
				listener.onStopped();
			}
		} finally {
			if (recorder != null) {
				// Released on every exit, normal or failed.
				recorder.release();
			}
		}
	}
}
