/*
 * Builds a form-encoded body from the session's device id and the caller's JSON parameters, then
 * posts it on a background task to the API address followed by the request name. The reply is read
 * on the worker thread and reaches the delegate on the main thread. On success the delegate gets
 * the parsed JSON object; otherwise it gets the status code and either the raw reply or the
 * exception text. The device id is static and shared by every request, so beginSession has to run
 * first; until then the body carries "deviceid=null".
 */
package com.welvirex.governorphilipkingps.api;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/*

    A call to the school's API: the request's name and parameters, with the session's device id,
    are posted as a form to <api address><name>; the JSON answer goes back to the delegate.
    The API's address is the system property "welvirex.api", by default the school's server.

 */

public class APIRequest {

    private static final String DEFAULT_API = "https://schoolapp.example/api/";

    /**
     * Written only by beginSession and read by every later sendRequest, whichever instance calls
     * it.
     */
    private static String deviceid = null;

    private String requestName;
    private APIRequestDelegate delegate;

    public APIRequest(String requestName) {
        this.requestName = requestName;
    }

    public static void beginSession(String channelid) {
        deviceid = channelid;
    }

    public void setDelegate(APIRequestDelegate delegate) {
        this.delegate = delegate;
    }

    public void sendRequest(JSONObject params) {
        try {
            // The device id always comes first, so a parameter also named "deviceid" is appended a
            // second time. Values go through String.valueOf, so numbers and nested objects are
            // sent as text. For example, {"page":2} gives "deviceid=abc&page=2".
            StringBuilder body = new StringBuilder("deviceid=" + URLEncoder.encode(String.valueOf(deviceid), "UTF-8"));
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                body.append('&').append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
            }
            // No separator is added, so the request name "news" against the default address posts
            // to ".../api/news". The call returns at once; the answer arrives later through the
            // delegate.
            new RequestAsync().execute(System.getProperty("welvirex.api", DEFAULT_API) + requestName, body.toString());
        } catch (IOException | JSONException e) {
            // On an encoding or JSON error nothing is sent and the delegate is never called.
            e.printStackTrace();
        }
    }

    /**
     * The class is an inner class rather than a static one, so it reads the outer request's name
     * and delegate when it finishes.
     */
    private class RequestAsync extends AsyncTask<String, Void, Void> {

        /**
         * Stays 0 when the connection fails before any response arrives.
         */
        private int statusCode = 0;
        private String answer;
        private JSONObject resp;

        @Override
        protected Void doInBackground(String... params) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(params[1].getBytes("UTF-8"));
                out.close();

                statusCode = connection.getResponseCode();
                // From status 400 up, the body comes from the error stream, which can be null; the
                // loop guard then leaves the answer empty.
                InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int length;
                while (in != null && (length = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, length);
                }
                answer = bytes.toString("UTF-8");
                // Error replies are kept as text only, so resp stays null and the failure path
                // runs.
                if (statusCode < 400) {
                    resp = new JSONObject(answer);
                }
            } catch (IOException | JSONException e) {
                // A 2xx reply that is not valid JSON ends here too, so the delegate sees a failure
                // that carries the real status, for example 200.
                answer = e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            System.out.println("API " + requestName + ": " + statusCode + " " + answer);
            // With no delegate set, the only trace of the answer is the log line above.
            if (delegate == null) {
                return;
            }
            if (resp != null) {
                delegate.APIRequest_ReturnedSuccessfully(APIRequest.this, resp);
            } else {
                delegate.APIRequest_ReturnFailed(APIRequest.this, statusCode, answer);
            }
        }
    }
}
