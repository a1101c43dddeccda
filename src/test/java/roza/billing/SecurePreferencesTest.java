package roza.billing;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class SecurePreferencesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void keepsValuesEncryptedAndGivesThemBack() {
		SecurePreferences prefs = new SecurePreferences(context, "secure", "secret", true);
		prefs.put("isPremium", "true");
		assertEquals("true", prefs.getString("isPremium"));
		// A new instance with the same file and secret reads the same value.
		assertEquals("true", new SecurePreferences(context, "secure", "secret", true).getString("isPremium"));
		SharedPreferences raw = context.getSharedPreferences("secure", Context.MODE_PRIVATE);
		// One stored entry, its key and value both hidden.
		assertEquals(1, raw.getAll().size());
		for (java.util.Map.Entry<String, ?> entry : raw.getAll().entrySet()) {
			assertFalse(entry.getKey().contains("isPremium"));
			assertFalse(String.valueOf(entry.getValue()).contains("true"));
		}
		prefs.removeValue("isPremium");
		assertNull(prefs.getString("isPremium"));
	}

	@Test
	public void valueMadeWithAnotherSecretCannotBeRead() {
		new SecurePreferences(context, "secure", "secret", false).put("trial_time", "12345");
		SecurePreferences other = new SecurePreferences(context, "secure", "other", false);
		// A wrong secret throws rather than returning null.
		assertThrows(SecurePreferences.SecurePreferencesException.class, () -> other.getString("trial_time"));
		// commit writes at once, so the next read sees it; text that is not Base64 throws the same
		// exception.
		context.getSharedPreferences("secure", Context.MODE_PRIVATE).edit().putString("trial_time", "not base64!").commit();
		assertThrows(SecurePreferences.SecurePreferencesException.class, () -> other.getString("trial_time"));
	}
}
