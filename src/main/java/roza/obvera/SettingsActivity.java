/*
 * Shows a settings screen and reports which group of settings changed. The activity puts a
 * preference fragment in its content area, clips the window to an oval on round screens, and
 * finishes when back or the first stem button is released. The fragment loads preferences from XML
 * and fills the photo-size and video-type lists from arrays held by AppSettings, removing either
 * list when its array is missing. While the fragment is started, each change refreshes that list's
 * summary and may set the activity result. The AppSettings instance is obtained in the fragment's
 * onCreate and released in its onDestroy.
 */
package roza.obvera;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.fragment.app.FragmentActivity;
import androidx.wear.input.WearableButtons;

import common.Logger;
import common.AppSettings;

public class SettingsActivity extends FragmentActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Logger.log("SettingsActivity.onCreate()");
    super.onCreate(savedInstanceState);
    // replace swaps out any fragment already in the content view, and commitAllowingStateLoss lets
    // the commit go through even after state has been saved.
    getFragmentManager().beginTransaction().replace(android.R.id.content,
        new SettingsFragment()).commitAllowingStateLoss();

    // Clip the window to a circle on round screens
    Configuration c = getResources().getConfiguration();
    if (c.isScreenRound()) {
      getWindow().getDecorView().setClipToOutline(true);
      getWindow().getDecorView().setOutlineProvider(new ViewOutlineProvider() {
        public void getOutline(View view, Outline outline) {
          // The oval spans the whole decor view, so a square window is clipped to a circle.
          outline.setOval(0, 0, view.getWidth(), view.getHeight());
        }
      });
    }
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    // A repeat count of 0 means only the first event of a key press closes the screen; the event
    // is still passed on to super.
    if ((event.getRepeatCount() == 0) &&
        ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_STEM_1)))
    {
      finish();
    }

    return super.onKeyUp(keyCode, event);
  }

  public static class SettingsFragment extends PreferenceFragment
      implements SharedPreferences.OnSharedPreferenceChangeListener {

    private AppSettings settingsHelper;

    /**
     * Only list preferences get a summary; other keys are ignored. getEntry is null when the
     * stored value matches no entry, and then the old summary stays.
     */
    private void updateSummary(String key) {
      Preference pref = findPreference(key);
      if (pref instanceof ListPreference) {
        CharSequence entry = ((ListPreference) pref).getEntry();
        if (entry != null) pref.setSummary(entry);
      }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      Logger.log("SettingsFragment.onCreate()");
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.prefs);
      // The helper is released in onDestroy.
      settingsHelper = AppSettings.getInstance(getActivity());
      
      updateSummary(getString(R.string.motion_sens_key));
      updateSummary(getString(R.string.noise_sens_key));
    
      // Use the stem button's icon and label for the back button preference if available
      final int BACK_KEYCODE = KeyEvent.KEYCODE_STEM_1;
      ListPreference pref = (ListPreference) findPreference(getString(R.string.back_button_key));
      // If the back-button preference is absent from the XML, no icon or title is set.
      if (pref != null) {
        pref.setTitle(R.string.back_title);
        pref.setSummary(pref.getEntry());
        Drawable icon = WearableButtons.getButtonIcon(getActivity(), BACK_KEYCODE);

        // Icons are tried in order: stem 1 with its own label, then the primary stem without a
        // label, then the bundled drawable.
        if (icon == null) {
          icon = WearableButtons.getButtonIcon(getActivity(), KeyEvent.KEYCODE_STEM_PRIMARY);
          if (icon == null) {
            pref.setIcon(R.drawable.ic_band_settings);
          } else {
            pref.setIcon(icon);
          }
          // If can't retrieve icon, don't set the corresponding title
        } else {
          // We have an icon already; set the associated title also
          pref.setTitle(WearableButtons.getButtonLabel(getActivity(), BACK_KEYCODE));
          pref.setIcon(icon);
        }
      }

      ListPreference photoSizePref =
          (ListPreference) findPreference(getString(R.string.photo_size_key));
      String[] values = settingsHelper.getStringArray("photo_size_list");
      // Entries and values are the same array, so the shown text equals the stored value. This is
      // why the stored string can be used directly as the summary.
      if (values != null) {
        photoSizePref.setEntries(values);
        photoSizePref.setEntryValues(values);
        photoSizePref.setValue(settingsHelper.getString(R.string.photo_size_key));
        photoSizePref.setSummary(settingsHelper.getString(R.string.photo_size_key));
      } else {
        // With no array there is nothing to choose from, so the list is removed from the screen.
        getPreferenceScreen().removePreference(photoSizePref); 
      }

      ListPreference videoTypePref =
          (ListPreference) findPreference(getString(R.string.video_type_key));
      values = settingsHelper.getStringArray("video_type_list");
      if (values != null) {
        videoTypePref.setEntries(values);
        videoTypePref.setEntryValues(values);
        videoTypePref.setValue(settingsHelper.getString(R.string.video_type_key));
        videoTypePref.setSummary(settingsHelper.getString(R.string.video_type_key));
      } else {
        getPreferenceScreen().removePreference(videoTypePref);
      }

      // Prepare preferences Activity result
      getActivity().setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public void onDestroy() {
      Logger.log("SettingsFragment.onDestroy()");
      // The null check makes a second release impossible.
      if (settingsHelper != null) {
        settingsHelper.release();
        settingsHelper = null;
      }
      super.onDestroy();
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
      Logger.log("SettingsFragment.onSharedPreferenceChanged() key = " + key);
      updateSummary(key);

      // Tell the caller which group of settings changed
      if (key.equals(getString(R.string.photo_size_key)) 
          || key.equals(getString(R.string.video_type_key))) {
        getActivity().setResult(11);
      }
      if (key.equals(getString(R.string.motion_sens_key)) 
          || key.equals(getString(R.string.noise_sens_key))) {
        getActivity().setResult(12);
      }
    }

    @Override
    public void onStart() {
      Logger.log("SettingsFragment.onStart()");
      super.onStart();
      getView().requestFocus();
      // The listener is registered here and removed in onStop, so only changes made while the
      // fragment is started update summaries or the result.
      getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
      Logger.log("SettingsFragment.onStop()");
      super.onStop();
      getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
  }
}
