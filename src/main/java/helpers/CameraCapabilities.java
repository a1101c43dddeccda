package helpers;

/**
 * Helpers for the int arrays of the camera characteristics.
 */
public class CameraCapabilities {

	public static boolean contains(int[] values, int value) {
		if (values != null) {
			for (int v : values) {
				if (v == value) {
					return true;
				}
			}
		}
		return false;
	}

	public static Integer[] boxed(int[] values) {
		Integer[] boxed = new Integer[values.length];
		for (int i = 0; i < values.length; i++) {
			boxed[i] = values[i];
		}
		return boxed;
	}
}
