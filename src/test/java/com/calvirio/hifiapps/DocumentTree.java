package com.calvirio.hifiapps;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.MediaStore;

import com.android.internal.content.FileSystemProvider;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

/**
 * Test stand-in for the document tree a user picks (the system's storage provider): the framework's FileSystemProvider on
 * the files below a directory, a document id being a file's absolute path. Robolectric's ContentResolver asks a provider in
 * the pre-O query form, which DocumentsProvider refuses, so this plain provider hands each call on in the current form; as
 * MediaStore it answers the scan requests.
 */
public class DocumentTree extends ContentProvider {
    static final String AUTHORITY = "test.documents";
    final Files files = new Files();

    /** Registers the provider and returns the tree Uri of dir, as the picker hands it back. */
    public static Uri of(File dir) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        DocumentTree tree = Robolectric.buildContentProvider(DocumentTree.class).create(info).get();
        tree.files.attachInfo(tree.getContext(), info);
        Robolectric.buildContentProvider(DocumentTree.class).create(MediaStore.AUTHORITY); // the provider asks it to scan new files
        dir.mkdirs();
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir.getAbsolutePath());
    }

    static class Files extends FileSystemProvider {
        @Override
        public boolean onCreate() {
            super.onCreate(new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
                    Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE});
            return true;
        }

        @Override
        protected File getFileForDocId(String docId, boolean visible) {
            return new File(docId);
        }

        @Override
        protected String getDocIdForFile(File file) {
            return file.getAbsolutePath();
        }

        @Override
        protected Uri buildNotificationUri(String docId) {
            return DocumentsContract.buildChildDocumentsUri(AUTHORITY, docId);
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return files.query(uri, projection, new Bundle(), null);
    }

    @Override
    public String getType(Uri uri) {
        return files.getType(uri);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        return method.startsWith("android:") ? files.call(method, arg, extras) : new Bundle();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return files.openFile(uri, mode);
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
