/*
 * Constants for the tickets sync authority, a content URI built on it, and a string key for a
 * new-tickets count.
 */
package com.sylelix.epodroznik.android.synchronization;

import android.net.Uri;

public class TicetsSynchronizationConst {
    public static final String TICKETS_AUTHORITY = "pl.pksczestochowa.epodroznik.tickets.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://pl.pksczestochowa.epodroznik.tickets.provider/tickets");
    public static final String NEW_TICKETS_COUNT = "pl.epodroznik.tickets.new";

}
