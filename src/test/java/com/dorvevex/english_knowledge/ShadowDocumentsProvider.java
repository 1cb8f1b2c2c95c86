package com.dorvevex.english_knowledge;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

// Routes Robolectric's five-argument query (final and throwing here) to the Bundle variant, as a device does.
@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider {

    @RealObject
    private DocumentsProvider provider;

    @Implementation
    protected final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return provider.query(uri, projection, (Bundle) null, null);
    }
}
