package base;

import androidx.fragment.app.FragmentActivity;

/**
 * The watch app's activities' base.
 */
public class BaseActivity extends FragmentActivity {
}
