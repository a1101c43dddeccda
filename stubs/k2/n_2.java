package k2;

/** Stand-in for Play Services' MessageEvent, as the phone code names it. */
public class n_2 {
	private final String path;
	private final byte[] data;
	private final String sourceNodeId;

	public n_2(String path, byte[] data, String sourceNodeId) {
		this.path = path;
		this.data = data;
		this.sourceNodeId = sourceNodeId;
	}

	/** the path */
	public String K() {
		return path;
	}

	/** the data */
	public byte[] I() {
		return data;
	}

	/** the source node id */
	public String z() {
		return sourceNodeId;
	}
}
