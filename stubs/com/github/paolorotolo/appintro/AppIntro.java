package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for AppIntro (the one on Maven Central needs the old support library): shows the added slides one at
 * a time with skip, next and done, and asks the permissions given to askForPermissions when their slide is reached.
 */
public class AppIntro extends FragmentActivity {

	private final List<Fragment> slides = new ArrayList<>();
	private final Map<Integer, String[]> permissions = new HashMap<>();
	private int position = -1;
	private int selectedColor;
	private FrameLayout frame;
	private TextView indicator;
	private Button skip, next, done;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		frame = new FrameLayout(this);
		frame.setId(View.generateViewId());
		layout.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout bar = new LinearLayout(this);
		skip = new Button(this);
		skip.setText("SKIP");
		skip.setOnClickListener(v -> onSkipPressed(current()));
		indicator = new TextView(this);
		next = new Button(this);
		next.setText("NEXT");
		// Slides change only through this button, with no way back; AppIntro's pager also lets the
		// user swipe.
		next.setOnClickListener(v -> show(position + 1));
		done = new Button(this);
		done.setText("DONE");
		done.setOnClickListener(v -> onDonePressed(current()));
		bar.addView(skip);
		bar.addView(indicator);
		bar.addView(next);
		bar.addView(done);
		layout.addView(bar);
		setContentView(layout);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		show(0);
	}

	private Fragment current() {
		return position >= 0 && position < slides.size() ? slides.get(position) : null;
	}

	private void show(int newPosition) {
		if (newPosition >= slides.size()) {
			return;
		}
		Fragment old = current();
		position = newPosition;
		getSupportFragmentManager().beginTransaction().replace(frame.getId(), slides.get(position)).commitNow();
		// Shows the position as text such as 2 / 5, where AppIntro draws indicator dots.
		indicator.setText((position + 1) + " / " + slides.size());
		indicator.setTextColor(selectedColor);
		boolean last = position == slides.size() - 1;
		next.setVisibility(last ? View.GONE : View.VISIBLE);
		done.setVisibility(last ? View.VISIBLE : View.GONE);
		onSlideChanged(old, slides.get(position));
		String[] asked = permissions.remove(position + 1);
		if (asked != null) {
			requestPermissions(asked, 1);
		}
	}

	public void addSlide(Fragment slide) {
		slides.add(slide);
	}

	public List<Fragment> getSlides() {
		return slides;
	}

	/** asks the permissions when the slide with that number (counted from 1) is reached */
	public void askForPermissions(String[] permissions, int slideNumber) {
		this.permissions.put(slideNumber, permissions);
	}

	/**
	 * The unselected color is ignored here; AppIntro colors the unselected dots with it.
	 */
	public void setIndicatorColor(int selectedColor, int unselectedColor) {
		this.selectedColor = selectedColor;
	}

	public void setColorSkipButton(int color) {
		skip.setTextColor(color);
	}

	public void setNextArrowColor(int color) {
		next.setTextColor(color);
	}

	public void setColorDoneText(int color) {
		done.setTextColor(color);
	}

	public void showSkipButton(boolean show) {
		skip.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void onSkipPressed(Fragment currentFragment) {
	}

	public void onDonePressed(Fragment currentFragment) {
	}

	public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
	}
}
