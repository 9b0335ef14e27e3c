/*
 * Gives fragments a progress bar bound by ButterKnife from R.id.progress_bar, with show and hide
 * calls that check for null first.
 */
package com.application.vfeed.activity;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;

import com.application.vfeed.R;

public class BaseFragment extends Fragment {

    @BindView(R.id.progress_bar)
    ProgressBar progressBar;

    /**
     * When binding left the bar null, shows an "err" toast instead.
     */
    public void showPb() {
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        else
            Toast.makeText(getActivity(), "err", Toast.LENGTH_SHORT).show();
    }

    public void hidePb() {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }
}
