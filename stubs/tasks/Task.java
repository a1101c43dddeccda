package tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Play Services' Task (Firebase's and the data layer's): a finished result or failure, handed to
 * its listeners on the main looper.
 */
public class Task<T> {

	public interface OnCompleteListener<T> {
		void onComplete(Task<T> task);
	}

	public interface OnSuccessListener<T> {
		void onSuccess(T result);
	}

	public interface OnFailureListener {
		void onFailure(Exception exception);
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private final T result;
	private final Exception exception;

	public Task(T result) {
		this(result, null);
	}

	public Task(T result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
		main.post(() -> listener.onComplete(this));
		return this;
	}

	public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
		if (exception == null) {
			main.post(() -> listener.onSuccess(result));
		}
		return this;
	}

	public Task<T> addOnFailureListener(OnFailureListener listener) {
		if (exception != null) {
			main.post(() -> listener.onFailure(exception));
		}
		return this;
	}

	public boolean isSuccessful() {
		return exception == null;
	}

	public T getResult() {
		return result;
	}
}
