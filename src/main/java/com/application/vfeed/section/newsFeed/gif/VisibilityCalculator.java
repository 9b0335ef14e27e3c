package com.application.vfeed.section.newsFeed.gif;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;

import com.application.vfeed.section.newsFeed.NewsFeedAdapter;
import com.application.vfeed.utils.DisplayMetrics;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Chooses which visible feed item should play its gif, and tells the adapter only when that choice
 * changes.
 */
public class VisibilityCalculator {

    private RecyclerView recyclerView;
    private int middleScreen = DisplayMetrics.getHeight() / 4;
    private Result result;

    private interface Result {
        void onResult(int itemPosition);
    }


    public VisibilityCalculator(NewsFeedAdapter newsFeedAdapter, RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.result = itemPosition -> {
            if (itemPosition != currentPosition) {
                newsFeedAdapter.playGifItem(itemPosition);
            }
            currentPosition = itemPosition;
        };
    }

    /**
     * -10 matches no adapter position, so after construction or clearCurrentPosition the next
     * result always plays.
     */
    int currentPosition = -10;

    public void update(int firstVisiblePosition, int lastVisiblePosition) {
        // observeOn comes before map, so choosePosition runs on the main thread, where view holders
        // may be read. Any exception from choosePosition, such as no holder bound at last, is only
        // printed.
        Single.just(1).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .map(integer -> choosePosition(firstVisiblePosition, lastVisiblePosition))
                .subscribe(aBoolean -> {
                }, throwable -> throwable.printStackTrace());
    }

    public void clearCurrentPosition() {
        currentPosition = -10;
    }

    private boolean choosePosition(int first, int last) {

        // Одновременное отображение 1 элемента, значит вернуть его
        if (first == last) {
            result.onResult(first);
            return true;
        }
        // Отображается больше двух элементов, значит вернуть следующий за первым
        if (last - first > 1) {
            result.onResult(first + 1);
            return true;
        }

        // В остальных случах первый или последний элемент существуют, значит
        // вернуть путем расчета, какой больше отображается
        Rect rect = new Rect();
        // Only reached when exactly two neighbouring items are visible.
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForLayoutPosition(last);
        viewHolder.itemView.getLocalVisibleRect(rect);

        // то смотрим сколько отображается снизу
        if (rect.centerY() / 2 > middleScreen / 2) {
            result.onResult(last);
            return true;
        } else {
            result.onResult(first);
            return true;
        }
    }
}
