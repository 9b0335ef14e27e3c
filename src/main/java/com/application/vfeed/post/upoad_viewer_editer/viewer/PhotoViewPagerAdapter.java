/*
 * Backs a ViewPager of photos drawn from a shared list of AttachmentModel. Tapping a page toggles
 * that attachment's checked flag, and each toggle reports the checked attachments to the click
 * listener. Each page is inflated on demand, gets its bitmap loaded off the main thread, and sits
 * in a SwipeableLayout whose vertical drag fades a colour frame and whose completed swipe goes to
 * the swipe listener. A drag blocks taps through the adapter-wide canClick flag. The click
 * listener must be set before any tap or updateButtons call, since both call it unchecked.
 */
package com.application.vfeed.post.upoad_viewer_editer.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.application.vfeed.R;
import com.application.vfeed.post.AttachmentModel;
import com.application.vfeed.post.adapters.ImageRecyclerAdapter;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import ua.zabelnikov.swipelayout.layout.frame.SwipeableLayout;
import ua.zabelnikov.swipelayout.layout.listener.OnLayoutPercentageChangeListener;
import ua.zabelnikov.swipelayout.layout.listener.OnLayoutSwipedListener;

public class PhotoViewPagerAdapter extends PagerAdapter {

    private Context context;
    private OnLayoutSwipedListener onLayoutSwipedListener;
    private OnPositionChangeListener onPositionChangeListener;

    private Disposable timerClickObservable = null;
    /**
     * Pending timer that re-enables taps; it is replaced on each drag change and disposed by
     * destroy().
     */
    private Disposable timerClearObservable = null;
    /**
     * Shared by all pages, so a drag on any page blocks taps on every page until the timer fires.
     */
    boolean canClick = true;

    /**
     * The same list instance the caller passed in; checkClick changes its items' checked flags, so
     * the caller sees the toggles through getItems().
     */
    public ArrayList<AttachmentModel> attachmentModels;
    private ImageRecyclerAdapter.ItemClickListener mClickListener;

    public PhotoViewPagerAdapter(Context context, ArrayList<AttachmentModel> attachmentModels) {
        this.context = context;
        this.attachmentModels = attachmentModels;
        notifyDataSetChanged();
    }

    public void setOnLayoutSwipedListener(OnLayoutSwipedListener onLayoutSwipedListener) {
        this.onLayoutSwipedListener = onLayoutSwipedListener;
    }

    public void setOnPositionChangeListener(OnPositionChangeListener listener) {
        this.onPositionChangeListener = listener;
    }

    public ArrayList<AttachmentModel> getItems() {
        return attachmentModels;
    }

    public void setClickListener(ImageRecyclerAdapter.ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
        // Reports at once so the listener's UI reflects checks already present in the list.
        updateButtons();
    }

    /**
     * Collects the checked models in list order and hands them to the click listener; e.g. items 0
     * to 3 with 1 and 3 checked yield [item1, item3].
     */
    public void updateButtons() {
        ArrayList<AttachmentModel> resultAttachmentModels = new ArrayList<>();
        for (int i = 0; i < attachmentModels.size(); i++) {
            if (attachmentModels.get(i).isChecked()) {
                resultAttachmentModels.add(attachmentModels.get(i));
            }
        }
        mClickListener.onItemClick(resultAttachmentModels);
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        if (onPositionChangeListener != null) {
            onPositionChangeListener.onChange(position);
        }
    }

    @Override
    public View instantiateItem(final ViewGroup container, final int position) {

        // Inflated without a parent; it is attached by container.addView below and returned as the
        // page key that isViewFromObject compares by identity.
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_upload_viewer, null);

        ImageView imageView = view.findViewById(R.id.imageView);
        showPhoto(imageView, attachmentModels.get(position).getUrl());
        final View colorFrame = view.findViewById(R.id.colorContainer);

