package com.application.vfeed.host;

import com.application.vfeed.VKinit;
import com.facebook.soloader.SoLoader;

/**
 * The app's VKinit as the host creates it: Robolectric gives no native library folder, so
 * Fresco's SoLoader is put in test mode before the app's own onCreate runs.
 */
public class HostApplication extends VKinit {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
