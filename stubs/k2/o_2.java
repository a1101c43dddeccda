package k2;

import com.google.android.gms.wearable.DataLayer;

/** Stand-in for Play Services' Node, as the phone code names it. */
public class o_2 {
	private final String id;

	o_2(String id) {
		this.id = id;
	}

	/** the node id */
	public String f() {
		return id;
	}

	/** the display name */
	public String H() {
		return DataLayer.displayName(id);
	}

	/** whether it is nearby */
	public boolean A() {
		return true;
	}
}
