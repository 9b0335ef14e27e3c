package com.application.vfeed.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.application.vfeed.R;
import com.application.vfeed.VKinit;
import com.application.vfeed.section.settings.PinCodeActivity;
import com.application.vfeed.section.settings.SettingsShared;
import com.application.vfeed.utils.DisplayMetrics;
import com.application.vfeed.utils.SharedHelper;

public class BaseActivity extends PlayerBaseActivity {
    private ProgressDialog progressDialog;

    @Override
    protected void onResume() {
        super.onResume();
        VKinit.activityResumed();
        // The pin screen opens on every resume while a pin is stored and the check flag is unset.
        // The flag clears 3 seconds after the last activity pauses.
        if ((SharedHelper.getString("pin", null) != null) && !VKinit.isPasswordChecked()) {
            Intent intent = new Intent(this, PinCodeActivity.class);
            startActivity(intent);
        }
        // Must pair with the -1 in onPause, or the count and the service start/stop drift.
        VKinit.setCountActivity(1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        VKinit.activityPaused();
        VKinit.setCountActivity(-1);
        // Stops a dialog from staying on a paused screen.
        hideProgressDialog();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses call setContentView after super.onCreate, so the theme chosen here applies to
        // their layout.
        if (DisplayMetrics.isNightMode() && !(this instanceof GifActivity)) {
            if (this instanceof SlideMenuActivity || this instanceof MainActivity) {
                //  for enable navigation view night colors
                setTheme(R.style.AppThemeDark);
            } else {
                setTheme(R.style.AppThemeDarkActionBar);
            }
        } else if (this instanceof GifActivity) {
            if (DisplayMetrics.isNightMode())
                setTheme(R.style.BlackThemeDark);
            else
                setTheme(R.style.BlackTheme);
        }
    }

    /**
     * Shows a short toast unless the activity is finishing.
     *
     * @param str text toast
     */
    public void showToast(String str) {
        if (!isFinishing()) {
            Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * It activates the ProgressDialog. If for some reason it is necessary to disable the ability to cancel the Dialog just pass false to this method.
     *
     * @param cancelAble If set to true, it is possible to cancel the operation by pressing on the BackButton, otherwise it is not possible.
     */
    @Deprecated
    public void showProgressDialog(boolean cancelAble) {
        // Dismisses any earlier dialog first, so at most one is shown.
        hideProgressDialog();
        progressDialog = new ProgressDialog(this, R.style.DialogTheme);
        progressDialog.setCancelable(cancelAble);
        progressDialog.setMessage(getResources().getString(R.string.download));
        progressDialog.show();
    }

    /**
     * This method deactivates the ProgressDialog.
     */
    @Deprecated
    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Ignores a null view. Later rules win: a custom menu background forces white text even in
     * night mode.
     */
    public void setNavigateTextColorNightMode(NavigationView navigationView) {
        if (navigationView == null) return;
        String colorCustom = "#000000";
        if (DisplayMetrics.isNightMode()) colorCustom = "#abafb3";
        if (SettingsShared.isMenuCustomBackground()) colorCustom = "#FFFFFF";
        // The first matching state set is used, and the empty set matches everything, so it must
        // stay last.
        int[][] state = new int[][]{
                new int[]{-android.R.attr.state_checked},          // unchecked
                new int[]{android.R.attr.state_checked},         // checked
                new int[]{}                                      // default
        };

        // Colors match states by index: unchecked uses the custom color, checked uses the accent,
        // and the default is black.
        int[] color = new int[]{
                Color.parseColor(colorCustom),
                ContextCompat.getColor(DisplayMetrics.getContext(), R.color.colorAccent),
                Color.parseColor("#000000")
        };
        ColorStateList navigationViewColorStateList = new ColorStateList(state, color);
        navigationView.setItemTextColor(navigationViewColorStateList);
    }
}
