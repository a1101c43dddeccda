package app.obvera.util;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaStorageTest {

	/**
	 * The authority under which the test's document provider is registered.
	 */
	private static final String AUTHORITY = "com.android.externalstorage.documents";
	/**
	 * %3A is an encoded colon, so the tree's document id is "primary:Baby".
	 */
	private static final String TREE = "content://" + AUTHORITY + "/tree/primary%3ABaby";

	/** the device's document provider: records the documents that it is asked to make */
	public static class Documents extends DocumentsProvider {
		/**
		 * Static because Robolectric makes the provider; the test reads what the last call left.
		 */
		static String mimeType, displayName;

		@Override
		public String createDocument(String parentDocumentId, String mimeType, String displayName) {
			Documents.mimeType = mimeType;
			Documents.displayName = displayName;
			// A child's id is the parent's plus "/" plus its name, which the video document's id
			// check expects.
			return parentDocumentId + "/" + displayName;
		}

		@Override
		public boolean isChildDocument(String parentDocumentId, String documentId) {
			// A prefix check, so any id under the tree counts as its child.
			return documentId.startsWith(parentDocumentId);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor queryRoots(String[] projection) {
			return null;
		}

		@Override
		public Cursor queryDocument(String documentId, String[] projection) {
			return null;
		}

		@Override
		public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
			return null;
		}

		@Override
		public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) {
			return null;
		}
	}

	/** the device's media store: one picture, number 5 */
	public static class Media extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// Only picture 5 answers; any other query gets an empty cursor.
			if ("_id=?".equals(selection) && "5".equals(selectionArgs[0])) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// Only the path and display name are filled; every other column is null.
					row[i] = projection[i].equals(MediaStore.MediaColumns.DATA) ? "/storage/emulated/0/DCIM/Camera/baby.jpg"
							: projection[i].equals(MediaStore.MediaColumns.DISPLAY_NAME) ? "baby.jpg" : null;
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so each gets its own storage.
	 */
	private final MediaStorage storage = new MediaStorage(context);

	@Test
	public void outputFilesByTypeAndEncoding() {
		// An image's encoding is given as the CompressFormat's ordinal.
		File image = storage.createOutputFile(DeviceInfo.MediaType.image, Bitmap.CompressFormat.PNG.ordinal());
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"), image.getParentFile());
		// The name is eight digits, an underscore and six digits.
		assertTrue(image.getName().matches("\\d{8}_\\d{6}\\.png"));
		assertTrue(storage.createOutputFile(DeviceInfo.MediaType.video, MediaRecorder.OutputFormat.THREE_GPP).getName().endsWith(".3gp"));
		File audio = storage.createOutputFile(DeviceInfo.MediaType.audio, MediaRecorder.OutputFormat.AAC_ADTS);
		// Audio goes to its own folder under Music, not DCIM.
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Baby Monitor"), audio.getParentFile());
		assertTrue(audio.getName().endsWith(".aac"));
	}

	@Test
	public void documentsByTypeAndEncoding() throws Exception {
		ProviderInfo info = new ProviderInfo();
		info.authority = AUTHORITY;
		// A DocumentsProvider refuses to attach unless it is exported, grants URI permissions and
		// is guarded by MANAGE_DOCUMENTS.
		info.exported = info.grantUriPermissions = true;
		info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
		Robolectric.buildContentProvider(Documents.class).create(info);
		// With no location set for images, the result is the empty Uri.
		assertEquals(Uri.EMPTY.toString(), storage.createMediaDocument(DeviceInfo.MediaType.image, 0).toString());
		// From here, video documents are made in the tree.
		storage.setStorageLocation(TREE, DeviceInfo.MediaType.video);
		Uri video = storage.createMediaDocument(DeviceInfo.MediaType.video, MediaRecorder.OutputFormat.WEBM);
		assertEquals("video/webm", Documents.mimeType);
		assertTrue(Documents.displayName.endsWith(".webm"));
		// The new document's id lies under the tree's id.
		assertEquals("primary:Baby/" + Documents.displayName, DocumentsContract.getDocumentId(video));
		storage.setStorageLocation(TREE, DeviceInfo.MediaType.audio);
		storage.createMediaDocument(DeviceInfo.MediaType.audio, MediaRecorder.OutputFormat.OGG);
		assertEquals("audio/ogg", Documents.mimeType);
		// OGG audio is named .oga, not .ogg.
		assertTrue(Documents.displayName.endsWith(".oga"));
	}

	@Test
	public void unreachableLocationIsForgotten() {
		storage.setStorageLocation("content://gone.documents/tree/primary%3AX", DeviceInfo.MediaType.image);
		// A tree whose provider is not there throws, and its stored location is cleared.
		assertThrows(IllegalArgumentException.class, () -> storage.createMediaDocument(DeviceInfo.MediaType.image, 0));
		assertEquals("", storage.getStorageLocation(DeviceInfo.MediaType.image));
	}

	@Test
	public void storageLocationsAreStoredByType() {
		storage.setStorageLocation(TREE, DeviceInfo.MediaType.image);
		// Setting the image location also gives it to video, while audio stays empty: image and
		// video share one location.
		assertEquals(TREE, storage.getStorageLocation(DeviceInfo.MediaType.video));
		assertEquals("", storage.getStorageLocation(DeviceInfo.MediaType.audio));
		// The tree "primary:Baby" maps to the Baby folder of external storage.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Baby"), storage.getStorageFile(DeviceInfo.MediaType.image));
	}

	@Test
	public void mediaDocumentsAreTheirFiles() {
		// Registered under the media store's authority, so the lookup by id reaches Media.
		Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
		String documents = "content://com.android.providers.media.documents/document/";
		// The media document "image:5" resolves through id 5 to the DATA path.
		assertEquals(new File("/storage/emulated/0/DCIM/Camera/baby.jpg"), storage.uriToFile(Uri.parse(documents + "image%3A5"), false));
	}
}
