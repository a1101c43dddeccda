package fragments;

/**
 * The screen of the menu.
 */
public class MenuFragment extends BaseFragment {
}
