/*
 * Builds destinations for captured images, videos and audio recordings, either as plain File paths
 * under public external storage or as documents created inside a Storage Access Framework tree
 * whose Uri is kept in shared preferences. Encoding ints are mapped to file extensions and MIME
 * types, and file names are a yyyyMMdd_HHmmss timestamp plus that extension. Audio has its own
 * stored location, while image and video share one; createDocumentUri clears the stored location
 * when document creation throws. uriToFile turns document Uris back into File paths by inspecting
 * their authority.
 */
package app.obvera.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import roza.obvera.R;

/**
 * helper methods for storage of image, video, or audio recording
 */
public class MediaStorage {

	private final Context context;

	public MediaStorage(Context context) {
		this.context = context;
	}

	/**
	 * The encoding is compared with Bitmap.CompressFormat ordinals, not MediaRecorder constants;
	 * any other ordinal falls back to JPEG, matching the fallback in imageMimeType.
	 */
	private String imageExtension(int enc) {
		if (enc == Bitmap.CompressFormat.JPEG.ordinal()) {
			return ".jpg";
		} else if (enc == Bitmap.CompressFormat.PNG.ordinal()) {
			return ".png";
		} else if (enc == Bitmap.CompressFormat.WEBP.ordinal()) {
			return ".webp";
		} else {
			return ".jpg";
		}
	}

	private String imageMimeType(int enc) {
		if (enc == Bitmap.CompressFormat.JPEG.ordinal()) {
			return "image/jpeg";
		} else if (enc == Bitmap.CompressFormat.PNG.ordinal()) {
			return "image/png";
		} else if (enc == Bitmap.CompressFormat.WEBP.ordinal()) {
			return "image/webp";
		} else {
			return "image/jpeg";
		}
	}

	/**
	 * The default label shares the MPEG_4 branch, so any unlisted format value, such as 0, yields
	 * ".mp4".
	 */
	private String videoExtension(int enc) {
		switch (enc) {
			case MediaRecorder.OutputFormat.MPEG_4: // 2
			case MediaRecorder.OutputFormat.AAC_ADTS: // 6
			default:
				return ".mp4";
			case MediaRecorder.OutputFormat.THREE_GPP: // 1
				return ".3gp";
			case MediaRecorder.OutputFormat.AMR_NB:    // 3
				return ".3ga";
			case MediaRecorder.OutputFormat.AMR_WB:    // 4
				return ".awb";
			case MediaRecorder.OutputFormat.OGG:       // 11
				return ".ogg";
			case MediaRecorder.OutputFormat.WEBM:      // 9
				return ".webm";
			case MediaRecorder.OutputFormat.MPEG_2_TS: // 8
				return ".ts";
		}
	}

	private String videoMimeType(int enc) {
		switch (enc) {
			default:
			case MediaRecorder.OutputFormat.MPEG_4: // 2
			case MediaRecorder.OutputFormat.AAC_ADTS: // 6
				return "video/mp4";
			case MediaRecorder.OutputFormat.THREE_GPP: // 1
				return "video/3gpp";
			case MediaRecorder.OutputFormat.AMR_NB:    // 3
				return "video/AMR";
			case MediaRecorder.OutputFormat.AMR_WB:    // 4
				return "video/AMR-WB";
			case MediaRecorder.OutputFormat.OGG:       // 11
				return "video/ogg";
			case MediaRecorder.OutputFormat.WEBM:      // 9
				return "video/webm";
			case MediaRecorder.OutputFormat.MPEG_2_TS: // 8
				return "video/MP2T";
		}
	}

