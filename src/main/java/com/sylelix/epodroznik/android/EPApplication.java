/*
 * Application subclass that publishes itself through a static field, owns the app's single data
 * store, and counts started activities to tell whether the app is in the foreground. onCreate must
 * run before any static accessor, since isAppVisible and isUserLoggedIn dereference the instance
 * it sets and throw NullPointerException while it is still null. getDataStore instead reaches the
 * store through a Context's application context.
 */
package com.sylelix.epodroznik.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.sylelix.epodroznik.android.datastore.EPDataStore;
import com.sylelix.epodroznik.android.datastore.IEPDataStore;

public class EPApplication extends Application {

    private static EPApplication applicationInstance;

    private IEPDataStore dataStore;
    /**
     * Each activity start adds one and each stop takes one away, so the value is the number of
     * activities started right now.
     */
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationInstance = this;
        dataStore = new EPDataStore(this);
        // Only start and stop matter here; the other callbacks are required by the interface and
        // are left empty.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static EPApplication getApplicationInstance() {
        return applicationInstance;
    }

    /**
     * True while at least one of the app's activities is started.
     */
    public static boolean isAppVisible() {
        return applicationInstance.startedActivities > 0;
    }

    public static IEPDataStore getDataStore(Context context) {
        // Any Context of this app leads to the same application object; the cast throws
        // ClassCastException if the application class is not EPApplication.
        return ((EPApplication) context.getApplicationContext()).dataStore;
    }

    public static boolean isUserLoggedIn() {
        return applicationInstance.dataStore.isUserLogged();
    }
}
