/*
 * Inflates layout main without a parent, so the root's layout parameters are not applied until it
 * is attached, and keeps that root view.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;

import roza.obvera.R;

/**
 * The views of layout main.
 */
public class MainBinding {
	private final View root;

	private MainBinding(View root) {
		this.root = root;
	}

	public static MainBinding inflate(LayoutInflater inflater) {
		return new MainBinding(inflater.inflate(R.layout.main, null, false));
	}

	public View getRoot() {
		return root;
	}
}
