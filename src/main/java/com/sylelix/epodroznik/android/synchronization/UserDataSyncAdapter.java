package com.sylelix.epodroznik.android.synchronization;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.sylelix.epodroznik.android.EPApplication;
import com.sylelix.epodroznik.android.datastore.IEPDataStore;

import java.io.IOException;

/**
 * Sync adapter that refreshes the payer and then the holder list through UserDataSynchronizer.
 */
public class UserDataSyncAdapter extends AbstractThreadedSyncAdapter {
    @SuppressWarnings("unused")
    private static final String TAG = UserDataSyncAdapter.class.getName();

    private IEPDataStore dataStore;
    private Context context;

    public UserDataSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        dataStore = EPApplication.getDataStore(context);
        this.context = context;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras,
                              String authority, ContentProviderClient provider,
                              SyncResult syncResult) {

        // When the app has no logged-in user, a token is requested so the authenticator can sign
        // in, notifying on failure. The token itself is discarded and failures are only counted.
        // The sync still goes on, and synchronizeUserData returns false if still not logged in.
        // A false result for a logged-in user is a failed fetch, counted so the sync is retried.
        if (EPApplication.isUserLoggedIn() == false) {
            try {
                AccountManager manager = AccountManager.get(context);
                manager.blockingGetAuthToken(
                        account,
                        "pl.pksczestochowa.epodroznik",
                        true);
            } catch (OperationCanceledException e) {
                syncResult.stats.numAuthExceptions++;
            } catch (AuthenticatorException e) {
                syncResult.stats.numAuthExceptions++;
            } catch (IOException e) {
                syncResult.stats.numIoExceptions++;
            }
        }
        try {
            if (synchronizeUserData() == false && dataStore.isUserLogged()) {
                syncResult.stats.numIoExceptions++;
            }

        } catch (InterruptedException e) {
            syncResult.stats.numIoExceptions++;
            onWebServiceException(e);
        }
    }

    /**
     * Returns false when not logged in or when the payer step fails; the holder list is synced
     * only after the payer succeeds. Any exception goes to onWebServiceException and yields false.
     */
    public boolean synchronizeUserData() throws InterruptedException {
        if (dataStore.isUserLogged() == false) {
            return false;
        }
        try {
            boolean result = UserDataSynchronizer.synchronizePayer();
            if (result) {
                result = UserDataSynchronizer.synchronizeHolderList();
            }
            return result;
        } catch (Exception e) {
            onWebServiceException(e);
            return false;
        }
    }

    /**
     * Empty here, so reported errors are dropped unless a subclass overrides it.
     */
    public void onWebServiceException(Exception e) {
    }

}
