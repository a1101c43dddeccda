package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.wearable.MessageEvent;

import roza.obvera.R;

/**
 * The screen of a recording in progress: pause or resume, done; the wrist gesture ends the recording.
 */
public class VideoFragment extends BaseFragment {
	private TextView state;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View screen = inflater.inflate(R.layout.fragment_recording, container, false);
		state = screen.findViewById(R.id.recording_state);
		command(screen, R.id.pause_resume, 13);
		command(screen, R.id.done, 14);
		return screen;
	}

	@Override
	public void onDestroyView() {
		// Cleared so a message arriving after the view is gone changes nothing.
		state = null;
		super.onDestroyView();
	}

	/** the phone's 3: recording, 4: paused */
	@Override
	public void handleMessage(MessageEvent messageEvent) {
		// The null check holds for messages that come after onDestroyView; codes other than 3 and
		// 4 are ignored.
		if (state != null && messageEvent.getData()[0] == 3) {
			state.setText(R.string.recording);
		} else if (state != null && messageEvent.getData()[0] == 4) {
			state.setText(R.string.paused);
		}
	}

	@Override
	public void handleWristGesture() {
		// 14, the same code as the done button.
		activity().sendMessage((byte) 14);
	}
}
