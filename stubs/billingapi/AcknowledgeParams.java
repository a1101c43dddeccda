package billingapi;

/** Stand-in for Play Billing: which purchase to acknowledge. */
public class AcknowledgeParams {

	private final String purchaseToken;

	private AcknowledgeParams(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private String purchaseToken;

		public Builder setPurchaseToken(String purchaseToken) {
			this.purchaseToken = purchaseToken;
			return this;
		}

		public AcknowledgeParams build() {
			// An unset token passes here; Play Billing's build throws instead.
			return new AcknowledgeParams(purchaseToken);
		}
	}
}
