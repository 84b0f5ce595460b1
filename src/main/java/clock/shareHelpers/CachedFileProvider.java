/*
 * Exposes files in the app's cache directory to other apps through content URIs whose authority is
 * the package name plus ".provider". openFile serves a read-only descriptor only after the URI
 * matches and the name resolves to a file directly in the cache dir. getType and query describe
 * files as PNG images. The insert, update and delete calls change nothing.
 */
package clock.shareHelpers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CachedFileProvider extends ContentProvider{

    private static final String CLASS_NAME = "CachedFileProvider";

    //UriMatcher used to match against incoming requests
    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {
        // The authority is built from the package name, so the manifest's provider authority must
        // equal "<package>.provider" for any URI to match.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // any file name under the provider authority matches code 1
        uriMatcher.addURI(this.getContext().getPackageName()+".provider", "*", 1);

        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

        // "*" matches a single path segment, so a URI with a nested path such as "a/b.png" is
        // rejected here.
        if (uriMatcher.match(uri) != 1) {
            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }

        // Load from cached pathSpec.
        String pathSpec = this.getContext().getCacheDir()+ File.separator + uri.getLastPathSegment();
        File cacheDocument = new File(pathSpec);
        // only files directly inside the cache dir may be opened
        try {
            // Canonical paths resolve ".." and symbolic links: "shot.png" has the cache dir as its
            // parent and passes, while ".." resolves to the cache dir's parent, whose own parent
            // differs, so it fails.
            if (!this.getContext().getCacheDir().getCanonicalPath().equals(cacheDocument.getCanonicalFile().getParent())) {
                throw new FileNotFoundException("Unsupported uri: " + uri.toString());
            }
        } catch (IOException e) {
            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }
        // The file is opened read-only whatever mode the caller asks for, and a missing file makes
        // open throw FileNotFoundException.
        return ParcelFileDescriptor.open(cacheDocument, ParcelFileDescriptor.MODE_READ_ONLY);

    }

    @Override
    public String getType(Uri uri) {

        if(uriMatcher.match(uri) != 1) {
            return null;
        }

        return "image/png";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // With a null projection, callers that ask for everything still receive name, size, id and
        // type.
        if (projection == null) {
            projection = new String [] { "_display_name", "_size", "_id", "mime_type" };
        }

        long now = System.currentTimeMillis();
        MatrixCursor cursor = new MatrixCursor(projection);

        // Size comes from File.length, which is 0 when the file does not exist.
        File cacheDocument = new File(this.getContext().getCacheDir()+ File.separator + uri.getLastPathSegment());

        // See what was asked, file's resolved...
        Object[] files = new Object[projection.length];
        // Column names are compared ignoring case, and a requested column not listed below stays
        // null in the row.
        for (int i = 0; i < projection.length; i++) {
            if (projection[i].compareToIgnoreCase("_display_name") == 0) {
                files[i] = uri.getLastPathSegment();
            }
            else if (projection[i].compareToIgnoreCase("_size") == 0) {
                files[i] = cacheDocument.length();
            }
            else if (projection[i].compareToIgnoreCase("_data") == 0) {
                // The _data column holds the File object itself rather than a path string.
                files[i] = cacheDocument;
            }
            else if (projection[i].compareToIgnoreCase("mime_type") == 0) {
                files[i] = "image/png";
            }
            else if (projection[i].compareToIgnoreCase("date_added") == 0) {
                // All three date columns report the time of the query, not the file's own times.
                files[i] = now;
            }
            else if (projection[i].compareToIgnoreCase("date_modified") == 0) {
                files[i] = now;
            }
            else if (projection[i].compareToIgnoreCase("datetaken") == 0) {
                files[i] = now;
            }
            else if (projection[i].compareToIgnoreCase("_id") == 0) {
                files[i] = 0;
            }
            else if (projection[i].compareToIgnoreCase("orientation") == 0) {
                //pictures stored as vertical
                files[i] = "vertical";
            }
        }

        // Exactly one row is added for every query, with _id 0.
        cursor.addRow(files);

        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Insert, update and delete make no changes and report zero rows or no URI.
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
