package com.e1c.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/** The part of another app's content provider that the tests do not use: it changes nothing. */
abstract class TestProvider extends ContentProvider {
    /**
     * onCreate returns true so the provider counts as loaded; the other methods answer as if
     * nothing were found, inserted or changed.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
