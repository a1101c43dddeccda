package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import common.AppSettings;
import roza.obvera.R;
import roza.obvera.SettingsActivity;

/**
 * The screen of the menu: the phone camera's commands, the other screens and the watch's settings.
 */
public class MenuFragment extends BaseFragment {
	private static final int REQUEST_SETTINGS = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View screen = inflater.inflate(R.layout.fragment_menu, container, false);
		command(screen, R.id.photo, 10);
		command(screen, R.id.video, 11);
		command(screen, R.id.sound_recording, 12);
		command(screen, R.id.camera_type, 17);
		command(screen, R.id.detector_none, 40, 1);
		command(screen, R.id.detector_motion, 40, 2);
		command(screen, R.id.detector_sound, 40, 3);
		command(screen, R.id.detector_both, 40, 4);
		command(screen, R.id.listen, 19);
		command(screen, R.id.copy_to_watch, 18);
		command(screen, R.id.delete_file, 15);
		command(screen, R.id.get_premium, 6);
		screen.findViewById(R.id.switch_camera).setOnClickListener(view -> {
			activity().switchCamera(1);
			activity().sendMessage((byte) 16);
		});
		screen.findViewById(R.id.camera_controls).setOnClickListener(view -> activity().showPanel());
		screen.findViewById(R.id.camera_view).setOnClickListener(view -> activity().showCameraView());
		screen.findViewById(R.id.watch_settings).setOnClickListener(view ->
				startActivityForResult(new Intent(getContext(), SettingsActivity.class), REQUEST_SETTINGS));
		AppSettings settings = AppSettings.getInstance(requireContext());
		screen.findViewById(R.id.get_premium).setVisibility(settings.isEnabled() ? View.GONE : View.VISIBLE);
		settings.release();
		return screen;
	}

	/** the settings screen tells which group of settings changed: 11 photo and video, 12 sensitivities */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppSettings settings = AppSettings.getInstance(requireContext());
		if (resultCode == 11) {
			activity().sendText("\u0005;" + settings.getString(R.string.photo_size_key) + ";"
					+ settings.getString(R.string.video_type_key));
		} else if (resultCode == 12) {
			activity().sendBytes(new byte[]{43, Byte.parseByte(settings.getString(R.string.motion_sens_key)),
					Byte.parseByte(settings.getString(R.string.noise_sens_key))});
		}
		settings.release();
	}
}
