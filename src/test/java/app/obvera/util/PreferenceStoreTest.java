package app.obvera.util;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import roza.obvera.Statics;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private PreferenceStore store;

	@Before
	public void setUp() {
		// Reset first, so getInstance does not return a store left by another test.
		Statics.reset();
		store = PreferenceStore.getInstance(context);
	}

	@Test
	public void watchNameIsTrimmed() {
		store.setWatchData("Galaxy Watch4 (A1B2)", true);
		// The brand and the bracketed id are dropped.
		assertEquals("Watch4", store.getString("productId"));
		store.setWatchData("Pixel Watch 1A2B", false);
		// A trailing id is dropped after the name.
		assertEquals("Pixel Watch", store.getString("productId"));
		store.setWatchData("Watch5", false);
		assertEquals("Watch5", store.getString("productId"));
	}

	@Test
	public void connectionEventIsLoggedOnce() {
		store.putString("productId", "SM-R855F");
		// Called twice, logged once.
		store.logConnectionEvent();
		store.logConnectionEvent();
		long events = ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("con_accepted")).count();
		assertEquals(1, events);
		String event = ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("con_accepted")).findFirst().get().msg;
		// The stored model code is logged as the watch's name.
		assertEquals(true, event.contains("watch_name=Watch3 41mm LTE"));
		// Free, since a fresh store holds no purchase.
		assertEquals(true, event.contains("user_type=free"));
		assertEquals(true, event.contains("android=Android "));
	}
}
