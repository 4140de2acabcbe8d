/*
 * Passes DocumentsProvider queries to the Bundle form of query(); other providers keep the
 * shadow's path.
 */
package com.zalrevan.pos;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/** Stand-in for Android's resolver, which hands a DocumentsProvider the Bundle form of query(). */
@Implements(ContentResolver.class)
public class DocumentsContentResolver extends ShadowContentResolver {
    @Implementation @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        ContentProvider p = getProvider(uri);
        if (!(p instanceof DocumentsProvider)) return super.query(uri, projection, selection, args, sortOrder);
        return p.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, args, sortOrder), null);
    }
}
