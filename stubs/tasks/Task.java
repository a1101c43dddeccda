package tasks;

/**
 * Stand-in for the Play Services task: a finished result handed to its listeners.
 */
public class Task<T> {

	public interface OnCompleteListener<T> {
		void onComplete(Task<T> task);
	}

	private final T result;

	public Task(T result) {
		this.result = result;
	}

	public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
		listener.onComplete(this);
		return this;
	}

	public boolean isSuccessful() {
		return result != null;
	}

	public T getResult() {
		return result;
	}
}
