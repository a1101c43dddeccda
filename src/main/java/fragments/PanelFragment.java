package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.wearable.MessageEvent;

import roza.obvera.R;

/**
 * The screen of the panel of the camera's controls: zoom, the flash screen's brightness, full screen, flash.
 */
public class PanelFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View screen = inflater.inflate(R.layout.fragment_panel, container, false);
		command(screen, R.id.zoom_in, 31);
		command(screen, R.id.zoom_out, 32);
		// The same code, 21, with 3 brighter, 2 darker, 1 default.
		command(screen, R.id.brighter, 21, 3);
		command(screen, R.id.darker, 21, 2);
		command(screen, R.id.default_brightness, 21, 1);
		command(screen, R.id.full_screen, 23);
		// Each flash mode has its own code, 100 to 103, with no argument.
		command(screen, R.id.flash_auto, 100);
		command(screen, R.id.flash_on, 101);
		command(screen, R.id.flash_off, 102);
		command(screen, R.id.torch, 103);
		return screen;
	}

	/** the phone's 10: the zoom reached its limit */
	@Override
	public void handleMessage(MessageEvent messageEvent) {
		// Only the first byte is read; other codes are ignored.
		if (messageEvent.getData()[0] == 10) {
			activity().showInfoResource(R.string.limit_reached);
		}
	}
}
