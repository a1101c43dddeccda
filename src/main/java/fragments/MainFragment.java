package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import roza.obvera.R;

/**
 * The main screen: the phone camera's state that the phone sent, and the last detection.
 */
public class MainFragment extends BaseFragment {
	private byte detectorType = 1;
	private int flashMode = -1;
	private boolean flashAvailable;
	private int cameraType;
	private int detected;
	private TextView status;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		status = new TextView(inflater.getContext());
		show();
		return status;
	}

	@Override
	public void onDestroyView() {
		status = null;
		super.onDestroyView();
	}

	private void show() {
		if (status != null) {
			String text = getString(R.string.main_status, detectorType, flashMode, flashAvailable ? 1 : 0, cameraType);
			status.setText(detected == 0 ? text : text + "\n" + getString(R.string.detectors_detected));
		}
	}

	public void onPermissionGranted() {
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
