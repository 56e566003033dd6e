/*
 * Abstracts the signed-in check, the token lookup and saving of the two fetched user-data strings.
 */
package com.sylelix.epodroznik.android.datastore;

public interface IEPDataStore {

    boolean isUserLogged();

    /**
     * The signed-in user's token, or null when nobody is signed in.
     */
    String getAuthToken();

    void savePayer(String payer);

    void saveHolderList(String holderList);
}
