// Stand-in for androidx.core's FileProvider (androidx is not served on Maven Central): content URIs
// for files in the app's own storage, internal or external, and the provider that reads them out.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {

    /**
     * Unlike androidx, which takes its roots from the provider's XML paths meta-data and uses
     * their names in the URI, this stub fixes two roots and puts their index in the URI.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        File[] roots = roots(context);
        String path = canonicalPath(file);
        for (int index = 0; index < roots.length; index++) {
            String root = roots[index] == null ? null : canonicalPath(roots[index]) + File.separator;
            if (root != null && path.startsWith(root)) {
                return new Uri.Builder().scheme("content").authority(authority)
                        .appendPath(String.valueOf(index))
                        .appendEncodedPath(Uri.encode(path.substring(root.length()), "/"))
                        .build();
            }
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }

    private static File[] roots(Context context) {
        File external = context.getExternalFilesDir(null);
        return new File[] {context.getDataDir(), external == null ? null : external.getParentFile()};
    }

    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File root = roots(getContext())[Integer.parseInt(uri.getPathSegments().get(0))];
        File file = new File(root, uri.getPath().substring(uri.getPathSegments().get(0).length() + 2));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Returns null here, where androidx derives a MIME type from the file extension.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
