package v0;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for androidx wear-input's button icons and labels (not served): it knows no hardware buttons, so the
 * callers show their own fallback.
 */
public class IconUtils {

	public static Drawable getDrawable(Context context, int keyCode) {
		return null;
	}

	public static CharSequence getTitle(Context context, int keyCode) {
		return null;
	}
}
