package k2;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for Play Services' CapabilityInfo, as the phone code names it. */
public class c_2 {
	private final Set<o_2> nodes = new HashSet<>();

	c_2(Set<String> nodeIds) {
		for (String id : nodeIds) {
			nodes.add(new o_2(id));
		}
	}

	/** the nodes */
	public Set<o_2> M() {
		return nodes;
	}
}
