/*
 * Stand-in for Urban Airship's PushMessage (the push library is not served here):
 * a push is the bundle of its broadcast's extras; its alert is the "alert" extra.
 */
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle;
    }

    public Bundle getPushBundle() {
        return pushBundle;
    }

    public String getAlert() {
        return pushBundle.getString("alert");
    }
}
