/*
 * Fetches the Airship push channel ID on a background thread, asking once a second until the ID
 * appears or `timeout` retries pass. The result goes into the static `channelid`, and the
 * registered listener is then told on the UI thread through `publishProgress`.
 */
package com.welvirex.governorphilipkingps.AsyncTasks;

import android.os.AsyncTask;

import com.urbanairship.UAirship;

public class GetPushIDAsync  extends AsyncTask<String, Void, Void> {

    public int timeout = 10;

    /**
     * Counts the one-second sleeps so far. With `timeout` of 10 the task waits about ten seconds
     * at most before giving up.
     */
    private int timeout_stat = 0;

    /**
     * Static, so the last fetched ID is shared by every instance and readable after the task ends.
     */
    public static String channelid = null;

    public GetPushIDAsyncListener onGetPushIDAsyncListener;

    @Override
    protected Void doInBackground(String... params) {
        try {
            channelid = UAirship.shared().getPushManager().getChannelId();
            while(channelid == null && timeout_stat < timeout) {
                Thread.sleep(1000);
                ++timeout_stat;
                System.out.println("waiting for id (" + timeout_stat + " sec)...");
                channelid = UAirship.shared().getPushManager().getChannelId();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        // Runs even after an interruption. It causes `onProgressUpdate` to run on the UI thread,
        // where the listener is called.
        publishProgress();
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        if (onGetPushIDAsyncListener != null) {
            // Null here means the wait ran out or was interrupted.
            if (channelid == null) {
                onGetPushIDAsyncListener.onTimeout();
            } else {
                onGetPushIDAsyncListener.onChannelIdFound(channelid);
            }
        }
    }

    public interface GetPushIDAsyncListener {
        public void onChannelIdFound(String channelid);
        public void onTimeout();
    }
}
