package roza.obvera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/**
 * Makes the intro's picture slides.
 */
public class SlideFactory {

	/** the activity that shows the slides */
	public interface SlideEventListener {
	}

	public static Fragment createSlide(int drawable) {
		Slide slide = new Slide();
		Bundle args = new Bundle();
		args.putInt("drawable", drawable);
		slide.setArguments(args);
		return slide;
	}

	/** a slide that shows one picture */
	public static class Slide extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ImageView image = new ImageView(inflater.getContext());
			image.setImageResource(getArguments().getInt("drawable"));
			return image;
		}
	}
}
