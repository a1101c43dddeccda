package fragments;

/**
 * The screen of a sound recording in progress.
 */
public class PhotoFragment extends BaseFragment {
}
