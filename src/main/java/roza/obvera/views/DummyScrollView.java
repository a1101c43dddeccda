package roza.obvera.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that always reports that it can scroll horizontally.
 */
public class DummyScrollView extends ScrollView {

  public DummyScrollView(Context context, AttributeSet attrs) {
	super(context, attrs);
  }

  @Override
  public boolean canScrollHorizontally(int direction) {
    // Ignores direction and content and returns true for every direction.
    return true;
  }
}
