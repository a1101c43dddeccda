package transport;

/**
 * Stand-in for the Firebase transport priorities.
 */
public enum Priority {
	DEFAULT,
	VERY_LOW,
	HIGHEST
}
