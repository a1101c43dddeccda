package roza.obvera;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * The motion detector: its result is the share of the frame whose pixels changed by more than the level
 * since the last frame, when that share passes the threshold; 0 otherwise.
 */
public class DenoiseScript {
	private Allocation result;
	private float level;
	private float threshold;
	private byte[] frame;
	private byte[] last;

	public DenoiseScript(RenderScript renderScript) {
	}

	public void bindResult(Allocation result) {
		this.result = result;
	}

	public void configure(Allocation frame, float level, float threshold) {
		this.frame = new byte[frame.getBytesSize()];
		this.last = null;
		this.level = level;
		this.threshold = threshold;
	}

	public void process(Allocation allocation) {
		if (frame == null) {
			return;
		}
		allocation.copyTo(frame);
		float share = 0;
		if (last != null) {
			int changed = 0;
			int pixels = frame.length / 4;
			for (int i = 0; i < frame.length; i += 4) {
				if (Math.abs(luma(frame, i) - luma(last, i)) > level * 255) {
					changed++;
				}
			}
			share = (float) changed / pixels;
			if (share <= threshold) {
				share = 0;
			}
		}
		byte[] swap = last == null ? new byte[frame.length] : last;
		last = frame;
		frame = swap;
		result.copyFrom(new float[]{share});
	}

	private static float luma(byte[] rgba, int i) {
		return 0.299f * (rgba[i] & 0xFF) + 0.587f * (rgba[i + 1] & 0xFF) + 0.114f * (rgba[i + 2] & 0xFF);
	}

	public Allocation getResult() {
		return result;
	}

	public void destroy() {
		frame = null;
		last = null;
	}
}
