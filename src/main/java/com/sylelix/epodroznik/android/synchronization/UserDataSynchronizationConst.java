/*
 * Constants for the user-data sync authority and its content URI; turnOFFPeriodicSync removes
 * periodic syncs for this authority.
 */
package com.sylelix.epodroznik.android.synchronization;

import android.net.Uri;

public class UserDataSynchronizationConst {
    public static final String USER_DATA_AUTHORITY = "pl.pksczestochowa.epodroznik.userdata.provider";
    public static final Uri CONTENT_URI = Uri
            .parse("content://pl.pksczestochowa.epodroznik.userdata.provider/tickets");


}
