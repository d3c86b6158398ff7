/*
 * Brings the paths in adapter.list in line with the .gpx files found on storage, in a background
 * task. doInBackground collects files from the public Downloads folder, the external storage root
 * when allowed, the app's own Downloads folder, a user-set gpx_folder preference and
 * AppState.gpxFileToAddToList, drops repeated paths and sorts them newest first. It then publishes
 * a removal for each list entry whose file was not found and an insertion for each found file not
 * yet listed, and onProgressUpdate applies these to adapter.list. The recursive getfile fills the
 * shared fls field, which is cleared before each folder scan.
 */
package com.jalravia.enduro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Pair;

import androidx.preference.PreferenceManager;

import com.jalravia.enduro.lib.AsyncTaskExecutorService;
import com.jalravia.enduro.lib.MyPropertiesLib;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class TrackFileScanner extends AsyncTaskExecutorService<Void, String[], String> {
    private final TrackListAdapter adapter;
    private final Context context;
    private final TaskCallback callback;

    public TrackFileScanner(TrackListAdapter adapter, Context context, TaskCallback callback) {
        this.adapter = adapter;
        this.context = context;
        this.callback=callback;
    }

    /**
     * Accumulator for getfile; each caller clears it before a scan and copies from it afterwards.
     */
    ArrayList<File> fls = new ArrayList<File>();
    // Recursively collects readable files with the given extension, skipping the file being recorded
    private void getfile(File dir,String ext){

        try {
            // listFiles gives null for a directory that cannot be listed, which skips it; an
            // exception in a nested call is caught there, so sibling folders are still scanned.
            File listFile[] = dir.listFiles();

            if (listFile != null) {
                for (int i = 0; i < listFile.length; i++) {
                    if (listFile[i].isDirectory()) {
                        getfile(listFile[i],ext);
                    } else {
                        // Extension match ignores case, so ROUTE.GPX is included.
                        if (listFile[i].getName().toLowerCase().endsWith(ext))
                        {
                            if(listFile[i].canRead()&&!listFile[i].getPath().equals(MyPropertiesLib.getInstance().gpxFilePath))
                                fls.add(listFile[i]);
                        }
                    }
                }
            }
        }
        catch (Exception ex){

        }
    }

    @Override
    protected void onPreExecute() {
        try {
            if (adapter != null && adapter.listTitle != null) {
                adapter.listTitle.setText(adapter.context.getString(R.string.trackList) +"("+adapter.context.getString(R.string.loadingTrack)+")");
            }
        }
        catch (Exception ex){

        }
    }
    @Override
    protected String doInBackground(Void v) {

        try {

        String cacheDir = context.getCacheDir().getPath();
        // The loops below read this copy, since the published updates change adapter.list on the
        // main thread while they run
        ArrayList<Pair<String, String>> list = new ArrayList<>(adapter.list);

        ArrayList<File> tempList = new ArrayList<File>();


        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        if(file.canRead()) {

            fls.clear();
            getfile(file, ".gpx");
            if (fls.size() > 0) {

                for (File f : fls) {
                    // File.equals compares path strings, so a file reached again under the same
                    // path, such as Downloads inside the storage root, is kept once.
                    if (!tempList.contains(f)) {
                        tempList.add(f);
                    }
                }
            }
        }

        // && binds tighter than ||: the root is scanned below Android R, or on R and later when
        // the flag is set and all-files access is granted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R && AppState.getInstance().requestPermissionStorage && Environment.isExternalStorageManager()||android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            file = Environment.getExternalStorageDirectory();
            if(file.canRead()) {
                fls.clear();
                getfile(file, ".gpx");
                if (fls.size() > 0) {

                    for (File f : fls) {
                        if (!tempList.contains(f)) {
                            tempList.add(f);
                        }
                    }
                }
            }
        }

        File externalFilesDir=context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if(externalFilesDir!=null&&externalFilesDir.canRead()) {
            fls.clear();
            getfile(externalFilesDir, ".gpx");
            if (fls.size() > 0) {

                for (File f : fls) {
                    if (!tempList.contains(f)) {
                        tempList.add(f);
                    }
                }
            }
        }


        String defaultvalue = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String storage_gpx_path = sp.getString("gpx_folder", defaultvalue);
        // The default value equals the public Downloads path, which was already scanned above, so
        // the folder is only scanned when the user picked another path.
        if(storage_gpx_path.compareTo(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString())!=0) {
            file=new File(storage_gpx_path);
            if(file.canRead()) {
                fls.clear();
                getfile(file, ".gpx");
                if (fls.size() > 0) {

                    for (File f : fls) {
                        if (!tempList.contains(f)) {
                            tempList.add(f);
                        }
                    }
                }
            }
        }

        if(AppState.getInstance().gpxFileToAddToList!=null && !tempList.contains(AppState.getInstance().gpxFileToAddToList))
            tempList.add(AppState.getInstance().gpxFileToAddToList);


        File[] filesResults=new File[tempList.size()];
        filesResults=tempList.toArray(filesResults);

        // Newest files first
        Arrays.sort(filesResults, new Comparator<File>() {
            public int compare(File o1, File o2) {
                // Arguments reversed for descending order: a file modified at 200 comes before one
                // at 100.
                return  Long.compare(o2.lastModified(), o1.lastModified());
            }
        });

        // Report list entries whose files were not found, from the last one down, so that each
        // removal leaves the indices published after it in place
        for (int k = list.size() - 1; k >= 0; k--) {
            boolean bExist = false;

            for (int i = 0; i < filesResults.length; i++) {
                File f = filesResults[i];
                // Paths match ignoring case, so an entry differing from a found file only in
                // letter case counts as present.
                if (list.get(k).first.equalsIgnoreCase(f.getPath())) {
                    bExist = true;
                    break;
                }
            }
            // Entries inside the app cache directory are kept even when no scan found them.
            if (!bExist&&!list.get(k).first.startsWith(cacheDir)) {
                // Example: with list a, b, c where b and c are missing, index 2 then index 1 are
                // sent, so c then b are removed.
                publishProgress(new String[]{list.get(k).first, "-", Integer.toString(k),""});
            }
        }


        // Report found files missing from the list
        for (int i = 0; i < filesResults.length; i++) {
            File f = filesResults[i];
            boolean bExist = false;
            for (int k = 0; k < list.size(); k++) {
                if (f.getPath().equalsIgnoreCase(list.get(k).first)) {
                    bExist = true;
                    break;
                }
            }
            if (!bExist) {
                // The index is the file's position in the newest-first order, and the new entry
                // starts with empty text.
                publishProgress(new String[]{f.getPath(), "+", Integer.toString(i),""});
            }
        }
        }
        catch (Exception ex){

        }
        return "Task Completed.";
    }
    @Override
    protected void onPostExecute(String result) {
        try {
            if (adapter != null && adapter.listTitle != null) {
                adapter.listTitle.setText(adapter.context.getString(R.string.trackList));
            }
            if(callback!=null)
                callback.onFinished(result);
        }
        catch (Exception ex){

        }
    }
    @Override
    protected void onProgressUpdate(String[] values) {

        try {

            // Indices assume the removals are applied before the insertions, in the order
            // doInBackground published them.
            int index = Integer.parseInt(values[2]);
            if(values[1].equalsIgnoreCase("+"))
            {
                adapter.list.add(index, new Pair<>(values[0],values[3]));
                adapter.notifyDataSetChanged();
            }
            else{
                // Any marker other than + removes; an out-of-range index throws and is swallowed,
                // leaving the list as it was.
                adapter.list.remove(index);
                adapter.notifyDataSetChanged();
            }
        }
        catch (Exception ex){

        }
    }

}
