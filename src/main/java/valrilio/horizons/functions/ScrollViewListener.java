package valrilio.horizons.functions;

/**
 * Implement in your activity/fragment/view to handle scroll callbacks
 * from your {@link ObservableScrollView}
 */
public interface ScrollViewListener {

    /**
     * x and y are the new scroll offsets, oldx and oldy the previous ones.
     */
    void onScrollChanged(ObservableScrollView scrollView,
                         int x, int y, int oldx, int oldy);
}