        SwipeableLayout swipeableLayout = view.findViewById(R.id.swipeableLayout);
        swipeableLayout.setOnLayoutPercentageChangeListener(new OnLayoutPercentageChangeListener() {
            // Alpha the previous animation ended at, used as the start of the next so successive
            // fades join up.
            float lastAlpha = 1.0f;
            float hist = -100.0f;

            @Override
            public void percentageY(float percentageY) {

                // Halving maps a full drag (percentageY 1.0) to alpha 0.5; e.g. 0.6 gives 1 - 0.3
                // = 0.7, animated from the last alpha over 300 ms.
                float alphaCorrector = percentageY / 2.0f;
                AlphaAnimation animation = new AlphaAnimation(lastAlpha, 1.0f - alphaCorrector);
                animation.setDuration(300);
                colorFrame.startAnimation(animation);
                lastAlpha = 1.0f - alphaCorrector;
                canClick = false;

                // Clicks stay blocked while swiping and are re-enabled 200 ms after the last change
                if (timerClearObservable != null) {
                    timerClearObservable.dispose();
                }
                // The interval's first tick comes after 200 ms and the subscriber disposes its own
                // subscription on it, so it acts as a one-shot timer that each new drag change
                // restarts.
                timerClearObservable = Observable.interval(200, TimeUnit.MILLISECONDS)
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((Long tick) -> {
                            canClick = true;
                            if (timerClearObservable != null) {
                                timerClearObservable.dispose();
                            }
                        });
            }
        });

        swipeableLayout.setOnSwipedListener(new OnLayoutSwipedListener() {
            @Override
            public void onLayoutSwiped() {
                // Checked at swipe time, so the listener may be set after pages already exist.
                if (onLayoutSwipedListener != null) {
                    onLayoutSwipedListener.onLayoutSwiped();
                }
            }
        });

        // PagerAdapter's default getItemPosition keeps pages across data changes, so this captured
        // position serves the page for its whole life. A tap while canClick is false (during a
        // drag and 200 ms after it) is ignored.
        view.findViewById(R.id.click_layout).setOnClickListener((View v) -> {
            if (canClick) {
                checkClick(position);
            }
        });

        container.addView(view);
        return view;
    }

    /**
     * Called from the activity's onDestroy so a pending re-enable timer does not fire afterwards.
     */
    public void destroy() {
        if (timerClickObservable != null) {
            timerClickObservable.dispose();
        }
        if (timerClearObservable != null) {
            timerClearObservable.dispose();
        }
    }

    /**
     * Flips the flag of the model at position, then reports the checked list the same way
     * updateButtons does; position must be inside the list.
     */
    public void checkClick(int position) {
        if (attachmentModels.get(position).isChecked()) {
            attachmentModels.get(position).setChecked(false);
        } else {
            attachmentModels.get(position).setChecked(true);
        }
        ArrayList<AttachmentModel> resultAttachmentModels = new ArrayList<>();
        for (int i = 0; i < attachmentModels.size(); i++) {
            if (attachmentModels.get(i).isChecked()) {
                resultAttachmentModels.add(attachmentModels.get(i));
            }
        }
        mClickListener.onItemClick(resultAttachmentModels);
    }

    /**
     * Runs getBitmap on the io scheduler and sets the bitmap on the main thread; onError is empty,
     * so a failed load leaves the image view as inflated.
     */
    private void showPhoto(final ImageView imageView, String outputUrl) {
        Observable.just(outputUrl).map(new Function<String, Bitmap>() {
            @Override
            public Bitmap apply(String url) throws Exception {
                return getBitmap(url);
            }
        }).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Bitmap>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    private Bitmap getBitmap(String inputUrl) {
        // Runs on the io thread from showPhoto: the bitmap from Utils.getBitmapSdcard is passed
        // through Utils.scaleDown.
        Bitmap bitmap = Utils.getBitmapSdcard(inputUrl);
        return Utils.scaleDown(bitmap);
    }


    @Override
    public int getCount() {
        // The page count follows the list size, so the list should only change size together with
        // a notifyDataSetChanged call.
        return attachmentModels.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object here is the page view that instantiateItem returned.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }
}
