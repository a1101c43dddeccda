package k2;

import android.content.Context;

/** Stand-in for Play Services' Wearable, as the phone code names it. */
public class p_2 {

	/** the message client */
	public static m_2 b(Context context) {
		return new m_2();
	}

	/** the capability client */
	public static b_2 a(Context context) {
		return new b_2();
	}
}
