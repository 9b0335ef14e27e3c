package com.application.vfeed.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.application.vfeed.R;
import com.application.vfeed.activity.util.HideNavigationViewScrollBar;
import com.application.vfeed.model.NotificationCounter;
import com.application.vfeed.section.messenger.messenger.MessengerActivity;
import com.application.vfeed.section.messenger.messenger.SlideMenuListener;
import com.application.vfeed.section.settings.SettingsShared;
import com.application.vfeed.utils.CheckBigNumbers;
import com.application.vfeed.utils.ClickUser;
import com.application.vfeed.utils.CropImage;
import com.application.vfeed.utils.DisplayMetrics;
import com.application.vfeed.utils.InitWebViewVideo;
import com.application.vfeed.utils.SharedHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.realm.exceptions.RealmFileException;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.wasabeef.blurry.Blurry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for screens with the left navigation drawer. A subclass calls initSlideMenu after its
 * layout is set, because the drawer_layout, nav_view and toolbar views are looked up by id.
 * Picking a menu item does not swap content here: it starts MainActivity with a "fragment" extra
 * that names the screen.
 */
public class SlideMenuActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawer;
    private NavigationView navigationView;
    private ActionBarDrawerToggle toggle;
    private SlideMenuListener slideMenuListener;
    private View headerMenu;
    /**
     * Last drawer offset seen by onDrawerSlide. Comparing the new offset with it tells opening
     * (rising) from closing (falling).
     */
    private float slideOffsetValue = 0;
    /**
     * Polling stream for the menu counters. It is disposed in onPause and rebuilt in onResume, so
     * polling runs only while the screen is resumed.
     */
    private Disposable notificationCounterTimer;
    private int colorStatusBarDay;
    private int colorStatusBarNight;
    private FragmentTransaction fTrans;

    @Override
    protected void onResume() {
        super.onResume();
        // PostActivity keeps its web video player across a resume. Every other drawer screen tears
        // the player down.
        if (!(this instanceof PostActivity))
            InitWebViewVideo.destroy();

        // Started on every resume because onPause disposes the previous stream.
        startNotificationCounterTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopNotificationCounterTimer();
    }

    public void stopNotificationCounterTimer() {
        if (notificationCounterTimer != null)
            notificationCounterTimer.dispose();
    }

    /**
     * One request fires at once so the badges fill without waiting. Observable.interval first
     * emits after 3 seconds, not at 0, so the timed requests follow from then on. Both paths drop
     * results that arrive once the activity is finishing.
     */
    public void startNotificationCounterTimer() {
        checkNotificationCounters().subscribe(notificationCounter -> {
            if (!isFinishing())
                setMenuCounter(notificationCounter);
        }, throwable -> {
            Log.e("error", throwable.toString());
        });

        // Any error from a request reaches this subscriber and ends the polling stream. Polling
        // then stays off until the next onResume. observeOn is needed because setMenuCounter
        // touches views.
        notificationCounterTimer = Observable.interval(3, TimeUnit.SECONDS).timeInterval().flatMap(
                timed -> checkNotificationCounters()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                notificationCounter -> {
                    if (!isFinishing())
                        setMenuCounter(notificationCounter);
                }, throwable -> {
            Log.e("error", throwable.toString());
        });
    }


    /**
     * Wraps one account.getCounters call. The stream emits exactly one value and completes, or
     * one error. Callers must subscribe right away: a PublishSubject does not replay, so a
     * value emitted before subscription is lost.
     */
    private Observable<NotificationCounter> checkNotificationCounters() {
        PublishSubject<NotificationCounter> counterSubject = PublishSubject.create();
        // The filter asks for just the four counters that setMenuCounter shows.
        VKRequest request = new VKRequest("account.getCounters",
                VKParameters.from("filter", "messages,friends,notifications,groups"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    // A "response" that is not a JSON object still yields a value, a fresh
                    // NotificationCounter, so the poll does not fail. A missing "response" key
                    // throws JSONException and becomes a stream error.
                    if (response.json.get("response") instanceof JSONObject) {
                        GsonBuilder builder = new GsonBuilder();
                        Gson mGson = builder.create();
                        NotificationCounter counter = mGson.fromJson(response.json.getJSONObject("response").toString(),
                                NotificationCounter.class);
                        counterSubject.onNext(counter);
                    } else {
                        counterSubject.onNext(new NotificationCounter());
                    }
                    counterSubject.onComplete();
                } catch (JSONException e) {
                    e.printStackTrace();
                    counterSubject.onError(new Throwable(e.toString()));
                }
            }

            @Override
            public void onError(VKError error) {
                // A VK failure becomes a stream error. In the polling stream this stops polling
                // until the next resume.
                counterSubject.onError(new Throwable(error.toString()));
                super.onError(error);
            }
        });
        return counterSubject;
    }

    private void setMenuCounter(NotificationCounter notificationCounter) {
        setItemMenuCount(R.id.messages, notificationCounter.getMessages());
        setItemMenuCount(R.id.friends, notificationCounter.getFriends());
        setItemMenuCount(R.id.groups, notificationCounter.getGroups());
        // The reply item shows the notifications counter.
        setItemMenuCount(R.id.reply, notificationCounter.getNotifications());
    }


    /**
     * Each menu item must have an action view that holds a TextView with id text. A count of 0 or
     * below hides the badge. In night mode the dark badge background is applied; day mode keeps
     * the layout's own background.
     */
    private void setItemMenuCount(int id, int count) {
        TextView view = (TextView) navigationView.getMenu().findItem(id).getActionView().findViewById(R.id.text);
        view.setText(String.valueOf(new CheckBigNumbers().change(count)));
        view.setVisibility((count > 0) ? View.VISIBLE : View.GONE);
        if (DisplayMetrics.isNightMode())
            view.setBackground(ContextCompat.getDrawable(DisplayMetrics.getContext(), R.drawable
                    .menu_counter_dark));
    }


    /**
     * Toolbar home finishes this activity instead of opening the drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Order matters. addMenu assigns navigationView and headerMenu, which setAccountData reads;
     * a finishing activity gets no header, so its account data is skipped.
     */
    public void initSlideMenu(int colorStatusBarDay, int colorStatusBarNight) {
        addMenu(colorStatusBarDay, colorStatusBarNight);
        if (!isFinishing())
            setAccountData();
        setToolbar();
    }


    /**
     * No flags are set, so this activity stays on the back stack under MainActivity.
     */
    private void fragmentInit(String fragment) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("fragment", fragment);
        startActivity(intent);
    }

    /**
     * Fills the drawer header from stored account values, in one of three layouts. With a custom
     * background, the stored image file is shown behind a round avatar. With a big image and a
     * stored "cropPhoto", a cropped photo fills the header. Otherwise the avatar is shown over a
     * blurred copy of itself.
     */
    public void setAccountData() {
        final String photo100 = SharedHelper.getString("ownerPhoto", "");
        final String cropPhoto = SharedHelper.getString("cropPhoto", null);
        final float cropPhotoY = SharedHelper.getFloat("cropPhotoY", 0f);
        final ImageView menuPhoto = (ImageView) headerMenu.findViewById(R.id.imageViewMenuPhoto);
        final ImageView backgroundUserImage = (ImageView) headerMenu.findViewById(R
                .id.background_user_image);

        final String uri = SharedHelper.getString("menuImageBackground", "");
        new HideNavigationViewScrollBar
                ((NavigationView) findViewById(R.id.nav_view));

        // These default colors apply only without a custom background. The custom branch below
        // sets its own translucent background.
        if (!SettingsShared.isMenuCustomBackground()) {
            if (DisplayMetrics.isNightMode()) {

                findViewById(R.id.nav_view).setBackgroundColor(ContextCompat.getColor(this, R
                        .color.night_mode_left_menu_background));
                ((ImageView) headerMenu.findViewById(R.id.ic_sidebar_accounts)).setColorFilter
                        (getResources().getColor(R.color.night_mode_white_text));
                ((ImageView) headerMenu.findViewById(R.id.ic_sidebar_daymode)).setColorFilter
                        (getResources().getColor(R.color.night_mode_white_text));
            } else {
                ((ImageView) headerMenu.findViewById(R.id.ic_sidebar_accounts)).setColorFilter
                        (getResources().getColor(R.color.gray));
                ((ImageView) headerMenu.findViewById(R.id.ic_sidebar_daymode)).setColorFilter
                        (getResources().getColor(R.color.gray));
                findViewById(R.id.nav_view).setBackgroundColor(getResources().getColor(R.color
                        .vk_white));
            }
        }
        setNavigateTextColorNightMode(navigationView);
        if (SettingsShared.isMenuCustomBackground()) {
            backgroundUserImage.setImageBitmap(null);
            headerMenu.findViewById(R.id.background_user_image_tint).setVisibility(View.VISIBLE);
            headerMenu.findViewById(R.id.cardViewMenuPhoto).setVisibility(View.VISIBLE);

            headerMenu.findViewById(R.id.main_layout).setBackgroundColor(getResources().getColor
                    (R.color.transparent));
            findViewById(R.id.nav_view).setBackgroundColor(getResources().getColor(R.color
                    .blackAlpha));

            final ImageView viewBackground = (ImageView) findViewById(R.id.bar_background);

            viewBackground.setVisibility(View.VISIBLE);
            menuPhoto.setTag(null);
            // Picasso holds a Target only weakly. The Target is kept in the view's tag so it stays
            // reachable until the bitmap arrives.
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    if (!isFinishing()) {
                        menuPhoto.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            // With an empty stored photo nothing loads and the avatar keeps its current image.
            if (target != null && DisplayMetrics.getContext() != null && photo100 != null && !
                    photo100.isEmpty()) {
                Picasso.with(DisplayMetrics.getContext()).load(photo100).into(target);
            }
            menuPhoto.setTag(target);
            menuPhoto.setOnClickListener(view -> clickMenuPhoto());

            Picasso.with(getApplicationContext()).load(new File(uri)).into(viewBackground);


        } else {
            if (SettingsShared.isMenuBigImage() && cropPhoto != null) {

                backgroundUserImage.setImageBitmap(null);
                try {
                    // A cached cropped bitmap is used when present. On a miss, the image is
                    // cropped again from cropPhoto at vertical offset cropPhotoY and cached for
                    // later.
                    new SharedHelper().getSavedUserImage(cropPhoto, new SharedHelper
                            .GetSavedUserImage() {
                        @Override
                        public void getSavedUserImage(Bitmap bitmap) {
                            if (backgroundUserImage != null) {
                                if (bitmap != null) {
                                    backgroundUserImage.setImageBitmap(bitmap);
                                } else {
                                    new CropImage(cropPhoto, 0, cropPhotoY,
                                            0, 0, new CropImage._getBitmap() {
                                        @Override
                                        public void getBitmap(Bitmap bitmap) {
                                            backgroundUserImage.setImageBitmap(bitmap);
                                            new SharedHelper().setSavedUserImage(cropPhoto,
                                                    bitmap);
                                        }
                                    });
                                }
                                // In this layout the round avatar card is hidden, and the big
                                // image opens the profile.
                                headerMenu.findViewById(R.id.cardViewMenuPhoto).setVisibility
                                        (View.GONE);
                                headerMenu.findViewById(R.id.background_user_image_tint)
                                        .setVisibility(View.VISIBLE);
                                backgroundUserImage.setOnClickListener(view ->
                                        clickMenuPhoto());
                            }
                        }
                    });
                } catch (RealmFileException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            } else {
                headerMenu.findViewById(R.id.cardViewMenuPhoto).setVisibility(View.VISIBLE);
                backgroundUserImage.setImageBitmap(null);
                menuPhoto.setTag(null);
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        if (!isFinishing()) {

                            // Grey overlay at alpha 66 of 255, about 26% opacity, over the blurred
                            // avatar.
                            Blurry.with(DisplayMetrics.getContext()).color(Color.argb(66,
                                    120, 120, 120)).async().from(bitmap).into(backgroundUserImage);
                            menuPhoto.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
                // With no stored photo there is no load, no tag and no avatar click. The name
                // below still opens the profile.
                if (photo100 != null && !photo100.isEmpty()) {
                    Picasso.with(this).load(photo100).into(target);
                    menuPhoto.setTag(target);
                    menuPhoto.setOnClickListener(view -> clickMenuPhoto());
                }
            }
        }

        TextView textView = (TextView) headerMenu.findViewById(R.id.name);
        // The name opens the owner's profile in every layout.
        textView.setOnClickListener(view -> clickMenuPhoto());
        textView.setText(SharedHelper.getString("ownerName", ""));
        TextView textViewStatus = (TextView) headerMenu.findViewById(R.id.online);
        // The status text is fixed and not read from the account.
        textViewStatus.setText("online");

    }


    private void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // User and group pages keep their own toolbar color in night mode.
        if (DisplayMetrics.isNightMode() && !(this instanceof UserPageActivity) && !(this instanceof
                GroupPageActivity))
            toolbar.setBackgroundColor(ContextCompat.getColor(DisplayMetrics.getContext(),
                    R.color.night_mode_toolbar_background));

    }

    private void addMenu(int colorStatusBarDay, int colorStatusBarNight) {
        this.colorStatusBarDay = colorStatusBarDay;
        this.colorStatusBarNight = colorStatusBarNight;
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        toggle = new ActionBarDrawerToggle(this, drawer, R.drawable.ic_ab_done, R.string
                .navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

                // While the offset rises the status bar goes dark. When it falls or reaches 0, the
                // bar goes back to the screen's day or night color. Example: 0.2 then 0.5 keeps it
                // dark; 0.5 then 0.3 restores it.
                if (slideOffset > slideOffsetValue) {
                    setStatusBarColor(R.color.status_bar_dark);
                    slideOffsetValue = slideOffset;
                }
                if (slideOffset < slideOffsetValue || slideOffset == 0) {
                    int barColorId = colorStatusBarDay;
                    if (DisplayMetrics.isNightMode())
                        barColorId = colorStatusBarNight;
                    setStatusBarColor(barColorId);
                    slideOffsetValue = slideOffset;
                }

                // Only an offset of exactly 0 counts as closed. Every other offset calls open(),
                // so open() fires many times during one gesture.
                if (slideMenuListener != null)
                    if (slideOffset == 0)
                        slideMenuListener.close();
                    else slideMenuListener.open();

            }
        };
        // When finishing, nothing is wired, so navigationView and headerMenu stay null.
        if (isFinishing()) {
            return;
        }
        if (drawer != null && toggle != null) {
            drawer.addDrawerListener(toggle);
            toggle.syncState();
            navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            // setAccountData and getHeaderMenu rely on this first header view.
            headerMenu = navigationView.getHeaderView(0);
            headerMenu.findViewById(R.id.ic_sidebar_accounts_view).setOnClickListener(v -> {
                fragmentInit("change_account_fragment");
                drawer.closeDrawer(GravityCompat.START);
                setStatusBarColor(DisplayMetrics.isNightMode() ? colorStatusBarNight : colorStatusBarDay);
            });

            // Switching day/night restarts at a fresh MainActivity and clears the task, so every
            // screen is rebuilt with the new colors.
            headerMenu.findViewById(R.id.ic_sidebar_daymode_view).setOnClickListener(v -> {
                DisplayMetrics.changeNightMode();
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            });

            // The messenger screen marks its own menu item as checked.
            if (this instanceof MessengerActivity) {
                navigationView.setCheckedItem(R.id.messages);
            }

            if (DisplayMetrics.isNightMode()) {
                findViewById(R.id.nav_view).setBackgroundColor(ContextCompat.getColor(this, R
                        .color.night_mode_left_menu_background));
                ((ImageView) headerMenu.findViewById(R.id.ic_sidebar_accounts)).setColorFilter
                        (getResources().getColor(R.color.night_mode_white_text));
                ((ImageView) headerMenu.findViewById(R.id.ic_sidebar_daymode)).setColorFilter
                        (getResources().getColor(R.color.night_mode_white_text));
            }

            setNavigateTextColorNightMode(navigationView);

        }
    }

    public void setSlideMenuListener(SlideMenuListener slideMenuListener) {
        this.slideMenuListener = slideMenuListener;
    }

    public View getHeaderMenu() {
        return headerMenu;
    }

    public void clickMenuPhoto() {
        // An empty stored owner id means there is no profile to open, so the click does nothing.
        if (SharedHelper.getString("ownerId", "").length() > 0)
            new ClickUser(this, SharedHelper.getString("ownerId", ""));
    }


    /**
     * An id not listed starts nothing, but still closes the drawer and restores the bar color.
     * Returning true shows the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.news_feed:
                fragmentInit("fragment_newsfeed");
                break;
            case R.id.friends:
                fragmentInit("Friends");
                break;
            case R.id.messages:
                fragmentInit("fragment_message");
                break;
            case R.id.reply:
                fragmentInit("fragment_reply");
                break;
            case R.id.groups:
                fragmentInit("fragment_groups");
                break;
            case R.id.photo:
                fragmentInit("Photos_all");
                break;
            case R.id.video:
                fragmentInit("fragmentVideo");
                break;
            case R.id.music:
                fragmentInit("fragment_music");
                break;
            case R.id.docs:
                fragmentInit("fragment_docs");
                break;
            case R.id.liked:
                fragmentInit("fragment_favorites");
                break;
            case R.id.settings:
                fragmentInit("fragment_settings");
                break;

        }

        drawer.closeDrawer(GravityCompat.START);
        int barColorId = colorStatusBarDay;
        if (DisplayMetrics.isNightMode())
            barColorId = colorStatusBarNight;
        setStatusBarColor(barColorId);
        return true;
    }

    /**
     * Takes a color resource id, not a color value. The day and night fields hold resource ids
     * too. Below API 21 this does nothing.
     */
    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, color));
        }

    }

    /**
     * Back closes an open drawer first. When this is the task's only activity, it opens the news
     * feed instead of leaving the app.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            int barColorId = colorStatusBarDay;
            if (DisplayMetrics.isNightMode())
                barColorId = colorStatusBarNight;
            setStatusBarColor(barColorId);
        } else

        if (isLastActivityAtStack()) {
            fragmentInit("fragment_newsfeed");
        } else super.onBackPressed();


    }

    /**
     * True when the top task holds a single activity and that activity is this class. If the task
     * list cannot be read, this counts as last, so back opens the news feed.
     */
    private boolean isLastActivityAtStack() {
        ActivityManager am = (ActivityManager)
                getSystemService(Context.ACTIVITY_SERVICE);
        try {

            List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(10);
            if (taskList.get(0).numActivities == 1 &&
                    taskList.get(0).topActivity.getClassName().equals(this.getClass().getName())) {
                return true;
            }
            return false;
        } catch (SecurityException e) {
            e.printStackTrace();
            return true;

        }
    }


}
