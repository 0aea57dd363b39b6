/*
 * Serves one cached update package, deck-update.apk in the app's cache directory, to other apps
 * through content URIs, read-only. Every entry point first passes the URI through file(), so any
 * path other than /deck-update.apk fails with IllegalArgumentException before anything is opened
 * or reported.
 */
package ax.maxim.deck.updates;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ApkProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    private File file(Uri uri) {
        // The path must match exactly; the file's existence is not checked here, so query on a
        // missing file reports size 0.
        if (!"/deck-update.apk".equals(uri.getPath())) throw new IllegalArgumentException("Unknown update file");
        return new File(getContext().getCacheDir(), "deck-update.apk");
    }

    @Override public String getType(Uri uri) {
        file(uri);
        return "application/vnd.android.package-archive";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode but "r", such as "rw" or "w", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] args, String sort) {
        File value = file(uri);
        // A null projection defaults to the two openable columns; any other requested column gets
        // null in the single returned row.
        if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++)
            row[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? value.getName()
                    : OpenableColumns.SIZE.equals(projection[i]) ? Long.valueOf(value.length()) : null;
        cursor.addRow(row);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException(); }
}
