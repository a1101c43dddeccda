package callbacks;

/**
 * The base of the watch app's callbacks.
 */
public abstract class BaseCallback {
}
