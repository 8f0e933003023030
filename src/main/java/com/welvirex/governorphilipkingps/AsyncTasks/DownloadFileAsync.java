/*
 * Downloads a file from a URL into the activity's cache directory on a background thread and
 * reports the outcome to an optional listener. Execute it with two strings, the URL and then the
 * target file name. doInBackground stores the outcome in success and downloadedFileName, then
 * calls publishProgress so that onProgressUpdate calls onSuccess or onFail on the UI thread. A
 * listener reads the saved name back from the sender through getDownloadedFileName.
 */
package com.welvirex.governorphilipkingps.AsyncTasks;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadFileAsync extends AsyncTask<String, Void, Void> {

    public DownloadFileAsync(Activity context){
        mContext = context;
    }

    private String downloadedFileName;
    private boolean success = false;

    @Override
    protected Void doInBackground(String... params) {

        // Needs at least two parameters, URL first and file name second; these reads happen before
        // the try block.
        String fileUrl = params [0];
        String filename = params [1];

        success = true;
        try {
            //url fix
            fileUrl = fileUrl.replace(" ", "%20");

            success = downloadFile(fileUrl, filename);
            // Recorded whenever downloadFile returns, even when it returns false; skipped only
            // when it throws.
            downloadedFileName = filename;

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        // publishProgress carries the result to the UI thread, so the listener runs there rather
        // than on this worker thread; onPostExecute adds nothing.
        publishProgress();

        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        if (onFileDownloadedListener != null) {
            if (success) onFileDownloadedListener.onSuccess(this);
            else onFileDownloadedListener.onFail(this);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }

    private static final int MEGABYTE = 1024 * 1024;

    private Activity mContext;

    public interface FileDownloadedListener {
        public void onSuccess(DownloadFileAsync sender);
        public void onFail(DownloadFileAsync sender);
    }


    private boolean downloadFile(String fileUrl, String filename) {
        try {
            URL url = new URL(fileUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url
                    .openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);

            // connect
            urlConnection.connect();

            // Stream used for reading the data from the internet
            InputStream inputStream = urlConnection.getInputStream();

            // set the path where we want to save the file
            File cacheDir = mContext.getCacheDir();
            // create a new file, to save the downloaded file
            File file = new File(cacheDir, filename);
            // Removes any earlier file of that name and creates an empty one, so the download
            // replaces old content.
            if (file.exists()) file.delete();
            file.createNewFile();

            FileOutputStream fileOutput = new FileOutputStream(file);

            // create a buffer...
            byte[] buffer = new byte[MEGABYTE];
            int bufferLength = 0;

            // Copies in chunks of up to one mebibyte (1024 * 1024 bytes) until read returns -1 at
            // end of stream.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, bufferLength);
            }

            fileOutput.close();

            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // Reached only after one of the caught I/O or URL exceptions; other exceptions go to the
        // catch in doInBackground.
        return false;
    }

    private FileDownloadedListener onFileDownloadedListener;

    public FileDownloadedListener getOnFileDownloadedListener() {
        return onFileDownloadedListener;
    }

    public void setOnFileDownloadedListener(FileDownloadedListener onFileDownloadedListener) {
        this.onFileDownloadedListener = onFileDownloadedListener;
    }

    public String getDownloadedFileName() {return downloadedFileName;}
}
