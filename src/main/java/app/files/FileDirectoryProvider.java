/*
 * Lets callers get a directory either as a File or only as its path string.
 */
package app.files;

import java.io.File;

public interface FileDirectoryProvider {
	File getDirectory();
	String getDirectoryPath();
}
