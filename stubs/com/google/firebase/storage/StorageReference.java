// Stand-in for Firebase Storage (not served): one path of the local bucket; custom metadata lives in a side file under firebase-storage-meta.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Each call does its file work on the calling thread and answers an already finished Task, where
 * the library uploads and downloads in the background.
 */
public class StorageReference {
    private final File filesDir;
    private final String path;

    StorageReference(File filesDir, String path) {
        this.filesDir = filesDir;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String joined = (path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(filesDir, joined);
    }

    /**
     * Takes file: URIs, the only kind the app uploads.
     */
    public Task<UploadTask.TaskSnapshot> putFile(Uri uri, StorageMetadata metadata) {
        try (InputStream in = new FileInputStream(uri.getPath())) {
            copy(in, file());
            Properties custom = new Properties();
            custom.putAll(metadata.custom);
            metaFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(metaFile())) {
                custom.store(out, null);
            }
            return Tasks.forResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<StorageMetadata> getMetadata() {
        if (!file().isFile()) return Tasks.forException(notFound());
        // Only the name and custom keys are filled, while the library also gives size, content
        // type and times.
        StorageMetadata metadata = new StorageMetadata(file().getName());
        Properties custom = new Properties();
        try (InputStream in = new FileInputStream(metaFile())) {
            custom.load(in);
        } catch (IOException ignored) {
            // An object put without metadata has none.
        }
        for (String key : custom.stringPropertyNames()) {
            metadata.custom.put(key, custom.getProperty(key));
        }
        return Tasks.forResult(metadata);
    }

    public Task<FileDownloadTask.TaskSnapshot> getFile(File destinationFile) {
        if (!file().isFile()) return Tasks.forException(notFound());
        try (InputStream in = new FileInputStream(file())) {
            copy(in, destinationFile);
            return Tasks.forResult(new FileDownloadTask.TaskSnapshot());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * The objects directly under this path, by name.
     */
    public Task<ListResult> listAll() {
        List<StorageReference> items = new ArrayList<>();
        File[] files = file().listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                // Subfolders are skipped, where the library would list them as prefixes.
                if (f.isFile()) items.add(child(f.getName()));
            }
        }
        return Tasks.forResult(new ListResult(items));
    }

    public Task<Void> delete() {
        if (!file().delete()) return Tasks.forException(notFound());
        metaFile().delete();
        return Tasks.forResult(null);
    }

    private File file() {
        return new File(new File(filesDir, "firebase-storage"), path);
    }

    private File metaFile() {
        return new File(new File(filesDir, "firebase-storage-meta"), path);
    }

    private Exception notFound() {
        // The library fails here with a StorageException, not a FileNotFoundException.
        return new FileNotFoundException("Object does not exist at location: " + path);
    }

    private static void copy(InputStream in, File target) throws IOException {
        target.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
