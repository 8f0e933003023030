/*
 * Turns named requests from the web pages into Android work: performAction switches on an Action
 * value and reads only the JSON keys that action needs. It then launches an intent, edits the
 * stored schools, or calls back into the shared WebAppInterface. Results go back to the page as
 * JavaScript events fired through that interface, either at once (the school list) or later
 * through the SignaturePanel delegate callback. Documents go through openDocument, which confirms
 * the file name stays inside the app cache directory, downloads asynchronously, then opens the
 * cached file through a content URI. A failed JSON lookup stops the current action and is only
 * logged.
 */
package com.welvirex.governorphilipkingps.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.welvirex.governorphilipkingps.AsyncTasks.DownloadFileAsync;
import com.welvirex.governorphilipkingps.api.APIRequest;
import com.welvirex.governorphilipkingps.model.DBSchool;
import com.welvirex.governorphilipkingps.persistence.WelvirexStorageManager;
import com.welvirex.governorphilipkingps.views.PopupURL;
import com.welvirex.governorphilipkingps.views.SchoolPicker;
import com.welvirex.governorphilipkingps.views.SignaturePanel;
import com.welvirex.governorphilipkingps.views.util.WebAppInterface;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*

    This class is used to call native actions from the web views.

 */

public class NativeAction implements SignaturePanel.SignaturePanel_Delegate {

    /**
     * Must be an Activity, not a plain Context, because several actions call
     * startActivityForResult and SwitchSchools calls finish on it.
     */
    private Activity mContext;
    /**
     * Bridge back to the page: fires JavaScript events, receives navigation and readiness notices,
     * and keeps the school email set by SendPhoto.
     */
    private WebAppInterface webAppInterface;
    /**
     * Created anew by each openDocument call; that call's download callbacks read this field when
     * they hide the dialog.
     */
    ProgressDialog progressDialog;


    /**
     * Both references are kept as given: the Activity launches intents and the interface carries
     * results back to the page.
     */
    public NativeAction(Activity context, WebAppInterface _webAppInterface) {
        mContext = context;
        webAppInterface = _webAppInterface;
    }

