package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.model.SliderPage;

/**
 * Stand-in for AppIntro's slide: a title, a picture and a description on a coloured background.
 */
public class AppIntroFragment extends Fragment {

	public static AppIntroFragment newInstance(SliderPage page) {
		Bundle args = new Bundle();
		args.putString("title", page.getTitle());
		args.putString("desc", page.getDescription());
		args.putInt("drawable", page.getImageDrawable());
		args.putInt("title_color", page.getTitleColor());
		args.putInt("desc_color", page.getDescColor());
		args.putInt("bg_color", page.getBgColor());
		AppIntroFragment slide = new AppIntroFragment();
		slide.setArguments(args);
		return slide;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		LinearLayout layout = new LinearLayout(inflater.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(args.getInt("bg_color"));
		TextView title = new TextView(inflater.getContext());
		title.setText(args.getString("title"));
		title.setTextColor(args.getInt("title_color"));
		ImageView image = new ImageView(inflater.getContext());
		image.setImageResource(args.getInt("drawable"));
		TextView description = new TextView(inflater.getContext());
		description.setText(args.getString("desc"));
		description.setTextColor(args.getInt("desc_color"));
		layout.addView(title);
		layout.addView(image);
		layout.addView(description);
		return layout;
	}
}
