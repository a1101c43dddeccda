package roza.obvera;

import android.util.Size;

/**
 * The phone's camera as the watch drives it: the watch's commands and audio go in here.
 */
public interface CameraHost {
	void processData(byte[] buffer);

	void processAudio(byte[] buffer);

	void dispose();

	/** the watch's screen that the preview is made for */
	class CameraViewport {
		private final int width;
		private final int height;
		private final boolean round;

		public CameraViewport(int width, int height, boolean round) {
			this.width = width;
			this.height = height;
			this.round = round;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public boolean isRound() {
			return round;
		}

		/** the size of the preview frames */
		public Size getOutputTarget() {
			return new Size(width, height);
		}
	}
}
