/*
 * Base for settings screens. onCreate opens the shared PreferenceStore and onDestroy disposes it.
 * onResume recomputes two flags from the current system state: whether any of four permissions is
 * missing, and whether the app lacks the battery-optimisation exemption. Subclasses therefore read
 * fresh values each time the screen returns. The other helpers start intents or show a dialog.
 */
package roza.obvera;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceActivity;
import android.provider.Settings;

import app.obvera.util.DeviceInfo;
import app.obvera.util.PreferenceStore;

/**
 * The settings screen's base: the preference store, what the app still misses (permissions, the exemption
 * from battery optimisation), and the intents and messages that the screen opens.
 */
public class BasePrefActivity extends PreferenceActivity {
	private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

	protected PreferenceStore fun;
	protected boolean needsPermissions;
	protected boolean needsBackground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fun = PreferenceStore.getInstance(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		needsPermissions = false;
		for (String permission : PERMISSIONS) {
			// OR-accumulates, so one denied permission of the four makes the flag true.
			needsPermissions |= checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
		}
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Recomputed on each resume, so an exemption granted in system settings shows up when the
		// user comes back.
		needsBackground = !powerManager.isIgnoringBatteryOptimizations(getPackageName());
	}

	@Override
	protected void onDestroy() {
		// The null check and the reset keep dispose from running twice.
		if (fun != null) {
			fun.dispose();
			fun = null;
		}
		super.onDestroy();
	}

	protected void askPermissions(String... permissions) {
		requestPermissions(permissions, 1);
	}

	protected void requestBackground() {
		startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName())));
	}

	protected boolean sendEmail() {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, DeviceInfo.getPhoneName(true) + ", " + DeviceInfo.getAndroidVersion());
		startActivity(intent);
		return true;
	}

	protected boolean openUri(int uriId) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(uriId))));
		return true;
	}

	protected void showMessage(int messageId) {
		new AlertDialog.Builder(this).setMessage(messageId).setPositiveButton(android.R.string.ok, null).show();
	}
}
