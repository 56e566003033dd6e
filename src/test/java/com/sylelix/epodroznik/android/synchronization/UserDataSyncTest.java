/*
 * Robolectric tests of the user-data sync. A local UserDataServer listens on the port of the
 * configured server URL and answers per token, and AccountManager tokens play the part of
 * signed-in users. One test drives the adapter as the sync framework would, through the service's
 * binder; the others call the adapter directly to check the signed-out and failure paths. The
 * server is stopped after each test so the next one can bind the same port.
 */
package com.sylelix.epodroznik.android.synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;

import com.sylelix.epodroznik.android.DI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import userdata.UserDataServer;

@RunWith(RobolectricTestRunner.class)
public class UserDataSyncTest {

    private static final String AUTHORITY = UserDataSynchronizationConst.USER_DATA_AUTHORITY;

    private final Context context = RuntimeEnvironment.getApplication();
    private final Account account = SyncUtils.getSyncAccount(context);
    /**
     * The same preferences file that EPDataStore writes, read back to check what was stored.
     */
    private final SharedPreferences stored = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
    private UserDataServer server;

    /**
     * The sync framework runs an adapter only when a provider holds its authority.
     */
    public static class UserDataProvider extends SearchRecentSuggestionsProvider {
        public UserDataProvider() {
            // setupSuggestions only claims the authority here; the suggestions database is never
            // queried.
            setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
        }
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private void serve(String... keysAndValues) throws Exception {
        Properties users = new Properties();
        // Arguments alternate key and value, so ("a.payer", "X") sets property a.payer to X; an
        // odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            users.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Only the port is taken from the configured URL; the server itself always binds
        // localhost.
        server = new UserDataServer(users, URI.create(DI.INSTANCE.getAppProperties().getUserDataServerUrl()).getPort());
    }

    private void signIn(String token) {
        // Sets the token that EPDataStore.getAuthToken peeks, which the server also takes as the
        // key prefix for that user's properties.
        AccountManager.get(context).setAuthToken(account, "pl.pksczestochowa.epodroznik", token);
    }

    @Test
    public void syncStartedThroughTheServiceStoresPayerAndHolders() throws Exception {
        // The token used below has both properties, so both GETs answer 200.
        serve("jan.payer", "Jan Kowalski", "jan.holders", "Jan Kowalski;Anna Kowalska");
        signIn("jan");
        Robolectric.setupContentProvider(UserDataProvider.class, AUTHORITY);
        // Calls through the binder are made as if from the system uid.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);

        // asInterface on a local binder gives the adapter's own implementation, so startSync runs
        // in this process.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(UserDataSyncService.class)
                .create().get().onBind(new Intent("android.content.SyncAdapter")));
        CountDownLatch finished = new CountDownLatch(1);
        SyncResult[] result = new SyncResult[1];
        // The sync finishes on another thread and reports through onFinished, hence the latch and
        // the one-element array that carries the result out of the callback.
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                finished.countDown();
            }
        }, AUTHORITY, account, new Bundle());

        // Waits up to 10 s; both bodies must be stored exactly as served.
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertFalse(result[0].hasError());
        assertEquals("Jan Kowalski", stored.getString("payer", null));
        assertEquals("Jan Kowalski;Anna Kowalska", stored.getString("holderList", null));
    }

    @Test
    public void nothingIsFetchedWithNobodySignedIn() throws Exception {
        // No server runs: a fetch would fail and be reported.
        List<Exception> errors = new ArrayList<>();
        // Collecting errors instead of logging them lets the test see whether any fetch was
        // attempted.
        UserDataSyncAdapter adapter = new UserDataSyncAdapter(context, true) {
            @Override
            public void onWebServiceException(Exception e) {
                errors.add(e);
            }
        };

        // A false result with no errors shows the adapter stops before any request when there is
        // no token.
        assertFalse(adapter.synchronizeUserData());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void failedSyncIsReportedAndHolderListIsNotFetchedWhenPayerIsRefused() throws Exception {
        // Only the holders property exists, so /payer answers 401, synchronizePayer returns false
        // and the holder list is never requested.
        serve("anna.holders", "Anna Kowalska");
        signIn("anna");
        UserDataSyncAdapter adapter = new UserDataSyncAdapter(context, true);

        SyncResult refused = new SyncResult();
        adapter.onPerformSync(account, new Bundle(), AUTHORITY, null, refused);
        // A refused payer counts as a soft error in the SyncResult, and holderList stays unset.
        assertTrue(refused.hasSoftError());
        assertNull(stored.getString("holderList", null));

        // With the server down the fetch throws: that is reported too.
        server.stop();
        SyncResult unreachable = new SyncResult();
        adapter.onPerformSync(account, new Bundle(), AUTHORITY, null, unreachable);
        // An IOException thrown by the fetch is likewise recorded as a soft error.
        assertTrue(unreachable.hasSoftError());
    }
}
