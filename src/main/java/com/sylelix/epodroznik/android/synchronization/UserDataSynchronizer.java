/*
 * Each synchronize method makes one authenticated GET against the configured server URL and, on a
 * 200 answer, stores the body as a string in the data store and returns true. Any other status
 * gives false and leaves the stored value unchanged, while network failures reach the caller as
 * IOException. The token and the store both come from the application instance, so it must be
 * created first.
 */
package com.sylelix.epodroznik.android.synchronization;

import com.sylelix.epodroznik.android.DI;
import com.sylelix.epodroznik.android.EPApplication;
import com.sylelix.epodroznik.android.datastore.IEPDataStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the signed-in user's data from the user-data web service into the data store.
 */
public class UserDataSynchronizer {

    public static boolean synchronizePayer() throws IOException {
        String payer = get("/payer");
        if (payer == null) {
            return false;
        }
        dataStore().savePayer(payer);
        return true;
    }

    public static boolean synchronizeHolderList() throws IOException {
        String holderList = get("/holders");
        if (holderList == null) {
            return false;
        }
        dataStore().saveHolderList(holderList);
        return true;
    }

    private static IEPDataStore dataStore() {
        return EPApplication.getDataStore(EPApplication.getApplicationInstance());
    }

    /**
     * The body on 200, else null.
     */
    private static String get(String resource) throws IOException {
        URL url = new URL(DI.INSTANCE.getAppProperties().getUserDataServerUrl() + resource);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // With nobody signed in the token is null, and string concatenation sends "Bearer
            // null".
            connection.setRequestProperty("Authorization", "Bearer " + dataStore().getAuthToken());
            // getResponseCode performs the request; a 401 or any other status besides 200 ends
            // here as null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads to the end of the stream in 4 KB chunks, so a body of any length is gathered.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            // Runs on every path, including the early null return and thrown exceptions.
            connection.disconnect();
        }
    }
}
