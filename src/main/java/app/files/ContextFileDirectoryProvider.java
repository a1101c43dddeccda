/*
 * Builds a fixed dot-named subdirectory under the app's private files directory. getDirectory
 * creates it on demand, while getDirectoryPath only builds the path string.
 */
package app.files;

import android.content.Context;

import com.google.firebase.crashlytics.internal.Logger;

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

	/**
	 * Returns the directory if it exists or if mkdirs creates it along with any missing parents;
	 * otherwise it logs and returns null, which getDirectory passes on.
	 */
	File ensureDirectory(File dir) {
		if (dir != null) {
			if (dir.exists() || dir.mkdirs()) {
				return dir;
			}
			Logger.getLogger().w("Couldn't create file");
		} else {
			Logger.getLogger().w("Null File");
		}
		return null;
	}
}