	/**
	 * Unlike videoExtension, AAC_ADTS gets its own ".aac" here and OGG maps to ".oga"; unlisted
	 * values fall to ".m4a".
	 */
	private String audioExtension(int enc) {
		switch (enc) {
			case MediaRecorder.OutputFormat.MPEG_4: // 2
			default:
				return ".m4a";
			case MediaRecorder.OutputFormat.THREE_GPP: // 1
				return ".3gp";
			case MediaRecorder.OutputFormat.AAC_ADTS:  // 6
				return ".aac";
			case MediaRecorder.OutputFormat.AMR_NB:    // 3
				return ".3ga";
			case MediaRecorder.OutputFormat.AMR_WB:    // 4
				return ".awb";
			case MediaRecorder.OutputFormat.OGG:       // 11
				return ".oga";
			case MediaRecorder.OutputFormat.WEBM:      // 9
				return ".webm";
			case MediaRecorder.OutputFormat.MPEG_2_TS: // 8
				return ".ts";
		}
	}

	private String audioMimeType(int enc) {
		switch (enc) {
			default:
			case MediaRecorder.OutputFormat.MPEG_4: // 2
				return "audio/mp4";
			case MediaRecorder.OutputFormat.THREE_GPP: // 1
				return "audio/3gpp";
			case MediaRecorder.OutputFormat.AAC_ADTS:  // 6
				return "audio/aac";
			case MediaRecorder.OutputFormat.AMR_NB:    // 3
				return "audio/AMR";
			case MediaRecorder.OutputFormat.AMR_WB:    // 4
				return "audio/AMR-WB";
			case MediaRecorder.OutputFormat.OGG:       // 11
				return "audio/ogg";
			case MediaRecorder.OutputFormat.WEBM:      // 9
				return "audio/webm";
			case MediaRecorder.OutputFormat.MPEG_2_TS: // 8
				return "audio/mpeg";
		}
	}

	/**
	 * get the Uri of the storage location
	 *
	 * @param type image, video or audio
	 * @return Uri for the storage location
	 */
	private Uri storageUri(DeviceInfo.MediaType type) {
		// An unset preference is the empty string, so this yields an empty Uri; createDocumentUri
		// checks for that before using it as a tree.
		return Uri.parse(getStorageLocation(type));
	}

