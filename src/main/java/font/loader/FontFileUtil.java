package font.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import androidx.core.provider.FontsContractCompat;

/**
 * Static helpers only; the class is abstract so it is never instantiated.
 */
public abstract class FontFileUtil {

    private static final String TAG = "TypefaceCompatUtil";

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore.
            }
        }
    }


    /**
     * Copies the raw resource file into cache dir and mmap it.
     * Returns null if it cannot copy the file or mmap it.
     *
     * @return mapped bytebuffer or null if it cannot mmap the resource file.
     */
    public static ByteBuffer loadFromResource(Context context, Resources resources, int id) {
        // The temp file is deleted in the finally block even after a successful map; on Linux the
        // mapping stays readable after the file is unlinked.
        File tmpfile = createTempFontFile(context);
        if (tmpfile == null) {
            return null;
        }
        try {
            if (!copyResourceToFile(tmpfile, resources, id)) {
                return null;
            }
            return mapFile(tmpfile);
        } finally {
            tmpfile.delete();
        }
    }

    /**
     * Copies the given resource file into the given file.
     *
     * @return true if the file was successfully copied.
     */
    public static boolean copyResourceToFile(File file, Resources resources, int id) {
        InputStream is = null;
        try {
            is = resources.openRawResource(id);
            return copyStreamToFile(file, is);
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Copies the font data from the given input stream to the given file.
     *
     * @return true if the file was successfully copied.
     */
    public static boolean copyStreamToFile(File file, InputStream is) {
        // Disk writes are permitted on the calling thread only while copying; the previous policy
        // is restored in finally whatever happens.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        FileOutputStream os = null;
        try {
            // false truncates any leftover content from an earlier use of the same name.
            os = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            int readLen;
            while ((readLen = is.read(buffer)) != -1) {
                os.write(buffer, 0, readLen);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error copying resource contents to temp file: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(os);
            StrictMode.setThreadPolicy(old);
        }
    }

    /**
     * Find the first available temp file name and create the file.
     * <p>
     * Returns null if no available temp file can be created.
     */
    public static File createTempFontFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        // Pid and thread id in the name keep concurrent callers apart, e.g. ".font1234-5678-0";
        // the leading dot hides the file.
        String prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-";
        // Check the first 100 possible file names in the cache dir; stop looping after 100
        // iterations.
        for (int i = 0; i < 100; ++i) {
            File file = new File(cacheDir, prefix + i);
            try {
                // createNewFile returns false when the name already exists, so a taken name is
                // skipped rather than overwritten.
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException e) {
                // Continue trying the next possible file name.
            }
        }
        return null;
    }

    /**
     * Maps the content at the given Uri into a read-only ByteBuffer.
     */
    public static ByteBuffer loadUriToBuffer(Context context, CancellationSignal cancellationSignal,
            Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        try (
                ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r",
                        cancellationSignal);) {
            // openFileDescriptor may return null instead of throwing.
            if (pfd == null) {
                return null;
            }

            try (
                    FileInputStream fis = new FileInputStream(pfd.getFileDescriptor())) {
                 // The mapping remains valid after the stream and descriptor are closed by
                 // try-with-resources.
                 FileChannel channel = fis.getChannel();
                 long size = channel.size();
                 return channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
            }

        } catch (IOException e) {
            return null;
        }

    }


    /**
     * Maps the font data of every entry with result code 0 into a buffer, keyed by its Uri.
     */
    public static Map<Uri, ByteBuffer> loadFontUris(Context context, FontsContractCompat.FontInfo[] families,
            CancellationSignal cancellationSignal) {
        Map<Uri, ByteBuffer> out = new HashMap<>();
        for (FontsContractCompat.FontInfo family : families) {
            // Entries with any other result code are skipped; a Uri that fails to load is still
            // stored, with a null buffer.
            if (family.getResultCode() == FontsContractCompat.Columns.RESULT_CODE_OK) {
                Uri uri = family.getUri();
                if (!out.containsKey(uri)) {// reduce duplicate loading with same uri
                    out.put(uri, loadUriToBuffer(context, cancellationSignal, uri));
                }
            }
        }
        return Collections.unmodifiableMap(out);
    }

    /**
     * Returns null on any IOException.
     */
    private static ByteBuffer mapFile(File tmpfile) {
        try (FileInputStream is = new FileInputStream(tmpfile)) {
            FileChannel channel = is.getChannel();
            long size = channel.size();
            return channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
        } catch (IOException e) {
            // Ignore.
        }
        return null;
    }
}
