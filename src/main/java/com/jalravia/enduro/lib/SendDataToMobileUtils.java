/*
 * Collects readable .gpx files under the app's external Downloads directory, splits each into
 * fixed-size chunks and puts every chunk as a Wearable data item, deleting a file once all its
 * puts succeed. SendGPXFilesToMobile drives this: collectGpxFiles fills the shared static gpxFiles
 * list, GetFileBytes reads each file and divideArray cuts it up. RequestGPXFilesFromWearOS puts a
 * single timestamped item on a separate request path. WriteBytesToFile writes a byte array to a
 * file.
 */
package com.jalravia.enduro.lib;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class SendDataToMobileUtils {
    /**
     * Names are lowercased before this suffix is checked, so ".GPX" files match too.
     */
    public static final String fileExt = ".gpx";

    /**
     * The buffer is sized from file.length() before reading; if the read throws, null is returned.
     */
    private static byte[] GetFileBytes(File file) {
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
                buf.read(bytes, 0, bytes.length);
            }
        } catch (IOException ignored) {
            return null;
        }
        return bytes;
    }

    /**
     * The current time in the item makes each put differ from the one before; any failure is
     * silently dropped.
     */
    public static void RequestGPXFilesFromWearOS(Context context) {
        try {
            PutDataMapRequest dataMap = PutDataMapRequest.create("/et_request-gpx-files");
            dataMap.getDataMap().putLong("time", new Date().getTime());
            PutDataRequest request = dataMap.asPutDataRequest();
            dataMap.setUrgent();

            Wearable.getDataClient(context).putDataItem(request);
        } catch (Exception ignored) {
        }
    }

    public static void SendGPXFilesToMobile(Context context) {
        try {
            ArrayList<File> filesToSend = new ArrayList<>();
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir != null && dir.canRead()) {
                // collectGpxFiles only appends, so without this clear, entries from an earlier
                // call, including files already deleted, would be sent again.
                gpxFiles.clear();
                collectGpxFiles(dir, fileExt);
                for (File file : gpxFiles) {
                    boolean isCacheDirItem = file.getPath().startsWith(context.getCacheDir().getPath());
                    if (!filesToSend.contains(file) && !isCacheDirItem)
                        filesToSend.add(file);
                }
            }
            File[] filesToSend_Arr = filesToSend.toArray(new File[0]);
            // Sorts newest first by lastModified, so the newest file's chunks are put first.
            Arrays.sort(filesToSend_Arr, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return Long.compare(o2.lastModified(), o1.lastModified());
                }
            });

            HashMap<File, Task<Void>> sent = new HashMap<>();
            for (File file : filesToSend_Arr) {
                String fileName = file.getName();

                byte[] allBytes = GetFileBytes(file);
                // A file that could not be read is neither sent nor deleted.
                if (allBytes == null)
                    continue;
                // 90 * 1024 = 92160 bytes; a 200,000-byte file gives ceil(200000 / 92160) = 3
                // pieces.
                int chunkSize = 90 * 1024;
                byte[][] pieces = divideArray(allBytes, chunkSize);

                ArrayList<Task<DataItem>> puts = new ArrayList<>();
                for (int i = 0; i < pieces.length; i++) {
                    // Index and file name together make each chunk a distinct item, e.g.
                    // "/et_send_gpx_files_to_mobile0track.gpx" for chunk 0.
                    PutDataMapRequest dataMap = PutDataMapRequest.create("/et_send_gpx_files_to_mobile" + i + fileName);
                    dataMap.getDataMap().putLong("time", new Date().getTime());
                    dataMap.getDataMap().putString("file_name", fileName);
                    // This is the padded size, not the file length: 3 * 92160 = 276480 for the
                    // 200,000-byte example.
                    dataMap.getDataMap().putInt("total_arr_length", pieces.length * chunkSize);
                    dataMap.getDataMap().putInt("arr_length", pieces.length);
                    dataMap.getDataMap().putInt("cur_ind", i);
                    dataMap.getDataMap().putLong("last_modified", file.lastModified());
                    dataMap.getDataMap().putByteArray("data_bytes", pieces[i]);
                    PutDataRequest request = dataMap.asPutDataRequest();
                    dataMap.setUrgent();

                    puts.add(Wearable.getDataClient(context).putDataItem(request));
                }
                // Tasks.whenAll completes when every chunk put has finished, and it succeeds only
                // if all of them succeeded.
                sent.put(file, Tasks.whenAll(puts));
            }

            // A file is removed only once every put of its chunks has succeeded, so a failed put
            // keeps it for the next request.
            for (File file : filesToSend_Arr) {
                if (sent.containsKey(file))
                    sent.get(file).addOnSuccessListener(r -> file.delete());
            }
        } catch (Exception e) {
            // Showing a Toast can itself throw, for example on a thread without a Looper, so that
            // failure is swallowed as well.
            try {
                Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Creates the file if it is missing, then overwrites its whole content; all errors are
     * ignored, so the caller gets no sign of failure.
     */
    public static void WriteBytesToFile(byte[] bytes, File outFile) {
        try {
            if (!outFile.exists())
                outFile.createNewFile();
        } catch (Exception ignored) {
        }
        try (FileOutputStream fos = new FileOutputStream(outFile)) {
            fos.write(bytes);
        } catch (Exception ignored) {
        }
    }

    public static byte[][] divideArray(byte[] source, int chunksize) {
        // There are ceil(length / chunksize) rows, each a full chunksize long; an empty source
        // gives zero rows.
        byte[][] ret = new byte[(int) Math.ceil(source.length / (double) chunksize)][chunksize];
        int start = 0;
        for (int i = 0; i < ret.length; i++) {
            // This branch handles the last partial chunk: 10 bytes with chunksize 4 gives 3 rows,
            // and the last row gets 2 bytes plus 2 zero bytes.
            if (start + chunksize > source.length) {
                System.arraycopy(source, start, ret[i], 0, source.length - start);
            } else {
                System.arraycopy(source, start, ret[i], 0, chunksize);
            }

            start += chunksize;
        }

        return ret;
    }

    /**
     * Shared between SendGPXFilesToMobile, which clears and reads it, and collectGpxFiles, which
     * appends to it.
     */
    private static ArrayList<File> gpxFiles = new ArrayList<>();

    /**
     * Walks subdirectories recursively. An exception ends the walk of that directory quietly, and
     * files already added stay in the list.
     */
    private static void collectGpxFiles(File dir, String file_type) {
        try {
            File listFile[] = dir.listFiles();
            if (listFile != null) {
                for (File value : listFile) {
                    if (value.isDirectory()) {
                        collectGpxFiles(value, file_type);
                    } else {
                        if (value.getName().toLowerCase().endsWith(file_type)) {
                            // The file at MyPropertiesLib's gpxFilePath is skipped, so it is never
                            // sent or deleted here.
                            if (value.canRead() && !value.getPath().equals(MyPropertiesLib.getInstance().gpxFilePath)) {
                                gpxFiles.add(value);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }
}
