package ua.zabelnikov.swipelayout.layout.listener;

/**
 * Stand-in for the zabelnikov swipe-layout listener (not on Maven Central): told when the layout
 * has been swiped away.
 */
public interface OnLayoutSwipedListener {
    void onLayoutSwiped();
}
