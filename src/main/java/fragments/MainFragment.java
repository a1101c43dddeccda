package fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import roza.obvera.MainWearActivity;
import roza.obvera.R;
import roza.obvera.SoundPlayer;

/**
 * The main screen: the phone camera's state that the phone sent, and the last detection. A tap opens the menu;
 * the talk control streams the watch's microphone to the phone; the wrist gesture takes a photo.
 */
public class MainFragment extends BaseFragment {
	/**
	 * The request code of the microphone's permission request.
	 */
	private static final int REQUEST_GET_CAMERA_PERMISSION = 101;
	private byte detectorType = 1;
	/**
	 * Shows as -1 until the phone's flash mode arrives.
	 */
	private int flashMode = -1;
	private boolean flashAvailable;
	private int cameraType;
	private int detected;
	private TextView status;
	private ToggleButton talk;
	private SoundPlayer soundPlayer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View screen = inflater.inflate(R.layout.fragment_main, container, false);
		status = screen.findViewById(R.id.status);
		status.setOnClickListener(view -> activity().showMenu());
		talk = screen.findViewById(R.id.talk);
		talk.setOnCheckedChangeListener((button, on) -> {
			if (!on) {
				stopTalking();
			} else if (requireContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				// The answer goes to the activity, since the activity is what asks.
				requireActivity().requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_GET_CAMERA_PERMISSION);
			} else {
				onPermissionGranted();
			}
		});
		show();
		return screen;
	}

	@Override
	public void onDestroyView() {
		// Stops the microphone stream so it does not outlive the view.
		stopTalking();
		// Cleared so show() after the view is gone does nothing; the settings still land in the
		// fields.
		status = null;
		talk = null;
		super.onDestroyView();
	}

	private void show() {
		if (status != null) {
			String text = getString(R.string.main_status, detectorType, flashMode, flashAvailable ? 1 : 0, cameraType);
			// Any nonzero detection adds the detection line under the state.
			status.setText(detected == 0 ? text : text + "\n" + getString(R.string.detectors_detected));
		}
	}

	/** the microphone may be used: the talk control streams it to the phone */
	public void onPermissionGranted() {
		MainWearActivity activity = activity();
		// Local copies, so the listener keeps the button and activity it was made with.
		ToggleButton button = talk;
		soundPlayer = new SoundPlayer(activity, new SoundPlayer.SoundPlayerListener() {
			@Override
			public void onStopped() {
				// Posted because onStopped may come off the main thread; unchecking fires the
				// checked-change listener, which calls stopTalking.
				button.post(() -> button.setChecked(false));
			}

			@Override
			public void onAudio(byte[] buffer) {
				activity.sendAudio(buffer);
			}

			@Override
			public void onStarted() {
			}
		});
	}

	private void stopTalking() {
		if (soundPlayer != null) {
			soundPlayer.stop();
			soundPlayer = null;
		}
	}

	@Override
	public boolean handleKeyUp(int keyCode, KeyEvent event) {
		// False: no key is consumed here.
		return false;
	}

	@Override
	public void handleWristGesture() {
		// 10, the same code as the menu's photo command.
		activity().sendMessage((byte) 10);
	}

	/** a detection: 2 sound, 3 motion */
	public void onDetectAction(int detectedValue) {
		detected = detectedValue;
		show();
	}

	/** the detector type */
	public void applyStateSetting(byte detectorType) {
		this.detectorType = detectorType;
		show();
	}

	/** the flash mode */
	public void applyNumberSetting(int flashMode) {
		this.flashMode = flashMode;
		show();
	}

	/** whether the camera has a flash */
	public void applySwitchSetting(boolean flashAvailable) {
		this.flashAvailable = flashAvailable;
		show();
	}

	/** the camera type code */
	public void applyLevelSetting(int cameraType) {
		this.cameraType = cameraType;
		show();
	}
}
