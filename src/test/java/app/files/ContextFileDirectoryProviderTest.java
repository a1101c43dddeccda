package app.files;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContextFileDirectoryProviderTest {

	@Test
	public void makesItsFolder() {
		Context context = RuntimeEnvironment.getApplication();
		File dir = new ContextFileDirectoryProvider(context).getDirectory();
		assertTrue(dir.isDirectory());
		// The folder is made under the files directory with this exact name, and must exist.
		assertEquals(new File(context.getFilesDir(), ".com.google.firebase.crashlytics"), dir);
	}
}
