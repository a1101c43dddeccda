package com.google.firebase.installations;

import java.util.UUID;

import tasks.Task;

/**
 * Stand-in for Firebase Installations (a remote service): the installation id is made here, once a process.
 */
public class FirebaseInstallations {

	private static final FirebaseInstallations instance = new FirebaseInstallations();
	private final String id = UUID.randomUUID().toString();

	public static FirebaseInstallations getInstance() {
		return instance;
	}

	/** the installation id */
	public Task<String> f() {
		return new Task<>(id);
	}
}
