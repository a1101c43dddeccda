package app.obvera.util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	@Before
	public void forgetThePhone() {
		// The names and subscription state are kept in static fields and would carry over from
		// another test or phone.
		ReflectionHelpers.setStaticField(DeviceInfo.class, "cachedDisplayName", null);
		ReflectionHelpers.setStaticField(DeviceInfo.class, "cachedFallbackName", null);
		ReflectionHelpers.setStaticField(DeviceInfo.class, "subscriptionState", 0);
	}

	private static void phone(String brand, String model) {
		ShadowBuild.setBrand(brand);
		ShadowBuild.setModel(model);
	}

	@Test
	public void samsungNamesComeFromTheModelCode() {
		phone("samsung", "SM-G998U1");
		assertEquals("S21 Ultra 5G (US Unlocked) (SM-G998U1)", DeviceInfo.getPhoneName(true));
		assertEquals("S21 Ultra 5G", DeviceInfo.getPhoneName(false));
		assertTrue(DeviceInfo.isSubscriptionDevice());
		// Cleared again mid-test, since the names are cached after the first read.
		forgetThePhone();
		phone("samsung", "SM-G985F");
		// The encoded name is URL-encoded, so a "+" comes out as %2B.
		assertEquals("S20%2B", DeviceInfo.getEncodedPhoneName(false));
	}

	@Test
	public void otherBrandsAndShortModels() {
		phone("google", "Pixel 7");
		assertEquals("Google Pixel 7", DeviceInfo.getPhoneName(true));
		assertFalse(DeviceInfo.isSubscriptionDevice());
		forgetThePhone();
		phone("samsung", "SM-X");
		assertEquals("a model code too short falls back to brand and model", "samsung \u2022 SM-X", DeviceInfo.getPhoneName(true));
	}

	@Test
	public void watchNames() {
		assertEquals("Watch3 45mm LTE", DeviceInfo.getWearableName("SM-R845F", true));
		// False drops the size and network, keeping the model's short name.
		assertEquals("Watch3", DeviceInfo.getWearableName("SM-R845F", false));
		assertEquals("Gear S2 Classic", DeviceInfo.getWearableName("SM-R732", true));
		// A code with no known name comes back as it is.
		assertEquals("SM-R1", DeviceInfo.getWearableName("SM-R1", true));
		assertEquals("HD 1280x720", DeviceInfo.getVideoModeName(5));
	}
}
