package fragments;

/**
 * The screen of the camera's view.
 */
public class CameraHost extends BaseFragment {
}
