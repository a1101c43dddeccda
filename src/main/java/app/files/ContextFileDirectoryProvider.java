package app.files;

import android.content.Context;

import logging.Logger;

import java.io.File;

public class ContextFileDirectoryProvider implements FileDirectoryProvider {

	private final Context context;

	public ContextFileDirectoryProvider(Context context) {
		this.context = context;
	}

	@Override
	public File getDirectory() {
		final File filesDir = new File(context.getFilesDir(), ".com.google.firebase.crashlytics");
		return ensureDirectory(filesDir);
	}

	@Override
	public String getDirectoryPath() {
		final File filesDir = new File(context.getFilesDir(), ".com.google.firebase.crashlytics");
		return filesDir.getPath();
	}

	File ensureDirectory(File dir) {
		if (dir != null) {
			if (dir.exists() || dir.mkdirs()) {
				return dir;
			}
			Logger.getInstance().warn("Couldn't create file");
		} else {
			Logger.getInstance().warn("Null File");
		}
		return null;
	}
}
