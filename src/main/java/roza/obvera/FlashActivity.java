/*
 * Shows a full-screen white flash that can appear over the lock screen, or in hidden mode an
 * invisible screen with no white background. onCreate reads the launch intent's hidden and
 * brightness extras to set the mode and window brightness, then registers a receiver that
 * onDestroy unregisters. The receiver finishes the activity on the stop action or changes
 * brightness on the brightness action, reading mode to decide whether a stop applies. Broadcasts
 * from onResume and onStop let other components follow when the screen is up or gone.
 */
package roza.obvera;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * An activity showing a white flash, also on top of the locked screen.
 * <p>
 * It can be closed or have its brightness changed via broadcasts.
 */
public class FlashActivity extends Activity {
	public static String stopAction = "ACTION_STOP_FLASH_ACTIVITY";
	public static String brightnessAction = "ACTION_BRIGHTNESS_ACTIVITY";
	private static int MODE_VISIBLE = 0;
	private static int MODE_HIDDEN = 1;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((intent != null) && (intent.getAction() != null)) {
				if (intent.getAction().equals(stopAction)) {
					// With onlyIfHidden set, only a hidden instance finishes and a visible one
					// keeps showing; without the extra, any instance finishes.
					if (intent.getBooleanExtra("onlyIfHidden", false) && (mode != MODE_HIDDEN)) {
						//only close hidden instances -> ignore, keep showing
						return;
					}
					finish();
				} else if (intent.getAction().equals(brightnessAction)) {
					// A missing extra gives -1, which the window treats as the system default; the
					// value goes unchanged into screenBrightness, whose scale is 0 to 1.
					float brightnessPercentage = intent.getFloatExtra("brightness", -1);
					setBrightness(brightnessPercentage);
				}
			}
		}
	};
	//MODE_VISIBLE or MODE_HIDDEN
	private int mode;

	private void setBrightness(float brightnessPercentage) {
		// Apply the brightness via WindowManager.LayoutParams
		WindowManager.LayoutParams layout = getWindow().getAttributes();

		// If brightnessPercentage is -1, it will set the brightness to the system default
		layout.screenBrightness = brightnessPercentage;

		getWindow().setAttributes(layout);
	}

	private void hideSystemUi() {
		//"hide" the system bars (immersive sticky mode)
		if (getWindow() != null && getWindow().getDecorView() != null)
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flash is shown unless the launch intent has hidden set to true; hidden mode skips
		// the theme, the brightness change and the white background.
		boolean useFlash = !getIntent().getBooleanExtra("hidden", false);
		if (useFlash) {
			float brightnessPercentage = getIntent().getFloatExtra("brightness", -1);
			mode = MODE_VISIBLE;
			// setTheme runs before setContentView so the full-screen theme applies to the inflated
			// views.
			setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
			setBrightness(brightnessPercentage);
		} else {
			mode = MODE_HIDDEN;
		}

		// Showing over the lock screen, turning the screen on and asking to dismiss the keyguard
		// happen only from API 27, where these calls exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			FlashActivity.this.setShowWhenLocked(true);
			FlashActivity.this.setTurnScreenOn(true);

			KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			if (keyguardManager != null)
				keyguardManager.requestDismissKeyguard(FlashActivity.this, null);
		}

		setContentView(R.layout.activity_flash);

		if (mode != MODE_VISIBLE) {
			//don't show the image in hidden mode
			findViewById(R.id.flashImageView).setVisibility(View.INVISIBLE);

		} else {
			LinearLayout layout = findViewById(R.id.flashLayout);
			layout.setBackgroundColor(Color.WHITE);
		}

		IntentFilter filter = new IntentFilter(stopAction);
		filter.addAction(brightnessAction);
		// Must stay paired with the unregister in onDestroy, since unregistering a receiver that
		// was never registered throws.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sent on every resume, not only at first launch.
		Intent intent = new Intent("INTENT_ACTION_FLASH_ACTIVITY_PREPARED");
		getApplicationContext().sendBroadcast(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Sent on every stop, including when the activity is merely covered and not finishing.
		Intent intent = new Intent("INTENT_ACTION_FLASH_ACTIVITY_CLOSED");
		getApplicationContext().sendBroadcast(intent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The immersive flags are set again each time focus returns; hidden instances leave the
		// system bars alone.
		if (hasFocus && mode != MODE_HIDDEN) {
			hideSystemUi();
		}
	}
}
