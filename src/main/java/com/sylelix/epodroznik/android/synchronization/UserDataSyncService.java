/*
 * Creates the adapter once per service instance and returns its binder on every bind, so all sync
 * calls share one adapter.
 */
package com.sylelix.epodroznik.android.synchronization;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound by the sync framework; hands out the binder of the one UserDataSyncAdapter.
 */
public class UserDataSyncService extends Service {

    private UserDataSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        syncAdapter = new UserDataSyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
