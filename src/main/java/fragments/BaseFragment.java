package fragments;

import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.wearable.MessageEvent;

import common.AppSettings;
import roza.obvera.MainWearActivity;
import roza.obvera.R;

/**
 * A screen of the watch app: the phone's messages, the keys and the wrist gesture go to the screen shown.
 */
public class BaseFragment extends Fragment {

	public void handleMessage(MessageEvent messageEvent) {
	}

	/**
	 * On a screen but the main one, the key returns to the main screen when the back button setting says so.
	 *
	 * @return whether the screen took the key
	 */
	public boolean handleKeyUp(int keyCode, KeyEvent event) {
		AppSettings settings = AppSettings.getInstance(requireContext());
		boolean toMainScreen = "1".equals(settings.getString(R.string.back_button_key));
		settings.release();
		if (toMainScreen) {
			activity().returnToMainScreen();
		}
		return toMainScreen;
	}

	public void handleWristGesture() {
	}

	protected MainWearActivity activity() {
		return (MainWearActivity) getActivity();
	}

	/** a tap on the screen's view sends the command to the phone */
	protected void command(View screen, int viewId, int... command) {
		byte[] bytes = new byte[command.length];
		for (int i = 0; i < command.length; i++) {
			bytes[i] = (byte) command[i];
		}
		screen.findViewById(viewId).setOnClickListener(view -> activity().sendBytes(bytes));
	}
}
