/*
 * Runs an onboarding slideshow built on AppIntro and records completion under was_introduced in
 * the default shared preferences. A first run adds a welcome slide, seven image slides and, when
 * still needed, a camera-permission slide and a battery-optimization slide; later runs show only
 * the image slides and allow skipping. Done stores the flag, and the static helpers let other
 * activities start the intro and read the flag.
 */
package roza.obvera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;

import app.obvera.util.BillingDiagnostics;

public class IntroActivity extends AppIntro implements SlideFactory.SlideEventListener {
	private SharedPreferences shp;

	/**
	 * Both starters return true so a preference click listener can return their result directly.
	 */
	public static boolean startIntro(Activity activity) {
		Intent intent = new Intent(activity, IntroActivity.class);
		activity.startActivity(intent);
		return true;
	}

	public static boolean startIntroForResult(Activity activity) {
		Intent intent = new Intent(activity, IntroActivity.class);
		// PrefActivity handles this request code in onActivityResult by wiring its remaining
		// preferences once the intro closes.
		activity.startActivityForResult(intent, 4202);
		return true;
	}

	public static boolean wasIntroduced(Context context) {
		SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
		return shp.getBoolean("was_introduced", false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BillingDiagnostics.logMessage("IntroActivity.onCreate(...)");

		SliderPage sliderPage = new SliderPage();
		shp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean introduced = shp.getBoolean("was_introduced", false);
		// These colors stay on sliderPage and carry over to the permission and battery slides
		// below, which reuse the same object and are also added only on a first run.
		if (!introduced) {
			sliderPage.setTitleColor(Color.BLACK);
			sliderPage.setDescColor(Color.BLACK);
			sliderPage.setBgColor(Color.WHITE);

			sliderPage.setTitle(getString(R.string.intro_title));
			sliderPage.setDescription(getString(R.string.intro_desc));
			sliderPage.setImageDrawable(R.drawable.icon);
			addSlide(AppIntroFragment.newInstance(sliderPage));
		}

		addSlide(SlideFactory.createSlide(R.drawable.intro1));
		addSlide(SlideFactory.createSlide(R.drawable.intro2));
		addSlide(SlideFactory.createSlide(R.drawable.intro3));
		addSlide(SlideFactory.createSlide(R.drawable.intro4));
		addSlide(SlideFactory.createSlide(R.drawable.intro5));
		addSlide(SlideFactory.createSlide(R.drawable.intro6));
		addSlide(SlideFactory.createSlide(R.drawable.intro7));

		boolean permissionsOk = introduced;
		if (!permissionsOk) {

			boolean hasCameraPermission = (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) ;
			if (!hasCameraPermission) {
				sliderPage.setTitle(getString(R.string.camera_access));
				sliderPage.setDescription(getString(R.string.camera_access_desc));
				sliderPage.setImageDrawable(R.drawable.cam256);
				addSlide(AppIntroFragment.newInstance(sliderPage));

				// Right after the camera slide is added, getSlides().size() is that slide's
				// position, so the request is tied to it; microphone and storage are requested
				// together with the camera.
				askForPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, getSlides().size());
			}


			PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			// The background slide is added only while the app is still subject to battery
			// optimization.
			boolean isOptimized = !powerManager.isIgnoringBatteryOptimizations(getPackageName());
			if (isOptimized) {
				sliderPage.setTitle(getString(R.string.background));
				sliderPage.setDescription(getString(R.string.background_desc));
				sliderPage.setImageDrawable(R.drawable.set256);
				addSlide(AppIntroFragment.newInstance(sliderPage));
			}
		}
		setIndicatorColor(Color.BLACK, Color.GRAY);
		setColorSkipButton(Color.BLACK);
		setNextArrowColor(Color.BLACK);
		setColorDoneText(Color.BLACK);
		// Skip is offered only to users who finished before; first-time users must reach Done, the
		// only place that sets was_introduced, since skipping leaves it unchanged.
		showSkipButton(introduced);
	}

	@Override
	public void onDonePressed(Fragment currentFragment) {
		super.onDonePressed(currentFragment);
		BillingDiagnostics.logMessage("IntroActivity.onDonePressed(...)");

		SharedPreferences.Editor e = shp.edit();
		e.putBoolean("was_introduced", true);
		e.apply();

		finish();
	}

	@Override
	public void onSkipPressed(Fragment currentFragment) {
		super.onSkipPressed(currentFragment);
		BillingDiagnostics.logMessage("IntroActivity.onSkipPressed(...)");

		finish();
	}

	@Override
	public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
		super.onSlideChanged(oldFragment, newFragment);
		BillingDiagnostics.logMessage("IntroActivity.onSlideChanged(...)");
	}
}
