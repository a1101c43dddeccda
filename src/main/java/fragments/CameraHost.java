package fragments;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.wearable.MessageEvent;

import roza.obvera.R;

/**
 * The screen of the camera's view: a swipe moves the focus point one step in its direction, the vertical step
 * up-positive as the phone takes it.
 */
public class CameraHost extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GestureDetector swipes = new GestureDetector(inflater.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent event) {
				// Returning true from onDown keeps the gesture with this detector; false would
				// drop the rest of it, and onFling would never come.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
				float dx = end.getX() - start.getX();
				// Screen y grows downward, so start minus end makes an upward swipe positive.
				float dy = start.getY() - end.getY();
				double length = Math.hypot(dx, dy);
				// Each step is a rounded component of the unit vector, so -1, 0 or 1: a swipe of
				// dx 30, dy 40 gives 0.6 and 0.8, so 1 and 1; dx 40, dy 10 gives 1 and 0.
				activity().sendBytes(new byte[]{22, (byte) Math.round(dx / length), (byte) Math.round(dy / length)});
				return true;
			}
		});
		View screen = new View(inflater.getContext());
		screen.setOnTouchListener((view, event) -> swipes.onTouchEvent(event));
		return screen;
	}

	/** the phone's 10: the focus point reached its limit */
	@Override
	public void handleMessage(MessageEvent messageEvent) {
		if (messageEvent.getData()[0] == 10) {
			activity().showInfoResource(R.string.limit_reached);
		}
	}
}
