package fragments;

/**
 * The screen of the panel of the camera's controls.
 */
public class PanelFragment extends BaseFragment {
}
