/*
 * Keeps strings in a private shared-preferences file, each value AES-CBC encrypted under a key
 * hashed from the secret, with a fresh random IV per write. Reads and writes both pass names
 * through toKey, so a file must be opened with the same secret and encryptKeys setting each time.
 * Crypto or decoding failures surface as the unchecked SecurePreferencesException.
 */
package roza.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared preferences whose values (and keys, if asked) are stored encrypted with a key made from a secret.
 */
public class SecurePreferences {

	public static class SecurePreferencesException extends RuntimeException {
		public SecurePreferencesException(Throwable cause) {
			super(cause);
		}
	}

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private final SharedPreferences preferences;
	private final SecretKeySpec key;
	private final boolean encryptKeys;
	private final SecureRandom random = new SecureRandom();

	public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
		this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		// SHA-256 gives 32 bytes, so the key is AES-256 for a secret of any length.
		this.key = new SecretKeySpec(sha256(secureKey), "AES");
		this.encryptKeys = encryptKeys;
	}

	public void put(String key, String value) {
		preferences.edit().putString(toKey(key), encrypt(value)).apply();
	}

	public void removeValue(String key) {
		preferences.edit().remove(toKey(key)).apply();
	}

	/**
	 * @return the value, or null when there is none
	 * @throws SecurePreferencesException when the stored value cannot be read
	 */
	public String getString(String key) throws SecurePreferencesException {
		String stored = preferences.getString(toKey(key), null);
		return stored == null ? null : decrypt(stored);
	}

	private String toKey(String key) {
		// With encryptKeys, the name is replaced by the Base64 of its hash, which is fixed in
		// length and not reversible.
		return encryptKeys ? Base64.encodeToString(sha256(key), Base64.NO_WRAP) : key;
	}

	private String encrypt(String value) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh IV per write makes equal values store differently; it is kept in front so
			// decrypt can read it back.
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			// A 5-byte value pads to one 16-byte block, so 16 IV bytes plus 16 give 32 bytes
			// before Base64.
			byte[] all = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, all, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(all, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new SecurePreferencesException(e);
		}
	}

	private String decrypt(String stored) {
		try {
			byte[] all = Base64.decode(stored, Base64.NO_WRAP);
			// Anything up to the IV's 16 bytes holds no ciphertext and is rejected before the
			// cipher runs.
			if (all.length <= IV_LENGTH) {
				throw new GeneralSecurityException("value too short");
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(all, 0, IV_LENGTH));
			return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new SecurePreferencesException(e);
		}
	}

	private static byte[] sha256(String text) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new SecurePreferencesException(e);
		}
	}
}
