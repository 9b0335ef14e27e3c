/*
 * Deprecated activity whose onCreate only runs the superclass setup and sets no content view.
 * Opening links is done through Browser.
 */
package com.application.vfeed.browser;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

@Deprecated
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initBrowser(Activity activity, String url) {
        new Browser(this, url);
    }
}