	/**
	 * Each case checks its keys with has() before reading them, so a missing key makes that action
	 * do nothing. A key that is present but has the wrong type, such as a non-numeric schoolid
	 * read by getInt, throws JSONException; the outer catch logs it and the action stops.
	 * SignaturePanel, LikeFacebook, GetSchoolsList, Addschool, HtmlReady and RefreshApp never read
	 * params.
	 */
	public void performAction(Action action, JSONObject params) {
        try {
            switch (action) {
                case SignaturePanel:
                    //  Opens the signature panel and allows the user to sign the screen using a finger.
                    Intent intent = new Intent(mContext, SignaturePanel.class);
                    // Request code 2 lets the hosting activity's onActivityResult tell this result
                    // apart from the other launches here, which use 1, 34 and 505.
                    mContext.startActivityForResult(intent, 2);
                    break;
                case OpenDocument:
                    //  Used when a user presses the download button on the news feed.
                    //  Using the link in the API, downloads the file and stores it.
                    //  Asks for a suitable viewer to open the file...
                    if (params.has("pdf")) {
                        String url = params.getString("pdf");
                        // Only "pdf" is checked above, so a missing "filename" throws here and the
                        // outer catch abandons the download.
                        String filename = params.getString("filename");
                        openDocument(url, filename);
                    }
                    break;
                case OpenHtmlPage:
                    //  Used when the user wants to open an external web page.
                    if (params.has("link")) {
                        String url = params.getString("link");
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mContext.startActivity(browserIntent);
                    }
                    break;
                case OpenURL:
                    //  Used when a user clicks a link on a web page
                    //  -- Asks the user to use a viewer
                    if (params.has("url")) {
                        String url = params.getString("url");
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mContext.startActivity(browserIntent);
                    }
                    break;
                case OpenMap:
                    //  Used when a user clicks on an address in a web page
                    //  Opens the map using the google maps HTML viewer.
                    //  -- Asks the user which map viewer to use.
                    if (params.has("mapref")) {
                        String mapref = params.getString("mapref");
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=" + mapref));
                        mContext.startActivity(browserIntent);
                    }
                    break;
                case PopupURL:
                    //  Opens a custom WebView controller to load a specified URL.
                    System.out.println("I am popping urls...");
                    if (params.has("url")) {
                        String url = params.getString("url");
                        Intent popupIntent = new Intent(mContext, PopupURL.class);
                        popupIntent.putExtra(PopupURL.EXTRA_URL, url);
                        // Request code 505 identifies this popup's result to the hosting activity.
                        mContext.startActivityForResult(popupIntent, 505);
                    }
                    break;
                case SendSMS:
                    //  Opens a Native SMS view controller
                    //  Allow a user to send a SMS message
                    System.out.println("SMS");
                    if (params.has("number") && params.has("msg")) {
                        String number = params.getString("number");
                        String message = params.getString("msg");

                        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                        // The sms: scheme with ACTION_VIEW opens a messaging app addressed to the
                        // number, and the sms_body extra pre-fills the message text.
                        sendIntent.setData(Uri.parse("sms:" + number));
                        sendIntent.putExtra("sms_body", message);
                        mContext.startActivity(sendIntent);
                    }
                    break;
                case AddToCalendar:
                    //Adds a calendar event to the native calendar
                    System.out.println("Hello, I am adding calendars...");
                    if (params.has("fulldate") && params.has("name") && params.has("finishdate")) {
                        String datestring = params.getString("fulldate");
                        String finishdatestring = params.getString("finishdate");
                        String name = params.getString("name");

                        boolean allday = false;
                        // allday stays false when the key is absent; a value that is neither a
                        // boolean nor the string true or false throws and aborts the whole action.
                        if (params.has("allday")) {
                            allday = params.getBoolean("allday");
                        }

                        // Both dates must match this pattern: a two-digit day, an English
                        // abbreviated month name, a comma, a four-digit year, then 24-hour hours,
                        // minutes and seconds. Locale.ENGLISH keeps month names parsing the same
                        // on devices set to other languages. Parsing uses the device's default
                        // time zone.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy HH:mm:ss", Locale.ENGLISH);

                        Calendar cal = Calendar.getInstance();
                        Calendar fcal = Calendar.getInstance();

                        try {
                            // If either date fails to parse, the ParseException skips the intent
                            // entirely: nothing opens, and the error only reaches the stack trace.
                            cal.setTime(sdf.parse(datestring));
                            fcal.setTime(sdf.parse(finishdatestring));

                            Intent calendarIntent = new Intent(Intent.ACTION_EDIT);
                            calendarIntent.setType("vnd.android.cursor.item/event");
                            // beginTime and endTime are epoch milliseconds, which the calendar
                            // event editor reads as the event's start and end.
                            calendarIntent.putExtra("beginTime", cal.getTimeInMillis());
                            calendarIntent.putExtra("allDay", allday);
                            calendarIntent.putExtra("endTime", fcal.getTimeInMillis());
                            calendarIntent.putExtra("title", name);
                            mContext.startActivity(calendarIntent);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case CallSchool:
                    //  Opens a call screen
                    //  Allows the user to call a school using the built in phone.
                    if (params.has("number")) {
                        String number = params.getString("number");

                        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                        // The tel: scheme with ACTION_VIEW opens the dialler with the number
                        // filled in; the user still places the call.
                        sendIntent.setData(Uri.parse("tel:" + number));
                        mContext.startActivity(sendIntent);
                    }
                    break;
                case EmailSchool:
                    //  Opens an email view to send an email
                    //  Pre-fills the email address
                    //  -- Asks the user to use the email program.
                    if (params.has("email")) {
                        String emailaddress = params.getString("email");
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("text/html");
                        // EXTRA_EMAIL must be a String array, so the single address is wrapped in
                        // a one-element array.
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailaddress});
                        mContext.startActivity(emailIntent);
                    }
                    break;
                case VisitWebsite:
                    break;
                case LikeFacebook:
                    //Opens a web page with a link to the Facebook page. -- Asks the user to use the Facebook viewer
                    String url = "http://www.facebook.com/pages/Example-Page/000000000000000";
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mContext.startActivity(browserIntent);
                    break;
                case SendPhoto:
                    //  Opens a view controller to allows the user to take a photo and send to the school.
                    if (params.has("email")) {
                        // The address is written to the shared interface before any camera check,
                        // so it is set even when the device has no camera or no capture app
                        // resolves.
                        webAppInterface.schoolemailaddress = params.getString("email");
                        System.out.println("Opening Camera...");
                        PackageManager pmanager = mContext.getPackageManager();
                        if (pmanager.hasSystemFeature(
                                PackageManager.FEATURE_CAMERA)) {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // resolveActivity returns null when no installed app handles image
                            // capture; then nothing is launched and nothing is logged. Request
                            // code 1 marks the capture result.
                            if (takePictureIntent.resolveActivity(mContext.getPackageManager()) != null) {
                                mContext.startActivityForResult(takePictureIntent, 1);
                            }
                        } else {
                            System.out.println("Could not access camera");
                        }
                    }
                    break;
                case GetSchoolsList:

                    WelvirexStorageManager welvirexStorageManager = new WelvirexStorageManager(mContext);
                    // Reads every stored school and turns each into JSON with its own toJSON. The
                    // page receives {"schools": [...]}, with an empty array when no schools are
                    // stored.
                    DBSchool[] schoolArray = welvirexStorageManager.getSchools();

                    JSONArray jsonSchoolArray = new JSONArray();
                    for (DBSchool school : schoolArray) {
                        jsonSchoolArray.put(school.toJSON());
                    }

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("schools", jsonSchoolArray);

                    // The list reaches the page as the getSchoolsList_return event because
                    // performAction returns nothing.
                    webAppInterface.fireJavaScriptEvent("getSchoolsList_return", jsonObject);

                    break;
                case SwitchSchools:
                    //Finds the school by id, sets it as the default school and finishes the activity
                    if (params.has("schoolid")) {
                        int schoolid = params.getInt("schoolid");
                        WelvirexStorageManager storageManager = new WelvirexStorageManager(mContext);
                        // An unknown id gives null here and is only logged; the activity keeps
                        // running.
                        DBSchool dbSchool = storageManager.getSchoolWithId(schoolid);
                        if (dbSchool != null) {
                            System.out.println("Setting school as default..");
                            storageManager.setDefaultSchool(dbSchool);
                            System.out.println("Loading School");
                            // finish comes after setDefaultSchool, so the new default is already
                            // stored when this screen closes.
                            mContext.finish();
                        } else {
                            System.out.println("Error, could not create or open school.");
                        }
                    }
                    break;
                case RemoveSchool:
                //Removes the school attached to that schoolid. If it is not already default
                //it will unregister the device and remove it from the database.
                    if (params.has("schoolid")) {
                        int schoolid = params.getInt("schoolid");
                        WelvirexStorageManager storageManager = new WelvirexStorageManager(mContext);
                        DBSchool dbSchool = storageManager.getSchoolWithId(schoolid);
                        if (dbSchool != null) {
                            System.out.println("Removing..");
                            // A default school is never removed here; only a non-default school is
                            // unregistered and deleted.
                            if (!dbSchool.getIsdefault()) {
                                JSONObject attr = new JSONObject();
                                try {
                                    attr.put("schoolid", schoolid);
                                    attr.put("platform", "android");
                                    attr.put("version", "3");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                APIRequest request = new APIRequest("unregisterDevice");
                                // With a null delegate, nothing here reads the unregister
                                // response, and removeSchool runs next, so the local record is
                                // deleted whatever the server replies.
                                request.setDelegate(null);
                                request.sendRequest(attr);
                                storageManager.removeSchool(dbSchool);
                            } else {
                                System.out.println("Cannot remove school because it is the default school..");
                            }
                        } else {
                            System.out.println("Error, could remove school.");
                        }
                    }
                    break;
                case Addschool:
                    //Shows the school picker
                    Intent pickerIntent = new Intent(mContext, SchoolPicker.class);
                    // Request code 34 identifies the picker's result to the hosting activity.
                    mContext.startActivityForResult(pickerIntent, 34);
                    break;
                case CanGoBackChanged:
                    if (params.has("newval")) {
                        webAppInterface.canGoBackChanged(params.getBoolean("newval"));
                    }
                    break;
                case HtmlReady:
                    webAppInterface.htmlready();
                    break;
                case RefreshApp:
                    webAppInterface.refreshApp();
                    break;
                case Alert:
                    if (params.has("message")) {
                        String message = params.getString("message");
                        AlertDialog alertDialog = new AlertDialog.Builder(
                                mContext).create();
                        alertDialog.setMessage(message);
                        alertDialog.show();
                    }

                    break;
                case ShareApp:
                    // Both keys are required; the send intent carries a subject and text but no
                    // recipient.
                    if (params.has("defaultsharesubject") && params.has("defaultsharemessage")) {
                        String dsmessage = params.getString("defaultsharemessage");
                        String dssubject = params.getString("defaultsharesubject");
                        Intent emailintent = new Intent(Intent.ACTION_SEND);
                        emailintent.setType("text/html");
                        emailintent.putExtra(Intent.EXTRA_SUBJECT, dssubject);
                        emailintent.putExtra(Intent.EXTRA_TEXT, dsmessage);
                        mContext.startActivity(emailintent);
                    }

                    break;
                default:
                    // Reached for any Action value that has no case above.
                    System.out.println("WARNING: attempt to call an undefined native call.");
                    break;
            }
        } catch (JSONException e) {
            // Any JSON read or put failure in the cases above lands here, and the action is
            // dropped after this log line; date parse errors are handled inside their own case
            // instead.
            System.out.println("WARNING: could not make request, invalid json value");
        }
    }

    /**
     * Downloads url into the cache under filename and, on success, opens it as a PDF. A failure at
     * any stage shows the same "Failed to download File." toast.
     */
    private void openDocument(String url, String filename) {
        // Rejects names that would resolve outside the cache directory, such as "../x.pdf", before
        // any dialog appears or any download starts.
        if (!isInCacheDir(filename)) {
            Toast.makeText(mContext, "Failed to download File.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog is shown before the download starts and hidden by whichever callback fires.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("Downloading...");
        progressDialog.show();

        DownloadFileAsync downloadFileAsync = new DownloadFileAsync(mContext);
        downloadFileAsync.setOnFileDownloadedListener(new DownloadFileAsync.FileDownloadedListener() {
            @Override
            public void onSuccess(DownloadFileAsync sender) {
                progressDialog.hide();
                String theFileName = sender.getDownloadedFileName();
                // Spaces become %20 only in the content URI. The File check below uses the raw
                // name, so "my file.pdf" is checked on disk as is and requested as my%20file.pdf.
                theFileName=theFileName.replace(" ", "%20");
                File f = new File(mContext.getCacheDir(), sender.getDownloadedFileName());
                if (f.exists()) {
                    Uri path = Uri.parse("content://com.welvirex.governorphilipkingps.documentprovider/"+theFileName);
                    Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                    pdfIntent.setDataAndType(path, "application/pdf");
                    pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // A missing PDF viewer shows a toast instead of an exception.
                    try {
                        mContext.startActivity(pdfIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(mContext, "No Application available to view PDF", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, "Failed to download File.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFail(DownloadFileAsync sender) {
                progressDialog.hide();
                Toast.makeText(mContext, "Failed to download File.", Toast.LENGTH_SHORT).show();
            }
        });

        // Arguments go in the order url, then filename. The listener is set before execute, so
        // neither callback can be missed.
        downloadFileAsync.execute(url, filename);
    }

    /**
     * Canonicalising both paths resolves "..", "." and symbolic links before the prefix test.
     */
    private boolean isInCacheDir(String filename) {
        if (filename == null) {
            return false;
        }
        try {
            File base = mContext.getCacheDir().getCanonicalFile();
            File target = new File(base, filename).getCanonicalFile();
            // The trailing separator means only an entry inside the base passes. With base
            // /c/cache, "/c/cache/a.pdf" passes, while "/c/cache2/a.pdf" and the base itself fail
            // even though both start with "/c/cache".
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            // A path that cannot be canonicalised counts as outside the cache, so the download is
            // refused.
            return false;
        }
    }



    /**
     * Delegate callback from SignaturePanel: the encoded image is wrapped as {"image": ...} and
     * sent to the page as the signaturepanel_closed event. A JSONException is ignored, and then no
     * event fires.
     */
    @Override
    public void SignaturePanel_onSave(String encodedImage) {
        try {
            JSONObject attr  = new JSONObject();
            attr.put("image", encodedImage);
            webAppInterface.fireJavaScriptEvent("signaturepanel_closed", attr);
        }
        catch (JSONException e) {
        }


    }


}
