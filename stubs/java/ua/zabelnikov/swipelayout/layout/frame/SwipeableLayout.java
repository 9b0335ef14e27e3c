package ua.zabelnikov.swipelayout.layout.frame;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import ua.zabelnikov.swipelayout.layout.listener.OnLayoutPercentageChangeListener;
import ua.zabelnikov.swipelayout.layout.listener.OnLayoutSwipedListener;

/**
 * Stand-in for the zabelnikov swipe-layout SwipeableLayout (not on Maven Central): a FrameLayout
 * that follows a vertical drag, reports how far it is dragged, and on release either counts as
 * swiped away (dragged past a quarter of its height) or springs back.
 */
public class SwipeableLayout extends FrameLayout {
    private OnLayoutPercentageChangeListener percentageChangeListener;
    private OnLayoutSwipedListener swipedListener;
    private final int touchSlop;
    private float startY;
    private boolean dragging;

    public SwipeableLayout(Context context) {
        this(context, null);
    }

    public SwipeableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnLayoutPercentageChangeListener(OnLayoutPercentageChangeListener listener) {
        this.percentageChangeListener = listener;
    }

    public void setOnSwipedListener(OnLayoutSwipedListener listener) {
        this.swipedListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startY = event.getRawY();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getRawY() - startY) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dy = event.getRawY() - startY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                setTranslationY(dy);
                if (percentageChangeListener != null && getHeight() > 0) {
                    percentageChangeListener.percentageY(Math.min(1f, Math.abs(dy) / getHeight()));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (getHeight() > 0 && Math.abs(dy) > getHeight() / 4f && swipedListener != null) {
                    swipedListener.onLayoutSwiped();
                } else {
                    animate().translationY(0).setDuration(200).start();
                    if (percentageChangeListener != null) {
                        percentageChangeListener.percentageY(0f);
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
