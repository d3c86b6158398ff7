/*
 * Uses a content provider only as a startup hook. When it is declared, Android creates it during
 * process start, before Application.onCreate, so onCreate can pass the Application to the eh
 * object from c2.a(context) without any call from app code. All data methods return empty results.
 */
package com.tappx.sdk.android;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.tappx.a.c2;
import com.tappx.a.eh;

public class TappxInitializationManager extends ContentProvider {

    public TappxInitializationManager() {

    }

    @Override
    public final boolean onCreate() {
        Context context = this.getContext();
        if (context != null) {
            // The application context is checked to be an Application before the cast; otherwise
            // nothing is set up, but true is still returned.
            if (context.getApplicationContext() instanceof Application) {
                Application application = (Application) context.getApplicationContext();
                ((eh) c2.a(context).m.a()).a(application);
            }
        }
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Every data operation does nothing and returns null, an empty type or zero rows.
        return null;
    }

    @Override
    public final String getType(Uri uri) {
        return "";
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

}
