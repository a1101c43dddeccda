/*
 * Joins two byte arrays into a new one: the first's bytes, then the second's.
 */
package bytes;

import java.util.Arrays;

/**
 * Helpers for byte arrays.
 */
public class ByteArrays {

	public static byte[] concat(byte[] first, byte[] second) {
		byte[] all = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}
}
