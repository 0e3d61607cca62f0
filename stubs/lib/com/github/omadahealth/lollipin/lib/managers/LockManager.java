/*
 * Stand-in for the Lollipin PIN pad library (not served here): holds the one app lock.
 */
package com.github.omadahealth.lollipin.lib.managers;

import android.app.Activity;
import android.content.Context;

public class LockManager<T extends Activity> {
    private static LockManager<?> instance;
    private AppLock appLock;

    @SuppressWarnings("unchecked")
    public static synchronized <T extends Activity> LockManager<T> getInstance() {
        if (instance == null) {
            instance = new LockManager<T>();
        }
        return (LockManager<T>) instance;
    }

    public void enableAppLock(Context context, Class<T> activityClass) {
        appLock = new AppLock(context.getApplicationContext());
    }

    public AppLock getAppLock() {
        return appLock;
    }
}
