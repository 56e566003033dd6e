/*
 * Holds no state; registration status is read live from the application's data store on every
 * call.
 */
package com.sylelix.epodroznik.android;

public class UserProfileManager {

    /**
     * A user is registered while signed in.
     */
    public boolean isRegisteredUser() {
        return EPApplication.isUserLoggedIn();
    }
}
