/*
 * Launch screen that prepares the app and hands off to a school's web view. onResume runs initApp,
 * which waits for a push channel id through GetPushIDAsync and then calls beginApp, or shows a
 * failure dialog on timeout. beginApp opens an API session and picks the school to load: the
 * stored default, a pending notification's school if it is stored, or, for standalone builds, one
 * built from resources. It then either opens SchoolPicker or calls loadSchool.
 */
package com.welvirex.governorphilipkingps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;

import com.welvirex.governorphilipkingps.AsyncTasks.GetPushIDAsync;
import com.welvirex.governorphilipkingps.api.APIRequest;
import com.welvirex.governorphilipkingps.model.DBSchool;
import com.welvirex.governorphilipkingps.persistence.WelvirexStorageManager;
import com.welvirex.governorphilipkingps.push.IntentReceiver;
import com.welvirex.governorphilipkingps.views.SchoolPicker;
import com.welvirex.governorphilipkingps.views.WelvirexWebAppView;
import com.urbanairship.UAirship;

import org.json.JSONException;
import org.json.JSONObject;

public class MainLoadscreen extends Activity {

    private WelvirexStorageManager storageManager;
    /**
     * Static, so it is shared across instances: it is set when the user dismisses the connection
     * failure dialog, makes onResume finish instead of initializing, and is cleared again in
     * onStop.
     */
    public static boolean closing = false;
    public boolean initialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When an existing task is only brought to the front, this extra instance closes without
        // setting up its layout.
        if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            //an existing task was brought to the front, so close this instance
            this.finish();
        }
        else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_main_loadscreen);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!closing) {
            initApp();
        } else {
            this.finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        closing = false;
    }

    /**
     * Shows a dialog that cannot be cancelled; its only button marks the app as closing and
     * finishes this activity.
     */
    private void appfailed() {
        AlertDialog.Builder failedDialogBuilder = new AlertDialog.Builder(MainLoadscreen.this);

        failedDialogBuilder.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                MainLoadscreen.closing = true;
                MainLoadscreen.this.finish();
            }
        });

        AlertDialog failedDialog = failedDialogBuilder.create();
        failedDialog.setMessage("Could not connect to the internet. Please check your internet connection and try again.");
        failedDialog.setCancelable(false);
        failedDialog.show();
    }

    private void initApp() {
        // After the first successful channel lookup in this instance, later resumes go straight to
        // beginApp.
        if (initialized) {
            beginApp();
        } else {
            GetPushIDAsync getPushIDAsync = new GetPushIDAsync();
            getPushIDAsync.onGetPushIDAsyncListener = new GetPushIDAsync.GetPushIDAsyncListener() {
                @Override
                public void onChannelIdFound(String channelid) {
                    initialized = true;
                    beginApp();
                }

                @Override
                public void onTimeout() {
                    // Without a channel id the app cannot go on, so the failure dialog is shown.
                    appfailed();
                }
            };
            getPushIDAsync.execute();
        }
    }

    private void beginApp() {

        // The API session starts with the channel id read from the push manager, not with the
        // listener's argument.
        final String channelid = UAirship.shared().getPushManager().getChannelId();
        APIRequest.beginSession(channelid);

        storageManager = new WelvirexStorageManager(this);

        //schoolpicker for regular and autopicktheschool for standalone
        DBSchool defaultschool = storageManager.getdefaultSchool(); //if standalone always should have a default school
        //override schooltoload if need to.
        //check for pending notifications
        if (IntentReceiver.hasNotification(this)) {
            //we can get the schoolid for the notification, but we still may not have that school setup yet.
            int schoolid = IntentReceiver.getPushSchool(this);
            // A notification's school replaces the default only when that school is already
            // stored; otherwise the notification is pulled and the default is kept.
            DBSchool tryschool = storageManager.getSchoolWithId(schoolid);
            if (tryschool != null) {
                defaultschool = tryschool;
            } else {
                IntentReceiver.pullNotification(this);
            }
        }

        //if standalone but we don't have a default school yet - set one up
        Resources res = getResources();
        boolean isStandalone = res.getBoolean(R.bool.isStandalone);
        // Standalone builds without a stored default create one from resource values; the
        // landscape URL is passed before the portrait one.
        if (isStandalone && defaultschool == null) {
            //setup the new default
            String schoolname = res.getString(R.string.schoolname);
            String loadport = res.getString(R.string.loadscreenurl_portrait);
            String loadlan = res.getString(R.string.loadscreenurl_lanscape);
            int schoolid = res.getInteger(R.integer.schoolid);

            defaultschool = storageManager.addSchool(schoolid, schoolname, loadlan, loadport, true);
        }

        // When there is no school from storage, from a notification or from the standalone setup,
        // the user chooses one in SchoolPicker.
        if (defaultschool == null) {
            //have not set default yet - do it now
            Intent intent = new Intent(this, SchoolPicker.class);
            startActivity(intent);
        } else {
            //have a default school so load it
            System.out.println("Loading school" + defaultschool.getSchoolid());
            loadSchool(defaultschool.getSchoolid());
        }
    }

    /**
     * Registers the device for the school, then opens the web app view with the school id as an
     * extra. For school id 12 the request body is
     * {"schoolid":12,"platform":"android","version":"3"}.
     */
    public void loadSchool(int schoolid) {
        //start app with schoolid
        Intent intent = new Intent(this, WelvirexWebAppView.class);
        final JSONObject attr = new JSONObject();

        try {
            attr.put("schoolid", schoolid);
            attr.put("platform", "android");
            attr.put("version", "3");//apiversion 3
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final APIRequest registerDevice = new APIRequest("registerDevice");
        // No delegate is set, so the response is not handled here and the web view starts without
        // waiting for it.
        registerDevice.setDelegate(null);
        registerDevice.sendRequest(attr);

        intent.putExtra(WelvirexWebAppView.EXTRA_SCHOOLID, schoolid);
        startActivity(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

}
