package com.google.firebase.installations;

import java.util.UUID;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Installations (a remote service): the installation id is made here, once a process.
 */
public class FirebaseInstallations {

	private static final FirebaseInstallations instance = new FirebaseInstallations();
	/**
	 * Made anew on every process start, unlike Firebase, whose installation id persists across
	 * launches.
	 */
	private final String id = UUID.randomUUID().toString();

	public static FirebaseInstallations getInstance() {
		return instance;
	}

	public Task<String> getId() {
		return Tasks.forResult(id);
	}
}
