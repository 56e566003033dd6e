/*
 * Backs IEPDataStore with two sources: signed-in state is looked up in AccountManager on every
 * call, while payer and holder list go to the private "user_data" preferences file, the same file
 * the tests read back.
 */
package com.sylelix.epodroznik.android.datastore;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.sylelix.epodroznik.android.synchronization.SyncUtils;

/**
 * The signed-in token is the sync account's auth token; user data is kept in SharedPreferences.
 */
public class EPDataStore implements IEPDataStore {

    public static final String AUTH_TOKEN_TYPE = "pl.pksczestochowa.epodroznik";

    private final Context context;
    private final SharedPreferences preferences;

    public EPDataStore(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
    }

    @Override
    public boolean isUserLogged() {
        // Nothing is cached, so a token set or cleared in AccountManager shows on the next call.
        return getAuthToken() != null;
    }

    @Override
    public String getAuthToken() {
        // peekAuthToken returns only a token already stored for the account and does not ask the
        // authenticator for a new one.
        return AccountManager.get(context).peekAuthToken(SyncUtils.getSyncAccount(context), AUTH_TOKEN_TYPE);
    }

    @Override
    public void savePayer(String payer) {
        // apply updates memory at once and writes to disk in the background, so a later read in
        // this process sees the value at once.
        preferences.edit().putString("payer", payer).apply();
    }

    @Override
    public void saveHolderList(String holderList) {
        preferences.edit().putString("holderList", holderList).apply();
    }
}
