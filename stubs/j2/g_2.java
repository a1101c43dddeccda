package j2;

import android.os.Handler;
import android.os.Looper;

/** Stand-in for Play Services' Task, as the phone code names it: a finished result. */
public class g_2<T> {

	public interface OnComplete<T> {
		void onComplete(g_2<T> task);
	}

	private final T result;

	public g_2(T result) {
		this.result = result;
	}

	/** the result */
	public T j() {
		return result;
	}

	/** calls the listener on the main looper once complete */
	public g_2<T> b(OnComplete<T> listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
		return this;
	}
}
