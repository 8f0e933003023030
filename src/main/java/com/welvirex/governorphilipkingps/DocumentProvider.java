/*
 * Maps a content URI's path onto a file inside the app's cache directory and hands that file out
 * as a read-only descriptor, with a MIME type guessed from the path's extension. Only openFile and
 * getType do any work; query, insert, delete and update change nothing and report no rows.
 */
package com.welvirex.governorphilipkingps;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/*

    Serves the documents that NativeAction downloads into the cache dir to a viewer, read-only:
    content://com.welvirex.governorphilipkingps.documentprovider/<file name>

 */

public class DocumentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getContext().getCacheDir(), uri.getPath());
        try {
            // Canonical paths resolve ".." and symbolic links, so a path such as
            // "/../shared_prefs/x" ends up outside the cache directory and is refused. The
            // appended separator keeps a sibling such as "cache2" from passing the prefix test,
            // and it also refuses the cache directory itself, for example the path "/".
            if (!file.getCanonicalPath().startsWith(getContext().getCacheDir().getCanonicalPath() + File.separator)) {
                throw new FileNotFoundException(uri + " is not a document");
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        // The requested mode is ignored: even a "w" request gets a read-only descriptor.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null when the extension is not one the JDK's table knows.
        return URLConnection.guessContentTypeFromName(uri.getPath());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
