/*
 * Runs the settings screen: it applies a user-chosen UI language, lets the user pick image and
 * audio folders through the system document-tree picker, and offers premium purchases through
 * BillingManager. onCreate loads the preference XML, fills the storage summaries, starts the
 * trial, updates premium-dependent items, then either wires the remaining preferences or first
 * runs the intro for a result. BillingManager reports back through onPremiumStatusReady, which
 * redraws on the UI thread. Picked folders arrive in onActivityResult, keyed by the request code
 * each picker used.
 */
package roza.obvera;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.util.Locale;

import roza.billing.BillingManager;
import app.obvera.util.BillingDiagnostics;
import app.obvera.util.DeviceInfo;
import app.obvera.util.MediaStorage;

public class PrefActivity extends BasePrefActivity implements BillingManager.BillingListener {
	private BillingManager billing;
	private MediaStorage storage;

	/**
	 * Runs only after the intro has been completed, either from onCreate or when the intro returns
	 * with request code 4202.
	 */
	private void initPreferences() {
		BillingDiagnostics.logMessage("PrefActivity.initPreferences()");

		final PrefActivity act = this;
		findPreference("policy").setOnPreferenceClickListener(prf -> act.onPolicyClick(prf));
		findPreference("email").setOnPreferenceClickListener(prf -> act.onEmailClick(prf));
		findPreference("baby_monitor").setOnPreferenceClickListener(prf -> act.onObveRaClick(prf));

		PreferenceScreen prefscreen = this.getPreferenceScreen();
		Preference prf_lang = findPreference("uiLang");
		if (prf_lang != null) {
			//hide language selection if the device language is english
			String deviceLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
			// An English device drops the language option, so no change listener is attached then.
			if (deviceLanguage.equals("en")) {
				prefscreen.removePreference(prf_lang);
			} else {
				prf_lang.setOnPreferenceChangeListener((prf, newLang) -> act.onUiLangChanged(prf, newLang));
			}
		}
	}

	/**
	 * Returning true lets the new value be stored; it takes effect only when attachBaseContext
	 * runs for a new instance, hence the restart notice.
	 */
	private boolean onUiLangChanged(Preference prf, Object newLang) {
		final PrefActivity act = this;
		runOnUiThread(() -> act.showRestartNotice());
		return true;
	}

	private boolean onPolicyClick(Preference prf) {
		return this.openUri(R.string.policy_uri);
	}

	private boolean onEmailClick(Preference prf) {
		return this.sendEmail();
	}

