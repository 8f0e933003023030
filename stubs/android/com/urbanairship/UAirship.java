/*
 * Stand-in for Urban Airship's UAirship (the push library is not served here).
 * Written from how this app calls it: shared() and getPushManager() only.
 */
package com.urbanairship;

import com.urbanairship.push.PushManager;

public class UAirship {

    private static final UAirship shared = new UAirship();

    private final PushManager pushManager = new PushManager();

    public static UAirship shared() {
        return shared;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
