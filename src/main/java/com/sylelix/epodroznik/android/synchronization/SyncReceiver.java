/*
 * Turns each alarm broadcast into a sync request for the shared sync account.
 */
package com.sylelix.epodroznik.android.synchronization;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of the pre-API-8 alarms that SyncUtils sets: requests a sync of the authority named by
 * the intent's action.
 */
public class SyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // An empty Bundle means no extras, such as SYNC_TYPE or the manual flag, reach the adapter
        // by this path.
        ContentResolver.requestSync(SyncUtils.getSyncAccount(context), intent.getAction(), new Bundle());
    }
}
