package fragments;

import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.google.android.gms.wearable.MessageEvent;

/**
 * A screen of the watch app: the phone's messages, the keys and the wrist gesture go to the screen shown.
 */
public class BaseFragment extends Fragment {

	public void handleMessage(MessageEvent messageEvent) {
	}

	/** @return whether the screen took the key */
	public boolean handleKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	public void handleWristGesture() {
	}
}
