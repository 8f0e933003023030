/*
 * Stand-in for Urban Airship's push manager (the push library is not served here).
 * Channel registration assigns this install one random channel id, made once.
 */
package com.urbanairship.push;

import java.util.UUID;

public class PushManager {

    private final String channelId = UUID.randomUUID().toString();

    public String getChannelId() {
        return channelId;
    }
}
