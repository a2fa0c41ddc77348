package com.kpn;

import android.app.Activity;

/**
 * Stand-in for the notification library, which can't be had: starting it does nothing.
 */
public final class KPNMain {

    public static final KPNMain INSTANCE = new KPNMain();

    private KPNMain() {
    }

    public void start(Activity activity) {
    }
}