	private void onObveRaOkClick(DialogInterface dialog, int which) {
		this.openUri (R.string.baby_monitor_uri);
	}
	/**
	 * The link opens only after the user presses OK in the dialog.
	 */
	private boolean onObveRaClick(Preference prf) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.available_on_more_devices); // Display message
		final PrefActivity act = this;
		builder.setPositiveButton("OK", (dialog, which) -> act.onObveRaOkClick(dialog, which));
		builder.show(); // Display the dialog

		return true;
	}

	private void showRestartNotice() {
		this.showMessage(R.string.needRestart);
	}

	private boolean onShowInfoClick(Preference prf) {
		return IntroActivity.startIntro(this);
	}

	private boolean onImageStorageClick(Preference prf) {
		// Request codes 4200 and 4201 tell onActivityResult whether the folder is for images or
		// audio.
		startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 4200);
		return true;
	}

	private boolean onAudioStorageClick(Preference prf) {
		startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 4201);
		return true;
	}

	private void onInappPurchaseClick(String trial, int counter, Bundle details, BillingManager billingManager, BottomSheetDialog dialog, View v) {
		// Example: the third display on a subscription device gives "• inapp 3"; the first display
		// elsewhere gives plain "inapp".
		String purchase_type = trial + "inapp" + (counter > 1 ? " " + counter : "");
		BillingDiagnostics.logMessage("PrefActivity.GetPremiumClick: " + purchase_type);
		details.putString("purchase_type", purchase_type);
		fun.logEvent("purchase_get", details);
		billingManager.productType = BillingManager.ProductType.inapp;
		billingManager.launchPurchaseFlow(this);
		// The dismiss listener is cleared first so closing the sheet after a purchase choice is
		// not also logged as purchase_canceled.
		dialog.setOnDismissListener(null);
		dialog.dismiss();
	}

	private void onSubscriptionPurchaseClick(String trial, int counter, Bundle details, BillingManager billingManager, BottomSheetDialog dialog, View v) {
		String purchase_type = trial + "subscription" + (counter > 1 ? " " + counter : "");
		BillingDiagnostics.logMessage("PrefActivity.GetPremiumClick: " + purchase_type);
		details.putString("purchase_type", purchase_type);
		fun.logEvent("purchase_get", details);
		// Same steps as the in-app click, differing only in label and product type.
		billingManager.productType = BillingManager.ProductType.sub;
		billingManager.launchPurchaseFlow(this);
		dialog.setOnDismissListener(null);
		dialog.dismiss();
	}

	private void onPaymentSheetDismissed(Bundle details, DialogInterface dialog) {
		BillingDiagnostics.logMessage("PrefActivity.BottomSheetDialog: CANCEL");
		details.putString("data", "Dialog.Dismiss");
		fun.logEvent("purchase_canceled", details);
	}

	private void refreshUi() {
		this.updateUi();
	}

	private boolean onGetPremiumClick(Preference prf) {
		openPaymentDialog(billing);
		return true;
	}

	private boolean openPaymentDialog(BillingManager billingManager) {
		BillingDiagnostics.logMessage("PrefActivity.openPaymentDialog(...)");

		// The counter is read, incremented and stored before logging, so on the first display data
		// is "1", or "• 1" on a subscription device.
		String trial = DeviceInfo.isSubscriptionDevice() ? "• " : "";
		int counter = fun.getIntOrDefault("purchase_show", 0) + 1;
		fun.putInt("purchase_show", counter);

		Bundle details = DeviceInfo.buildInfoBundle();
		details.putString("data", trial + counter);
		fun.logEvent("purchase_show", details);

		BottomSheetDialog p = new BottomSheetDialog(this);
		p.setContentView(R.layout.payment_bottom_sheet);
		TextView inappPrice = p.findViewById(R.id.premium_inapp_price);
		TextView subPrice = p.findViewById(R.id.premium_sub_price);
		inappPrice.setText(billingManager.premiumPrice);
		subPrice.setText(billingManager.subPrice);


		View inapp_purchase = p.findViewById(R.id.premium_inapp);
		View sub_purchase = p.findViewById(R.id.premium_sub);
		// All three listeners share one details bundle, so entries written by one path are visible
		// to whichever fires later.
		inapp_purchase.setOnClickListener(v -> onInappPurchaseClick(trial, counter, details, billingManager, p, v));
		sub_purchase.setOnClickListener(v -> onSubscriptionPurchaseClick(trial, counter, details, billingManager, p, v));
		p.setOnDismissListener(dialog -> onPaymentSheetDismissed(details, dialog));
		p.show();

		return true;
	}

	private void updateStorageSummary(String contentUriString, DeviceInfo.MediaType what) {
		File destinationDir = storage.getStorageFile(what);
		String summary = "";
		// An empty stored URI means no folder was picked, giving the default text for that media
		// type.
		if (contentUriString.isEmpty()) {
			int stringId = (what == DeviceInfo.MediaType.audio) ? R.string.storageLocationAudio_default : R.string.storageLocation_default;
			summary = getString(stringId);
		} else if (destinationDir == null) {
			if (contentUriString.contains("tree/primary")) {
				summary = getString(R.string.storageLocation_device);
			} else {
				summary = getString(R.string.storageLocation_sd);
			}
		} else {
			// The leading slash makes the first element empty: "/storage/emulated/0/Pictures"
			// splits into "", "storage", "emulated", "0", "Pictures", so skipping 4 leaves
			// "/Pictures"; "/storage/21B1-0304/MyPictures" skips 3 and leaves "/MyPictures";
			// tree/raw skips 8.
			String[] splitted = destinationDir.getAbsolutePath().split("/");
			//example: storage/emulated/0/Pictures
			//example: storage/21B1-0304/MyPictures
			int skipDirs = 3;
			if (contentUriString.contains("tree/primary") || contentUriString.contains("tree/home") || contentUriString.contains("tree/downloads") || contentUriString.contains("tree/raw")) {
				summary = getString(R.string.storageLocation_device);
				skipDirs = 4;
				if (contentUriString.contains("tree/raw"))
					skipDirs += 4;
			} else {
				summary = getString(R.string.storageLocation_sd);
			}
			for (int i = skipDirs; i < splitted.length; ++i) {
				if (i < splitted.length) {
					summary += "/" + splitted[i];
				}
			}
		}

		Preference preference = findPreference(what == DeviceInfo.MediaType.audio ? "storageLocationAudio" : "storageLocation");

		preference.setSummary(summary);
	}

	private void refreshStorageSummary(DeviceInfo.MediaType what) {
		final String contentUriString = storage.getStorageLocation(what);
		updateStorageSummary(contentUriString, what);
	}

	/**
	 * An empty tag returns the context unchanged; otherwise the tag is used as a language code,
	 * set as the process default and applied through a new configuration context, with LocaleList
	 * from API 24.
	 */
	private static Context applyLocale(Context context, String languageTag) {
		final Resources resources = context.getResources();
		final Configuration config = resources.getConfiguration();
		android.os.LocaleList appLocale;
		if (!"".equals(languageTag)) {
			final Locale locale = new Locale(languageTag);
			Locale.setDefault(locale);
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				appLocale = new android.os.LocaleList(locale);
				android.os.LocaleList.setDefault(appLocale);
				config.setLocales(appLocale);
			} else {
				config.setLocale(locale);
			}
            context = context.createConfigurationContext(config);
		}
		return context;
	}

	/**
	 * Returns early while fun is null. For premium users the purchase, trial and comparison items
	 * are removed and the title gains the premium word.
	 */
	private synchronized void updateUi() {
		if (fun == null) {
			BillingDiagnostics.logMessage("PrefActivity.updateUi() fun == null -> return");
			return;
		}
		BillingDiagnostics.logMessage("PrefActivity.updateUi()");
		fun.refresh();
		Preference prf_premium = findPreference("get_premium");

		PreferenceScreen prefscreen = this.getPreferenceScreen();

		boolean isPremium = BillingManager.isPremium(this);
		this.setTitle(getString(R.string.app_name) + (isPremium ? (" " + getString(R.string.premium)) : "") + "" + "");
		if (isPremium) {
			if (prf_premium != null)
				prefscreen.removePreference(prf_premium);
			Preference prf_trial = findPreference("trial");
			if (prf_trial != null)
				prefscreen.removePreference(prf_trial);
			Preference prf_diff = findPreference("free_vs_premium");
			if (prf_diff != null)
				prefscreen.removePreference(prf_diff);
		} else {
			if (prf_premium != null) {
				// During the call from onCreate billing is still null, so the price appears only
				// on a later call, such as after onPremiumStatusReady.
				if (billing != null && !billing.subPrice.isEmpty()) {
					prf_premium.setTitle(getString(R.string.get_premium) + " (~ " + billing.subPrice + ")");
				}
				final PrefActivity act = this;
				prf_premium.setOnPreferenceClickListener(v -> act.onGetPremiumClick(v));
			}

			Preference prf_trial = findPreference("trial");
			if (prf_trial != null) {
				if (!BillingManager.isTrialActive(this, null))
					prefscreen.removePreference(prf_trial);
			}
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(newBase);
		final String chosenLang = prefs.getString("uiLang", "");
		super.attachBaseContext(applyLocale(newBase, chosenLang));
	}

	@Override
	public Context getContext() {
		BillingDiagnostics.logMessage("PrefActivity.getContext()");
		return this;
	}

	@Override
	public void onPremiumStatusReady() {
		BillingDiagnostics.logMessage("PrefActivity.updateData()");
		// Posted to the UI thread because the preferences and title must be changed there.
		if (fun == null) {
			return;
		}
		PrefActivity activity = PrefActivity.this;
		activity.runOnUiThread(() -> activity.refreshUi());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 4200:
			case 4201:
				if (resultCode == RESULT_OK && data != null) {
					// Get the URI of the selected directory
					Uri uri = data.getData();
					if (uri == null)
						break;
					String contentUriString = uri.toString();
					// Only the read and write grant bits are kept, the flags
					// takePersistableUriPermission accepts.
					final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					DeviceInfo.MediaType target = (requestCode == 4201) ? DeviceInfo.MediaType.audio : DeviceInfo.MediaType.image;
					try {
						getContentResolver().takePersistableUriPermission(uri, takeFlags);
						// Before API 26 a downloads-provider folder is rejected after the grant:
						// the message shows and break leaves the switch without saving.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
							String authority = uri.getAuthority();
							if (authority != null && authority.equals("com.android.providers.downloads.documents")) {
								this.showMessage(R.string.saf_permission_failed);
								break;
							}
						}
						storage.setStorageLocation(contentUriString, target);
						updateStorageSummary(contentUriString, target);
					} catch (SecurityException e) {
						// If a folder is already stored, the old location stays and no message
						// appears.
						BillingDiagnostics.logThrowable(e);
						//only report the failure if no location is set yet
						if (storage.getStorageLocation(target).isEmpty()) {
							this.showMessage(R.string.saf_permission_failed);
						}
					}
				}
				break;
			case 4202:
				// The intro has closed, so the preferences it deferred are wired now.
				initPreferences();
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BillingDiagnostics.logMessage("PrefActivity.onCreate()");
		addPreferencesFromResource(R.xml.preference);
		final PrefActivity act = this;
		findPreference("show_info").setOnPreferenceClickListener(prf -> act.onShowInfoClick(prf));
		// storage must exist before the summaries below are refreshed.
		storage = new MediaStorage(getBaseContext());

		Preference prf = findPreference("storageLocation");
		if (prf != null) {
			prf.setOnPreferenceClickListener(v -> act.onImageStorageClick(v));
			refreshStorageSummary(DeviceInfo.MediaType.image);
		}
		prf = findPreference("storageLocationAudio");
		if (prf != null) {
			prf.setOnPreferenceClickListener(v -> act.onAudioStorageClick(v));
			refreshStorageSummary(DeviceInfo.MediaType.audio);
		}
		// Started before updateUi so its active-trial check sees the trial.
		BillingManager.startTrial(this);
		updateUi();

		if (IntroActivity.wasIntroduced(this)) {
			initPreferences();
		} else {
			IntroActivity.startIntroForResult(this);
		}
		// Assigned last; onResume, which follows onCreate, relies on it being set.
		billing = BillingManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		BillingDiagnostics.logMessage("PrefActivity.onDestroy()");
		if (billing != null) {
			billing.dispose();
			billing = null;
		}
		BillingDiagnostics.logMessage("PrefActivity.onDestroy() super");
		super.onDestroy();
		BillingDiagnostics.logMessage("PrefActivity.Destroyed");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BillingDiagnostics.logMessage("PrefActivity.onResume()");
		// Purchases are restored on every resume.
		billing.restorePurchases(this);
		// Requests driven by the inherited needsPermissions and needsBackground flags wait until
		// the intro has been completed.
		if ((needsPermissions || needsBackground) && IntroActivity.wasIntroduced(this)) {
			if (needsPermissions) {
				askPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (needsBackground)
				requestBackground();
		}

	}

}
