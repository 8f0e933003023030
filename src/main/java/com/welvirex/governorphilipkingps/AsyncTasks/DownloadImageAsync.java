/*
 * Fetches an image from a URL on a background thread, decodes it into a Bitmap and reports it to
 * an optional listener on the UI thread through publishProgress and onProgressUpdate. A null
 * bitmap, whether from a bad URL, a network error or data that cannot be decoded, is reported
 * through onFail, which also receives that null.
 */
package com.welvirex.governorphilipkingps.AsyncTasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadImageAsync extends AsyncTask<String, Void, Void> {

    public interface ImageDownloadedListener {
        public void onSuccess(DownloadImageAsync sender,Bitmap image);
        public void onFail(DownloadImageAsync sender,Bitmap image);
    }

    public ImageDownloadedListener getOnImageDownloadedListener() {
        return onImageDownloadedListener;
    }

    public void setOnImageDownloadedListener(ImageDownloadedListener onImageDownloadedListener) {
        this.onImageDownloadedListener = onImageDownloadedListener;
    }

    ImageDownloadedListener onImageDownloadedListener = null;
    Bitmap theimage = null;

    @Override
    protected Void doInBackground(String... params) {

        String imageurl = params[0];

        try {
            URL newurl = new URL(imageurl);
            // decodeStream returns null for data it cannot decode, and the caught exceptions below
            // also leave theimage null.
            theimage = BitmapFactory.decodeStream(newurl.openConnection().getInputStream());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        publishProgress();

        return null;
    }


    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        if (onImageDownloadedListener != null) {
            if (theimage != null) onImageDownloadedListener.onSuccess(this, theimage);
            else onImageDownloadedListener.onFail(this, theimage);
        }
    }


}
