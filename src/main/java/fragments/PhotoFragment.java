package fragments;

/**
 * The screen of a sound recording in progress: as a video's.
 */
public class PhotoFragment extends VideoFragment {
}
