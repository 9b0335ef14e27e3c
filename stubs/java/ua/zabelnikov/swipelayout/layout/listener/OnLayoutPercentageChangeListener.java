package ua.zabelnikov.swipelayout.layout.listener;

/**
 * Stand-in for the zabelnikov swipe-layout listener (not on Maven Central): told how far the layout
 * is dragged vertically, from 0 (in place) to 1 (a full height away).
 */
public interface OnLayoutPercentageChangeListener {
    void percentageY(float percentageY);
}
