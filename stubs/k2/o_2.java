package k2;

import com.google.android.gms.wearable.Node;

/** Stand-in for Play Services' Node, as the phone code names it. */
public class o_2 extends Node {

	o_2(String id) {
		super(id);
	}

	/** the display name */
	public String H() {
		return y();
	}

	/** whether it is nearby */
	public boolean A() {
		return v();
	}
}
