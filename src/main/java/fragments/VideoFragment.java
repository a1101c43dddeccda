package fragments;

/**
 * The screen of a recording in progress.
 */
public class VideoFragment extends BaseFragment {
}