	/**
	 * create a file with timestamped name for storage
	 *
	 * @param type image, video or audio;
	 * @param enc  encoding format
	 * @return the File
	 */
	public File createOutputFile(DeviceInfo.MediaType type, int enc) {
		// Audio goes into a named subfolder of the public Music directory on Android 11 and later,
		// and into that subfolder at the external storage root on older releases; images and
		// videos both go to DCIM/Camera.
		File dir;
		if (type == DeviceInfo.MediaType.audio) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				dir  = new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_MUSIC),
						context.getString(R.string.storageLocationAudio_default));
			} else {
				dir  = new File(Environment.getExternalStorageDirectory(),
						context.getString(R.string.storageLocationAudio_default));
			}
		} else {
			dir = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DCIM), "/Camera");
		}

		// Returns null when the directory cannot be created, so callers must handle a null File;
		// the default branch below also returns null.
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				BillingDiagnostics.logError("failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File mediaFile;
		switch (type) {
			case image:
				mediaFile = new File(dir.getPath() + File.separator + timeStamp + imageExtension(enc));
				break;
			case video:
				mediaFile = new File(dir.getPath() + File.separator + timeStamp + videoExtension(enc));
				break;
			case audio:
				mediaFile = new File(dir.getPath() + File.separator + timeStamp + audioExtension(enc));
				break;
			default:
				mediaFile = null;
		}

		return mediaFile;
	}

	/**
	 * Resolves the stored tree Uri to its root document Uri and creates a new document there; an
	 * empty stored location returns the empty Uri itself, so callers must test for it rather than
	 * expect an IOException.
	 */
	private Uri createDocumentUri(String fileName, DeviceInfo.MediaType type, int enc) throws IOException {
		try {
			Uri parentUri = storageUri(type);
			if (parentUri.toString().isEmpty()) {
				return parentUri;
			}

			String docId = DocumentsContract.getTreeDocumentId(parentUri);
			Uri docUri = DocumentsContract.buildDocumentUriUsingTree(parentUri, docId);
			String mimeType = mimeTypeFor(type, enc);

			docUri = DocumentsContract.createDocument(context.getContentResolver(), docUri, mimeType, fileName);
			// createDocument returns null when the provider refuses to create the document, which
			// is surfaced as an IOException.
			if (docUri == null) {
				throw new IOException();
			}
			return docUri;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			BillingDiagnostics.logException("obveRa", e);
			// Clearing the location means the next call for this type returns the empty Uri
			// instead of failing again on the same tree; because images and videos share a key, a
			// failure for either clears both.
			setStorageLocation("", type);
			throw e;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BillingDiagnostics.logException("obveRa", e);
			setStorageLocation("", type);
			throw e;
		} catch (SecurityException e) {
			e.printStackTrace();
			BillingDiagnostics.logException("obveRa", e);
			setStorageLocation("", type);
			throw e;
		}
	}

	/**
	 * The default branch yields an empty MIME type for any type outside image, video and audio.
	 */
	private String mimeTypeFor(DeviceInfo.MediaType type, int enc) {
		switch (type) {
			default:
				return "";
			case image:
				return imageMimeType(enc);
			case video:
				return videoMimeType(enc);
			case audio:
				return audioMimeType(enc);
		}
	}

	/**
	 * Both branches produce the same yyyyMMdd_HHmmss pattern; java.time is used only where it
	 * exists, from API 26. For example, a video with MPEG_4 becomes the timestamp plus ".mp4" and
	 * is created with MIME type video/mp4.
	 */
	public Uri createMediaDocument(DeviceInfo.MediaType type, int enc) throws IOException {
		String timeStamp;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			timeStamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
		} else {
			timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		}

		String fileName;
		switch (type) {
			case image:
				fileName = timeStamp + imageExtension(enc);
				break;
			case video:
				fileName = timeStamp + videoExtension(enc);
				break;
			case audio:
				fileName = timeStamp + audioExtension(enc);
				break;
			default:
				fileName = "";
		}

		return createDocumentUri(fileName, type, enc);
	}

	/**
	 * get the storage location as set in settings, for saving image, video, or audio recording
	 *
	 * @param type image, video or audio
	 * @return The user selected path
	 */
	public String getStorageLocation(DeviceInfo.MediaType type) {
		// Image and video read the same key; a missing key returns the empty string.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key;
		if (type == DeviceInfo.MediaType.audio) {
			key = "storageLocationAudio";
		} else {
			key = "storageLocation";
		}
		return prefs.getString(key, "");
	}

	/**
	 * get the storage location as a File.  Works only if does not require
	 * Storage Access Framework.
	 *
	 * @param type image, video, or audio
	 * @return the File of the path
	 */
	public File getStorageFile(DeviceInfo.MediaType type) {
		// With no stored location the Uri has no authority, so uriToFile matches no branch and
		// this returns null.
		return uriToFile(storageUri(type), true);
	}

	/**
	 * store the storage location in the shared preferences
	 *
	 * @param value Selected path
	 * @param type image, video, or audio
	 */
	public void setStorageLocation(String value, DeviceInfo.MediaType type) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		String key;
		if (type == DeviceInfo.MediaType.audio) {
			key = "storageLocationAudio";
		} else {
			key = "storageLocation";
		}
		editor.putString(key, value);
		// apply updates the in-memory preferences at once, so a following getStorageLocation in
		// this process already sees the new value.
		editor.apply(); // asynchronous commit
	}

	/**
	 * Helper method to get filename from ContentResolver
	 * @param uri content Uri to query
	 * @param column the column of the name: the display name, or the data (the file's path)
	 * @param selection selection clause, or null
	 * @param selectionArgs arguments for the selection clause, or null
	 * @return filename
	 */
	private String queryDisplayName(Uri uri, String column, String selection, String[] selectionArgs) {
		// Query the ContentResolver to get the display name or the path of the media file
		String[] projection = new String[]{column};
		// Returns the first row's value, or null when the query gives no cursor or no rows;
		// getColumnIndexOrThrow throws if the provider lacks the column, and the finally block
		// closes the cursor on every path.
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(column));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * convert a Uri to a File
	 *
	 * @param uri the Uri
	 * @param treeType if with getTreeDocumentId, otherwise with getDocumentId
	 * @return the File
	 */
	public File uriToFile(Uri uri, boolean treeType) {
		// Each branch handles one document provider; an unrecognised authority leaves file null.
		String authority = uri.getAuthority();
		String id;
		File file = null;
		if ("com.android.externalstorage.documents".equals(authority)) {
			if (treeType) {
				id = DocumentsContract.getTreeDocumentId(uri);
			} else {
				id = DocumentsContract.getDocumentId(uri);
			}
			// The -1 limit keeps trailing empty fields, so "primary:" splits into "primary" and
			// "", and the result is the external storage root itself.
			String[] split = id.split(":", -1);
			if (id.equalsIgnoreCase("home:")) {
				file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
			} else {
				// For example, "primary:DCIM/Camera" gives type primary and path DCIM/Camera,
				// resolving to that folder under the external storage directory.
				if (split.length >= 2) {
					String type = split[0];
					String path = split[1];
					File[] storage = new File("/storage").listFiles();
					if (type.equalsIgnoreCase("home")) {
						File pubDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
						file = new File(pubDir, path);
					} else if (type.equalsIgnoreCase("primary")) {
						File pubDir = Environment.getExternalStorageDirectory();
						file = new File(pubDir, path);
					}
					// Only reached with file still null, i.e. for volume ids other than home and
					// primary; each entry under /storage is tried with the path and the first
					// existing match wins.
					if (storage != null) {
						for (int i = 0; i < storage.length && file == null; i++) {
							File tmpFile = new File(storage[i], path);
							if (tmpFile.exists()) {
								file = tmpFile;
							}
						}
					}
					// Without any existing match, the path is used as given, relative to the
					// process working directory.
					if (file == null) {
						file = new File(path);
					}
				}
			}
		} else if ("com.android.providers.downloads.documents".equals(authority)) {
			if (treeType) {
				id = DocumentsContract.getTreeDocumentId(uri);
				String[] split = id.split(":");
				// The id "downloads" names the Downloads root; an id such as "x:folder" resolves
				// to folder under Downloads.
				if (id.equalsIgnoreCase("downloads")) {
					file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				} else {
					if (split.length >= 2) {
						String type = split[0];
						String path = split[1];
						File pubDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
						file = new File(pubDir, path);
					}
				}
			} else {
				id = DocumentsContract.getDocumentId(uri);
				// A "raw:" id carries an absolute path after the prefix, so stripping it leaves a
				// usable file path.
				if (id.startsWith("raw:")) {
					id = id.replaceFirst("raw:", "");
					file = new File(id);
				} else {
					// Otherwise only the display name is known, and the file is assumed to sit
					// directly in the public Downloads directory.
					String name = queryDisplayName(uri, MediaStore.Images.Media.DISPLAY_NAME, null, null);
					if (name != null) {
						File pubDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
						file = new File(pubDir, name);
					}
				}
			}
		} else if ("com.android.providers.media.documents".equals(authority)) {
			// An id such as "image:42" selects the images table and queries its DATA column for
			// the row with _id 42; an unrecognised prefix leaves document null and skips the
			// query.
			id = DocumentsContract.getDocumentId(uri);
			String[] split = id.split(":");
			Uri document = null;
			switch (split[0]) {
				case "image":
					document = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					break;
				case "video":
					document = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					break;
				case "audio":
					document = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					break;
			}
			String path = document == null ? null : queryDisplayName(document, MediaStore.MediaColumns.DATA, "_id=?", new String[]{split[1]});
			if (path != null) {
				file = new File(path);
			}
		}

		return file;
	}
}
