package j2;

import tasks.Task;

/** Stand-in for Play Services' Task, as the phone code names it. */
public class g_2<T> extends Task<T> {

	public interface OnComplete<T> {
		void onComplete(g_2<T> task);
	}

	public g_2(T result) {
		super(result);
	}

	/** the result */
	public T j() {
		return getResult();
	}

	/** calls the listener on the main looper once complete */
	public g_2<T> b(OnComplete<T> listener) {
		addOnCompleteListener(task -> listener.onComplete(this));
		return this;
	}
}
