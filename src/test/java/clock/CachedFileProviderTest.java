/*
 * Queries and opens files through the app's content provider with the app's ContentResolver. One
 * test writes a cache file and checks the cursor's display name, size and MIME type, getType, and
 * the bytes read back. The other checks that a path climbing out of the cache directory, a
 * symbolic link pointing outside it, and a URI with an extra path segment each fail with
 * FileNotFoundException.
 */
package clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CachedFileProviderTest {

    /**
     * The provider's authority. File names are appended to it as the path.
     */
    private static final String BASE = "content://com.BestDigitalClockWidget.LiveWallpapersGallery.provider/";

    private final ContentResolver resolver = TestSupport.app().getContentResolver();
    private final File cacheDir = TestSupport.app().getCacheDir();

    @Test
    public void givesNameSizeTypeAndContentOfACachedFile() throws Exception {
        Files.write(new File(cacheDir, "widget.png").toPath(), "png bytes".getBytes(StandardCharsets.UTF_8));
        Uri uri = Uri.parse(BASE + "widget.png");

        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("widget.png", cursor.getString(cursor.getColumnIndexOrThrow("_display_name")));
            // 9 is the byte length of the UTF-8 text "png bytes" written above.
            assertEquals(9, cursor.getLong(cursor.getColumnIndexOrThrow("_size")));
            assertEquals("image/png", cursor.getString(cursor.getColumnIndexOrThrow("mime_type")));
        }
        assertEquals("image/png", resolver.getType(uri));
        assertEquals("png bytes", read(uri));
    }

    @Test
    public void refusesNamesOutsideTheCacheDirAndUnknownUris() throws Exception {
        // Written into the cache directory's parent, so a successful read would prove the file was
        // reached from outside the cache.
        File outside = new File(cacheDir.getParentFile(), "secret.txt");
        Files.write(outside.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        Files.createSymbolicLink(new File(cacheDir, "link.png").toPath(), outside.toPath());
        Files.write(new File(cacheDir, "widget.png").toPath(), new byte[1]);

        // the last two: a link out of the cache dir, and a uri the provider does not serve
        for (String name : new String[]{"..%2Fsecret.txt", "link.png", "other/widget.png"}) {
            try {
                read(Uri.parse(BASE + name));
                // Reaching fail means the provider handed out a descriptor for a name it should
                // refuse.
                fail(name + " was opened");
            } catch (FileNotFoundException expected) {
                // refused
            }
        }
    }

    private String read(Uri uri) throws Exception {
        // Opened in read mode. Try-with-resources closes the stream first and then the descriptor.
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r");
             InputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
