package k2;

import com.google.android.gms.wearable.DataLayer;

import j2.g_2;

/** Stand-in for Play Services' CapabilityClient, as the phone code names it. */
public class b_2 {

	/** the nodes with the capability */
	public g_2<c_2> r(String capability, int filter) {
		return new g_2<>(new c_2(DataLayer.reachable(DataLayer.PHONE)));
	}
}
