package androidx.wear.remote.interactions;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.Executor;

/**
 * Stand-in for androidx wear-remote-interactions' RemoteActivityHelper (not served): opens the page on the phone,
 * which runs in this process, by handing the intent to Android.
 */
public class RemoteActivityHelper {
	private final Context context;

	public RemoteActivityHelper(Context context, Executor executor) {
		this.context = context;
	}

	public void startRemoteActivity(Intent intent) {
		context.startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
