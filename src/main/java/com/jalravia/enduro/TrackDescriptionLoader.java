/*
 * Fills the second text of each track-list entry with the file size and, when the GPX metadata
 * description holds stats, a formatted summary, working in a background task. A first pass parses
 * every entry that is neither cached in AppState.gpxFilesDescrMap nor inside the app cache
 * directory, and records which list index has the largest duration, distance, max speed and
 * average speed. A second pass builds each entry's text, marks those record holders, and publishes
 * path, index and text; onProgressUpdate writes them into adapter.list. onPreExecute adds a
 * loading suffix to the list title, onPostExecute restores it and then calls the callback.
 */
package com.jalravia.enduro;

import android.content.Context;
import android.util.Pair;

import com.jalravia.enduro.lib.AsyncTaskExecutorService;
import com.jalravia.enduro.lib.GPX;
import com.jalravia.enduro.lib.StatsValue;
import com.jalravia.enduro.lib.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TrackDescriptionLoader extends AsyncTaskExecutorService<Void, String[], String> {
    private final TrackListAdapter adapter;
    private final Context context;
    private final TaskCallback callback;

    public TrackDescriptionLoader(TrackListAdapter adapter, Context context, TaskCallback callback) {
        this.adapter = adapter;
        this.context = context;
        this.callback=callback;
    }

    /**
     * Parses the whole file as a DOM, takes the first metadata element at any depth and returns
     * its desc text on one line; parse or read failures are swallowed and give whatever retStr
     * held at that point, initially empty.
     */
    protected String GetFileDescrText(String f){
        String retStr="";
        FileInputStream in=null;

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Disable external entities where the parser supports it
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (Exception ex){
                // feature not supported by this parser
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            in = new FileInputStream(f);
            Document doc = db.parse(in);
            Element ele = doc.getDocumentElement();

            // item(0) yields null when no metadata element exists, leaving the empty result.
            Node metadata = ele.getElementsByTagName("metadata").item(0);

            if (metadata != null) {
                retStr = GPX.searchNodeListForTaget(metadata.getChildNodes(), "desc");
                retStr= retStr.replaceAll("\n","").replace("\r","");
                retStr= retStr.replaceAll(System.lineSeparator(),"");
                retStr= retStr.trim();
            }

        }
        catch (Exception ex){

        }
        finally {
            if(in!=null)
                try {
                in.close();
            }catch (IOException e){

            }
        }

        return  retStr;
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

            long longestDuration = -1;
            float longestDistance = -1;
            float biggestMaxSpeed = -1;
            float biggestAvgSpeed = -1;

            int index_maxDuration = -1;
            int index_maxDistance = -1;
            int index_maxMaxSpeed = -1;
            int index_maxAvgSpeed = -1;

            String cacheDir = context.getCacheDir().getPath();

            // Find the tracks holding the best values
            for (int i = 0; i < adapter.list.size(); i++) {

                String f = adapter.list.get(i).first;

                // Cached and cache-directory entries are left out here, so they can never be
                // marked as a record holder.
                if (!AppState.getInstance().gpxFilesDescrMap.containsKey(f)&&!f.startsWith(cacheDir)) {

                    String fileDescr="";
                    try {
                        fileDescr = GetFileDescrText(f);
                    } catch (Exception ex) {

                    }

                    // Only descriptions containing avs are parsed as stats; others take no part in
                    // the records.
                    if (fileDescr != null && fileDescr.contains("avs")) {
                        StatsValue stats = Utils.TrackDescrToStatVals(fileDescr);
                        if (stats != null) {

                            // Values must be positive to count, and the strict comparison keeps
                            // the earliest index on a tie; e.g. durations 50, 80, 80 mark index 1.
                            if (stats.d > 0) {
                                if (stats.d > longestDuration) {
                                    longestDuration = stats.d;
                                    index_maxDuration = i;
                                }
                            }
                            if (stats.dm > 0) {
                                if (stats.dm > longestDistance) {
                                    longestDistance = stats.dm;
                                    index_maxDistance = i;
                                }
                            }

                            if (stats.ms > 0) {
                                if (stats.ms > biggestMaxSpeed) {
                                    biggestMaxSpeed = stats.ms;
                                    index_maxMaxSpeed = i;
                                }
                            }

                            if (stats.avs > 0) {
                                if (stats.avs > biggestAvgSpeed) {
                                    biggestAvgSpeed = stats.avs;
                                    index_maxAvgSpeed = i;
                                }
                            }
                        }
                    }
                }

            }

            String emoji="";
            // Falls back to an asterisk when no marker text can be built from that code point.
            emoji = Utils.getEmojiByUnicode(0x1F3C6);
            if(emoji==null||emoji.isEmpty())
                emoji="*";

            for (int i = 0; i < adapter.list.size(); i++) {


                String f = adapter.list.get(i).first;
                String txt_result="";
                boolean isCachedDir=f.startsWith(cacheDir);

                // Cached text is used verbatim, with no size prefix and no record marks.
                if (AppState.getInstance().gpxFilesDescrMap.containsKey(f))
                    txt_result = AppState.getInstance().gpxFilesDescrMap.get(f);
                else {
                    String fileDescr="";

                    try {
                        fileDescr = GetFileDescrText(f);
                        if (fileDescr != null) {
                            try {

                                // A description without avs is kept raw and shown after the size;
                                // one that contains avs but does not parse to stats is dropped.
                                if(fileDescr.contains("avs")) {

                                    StatsValue stats = Utils.TrackDescrToStatVals(fileDescr);
                                    if (stats == null)
                                        fileDescr = "";
                                    else {

                                        // Each flag is true for at most one index, the one chosen
                                        // in the first pass.
                                        boolean maxDuration = i == index_maxDuration&&!isCachedDir;
                                        boolean maxDistance = i == index_maxDistance&&!isCachedDir;
                                        boolean maxMaxSpeed = i == index_maxMaxSpeed&&!isCachedDir;
                                        boolean maxAvgSpeed = i == index_maxAvgSpeed&&!isCachedDir;

                                        fileDescr = Utils.TrackDescrToText(stats,context,emoji,maxDuration,maxDistance,maxMaxSpeed,maxAvgSpeed);
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                    catch (Exception ex){
                        fileDescr="";
                    }

                    // Size uses integer division, e.g. 5000 bytes gives 4Kb; a file that cannot be
                    // found reports length 0, so 0Kb.
                    if (fileDescr != null && !fileDescr.isEmpty())
                        txt_result = new File(f).length() / 1024 + "Kb | " + fileDescr;
                    else {
                        txt_result = new File(f).length() / 1024 + "Kb";
                    }
                }

                // Layout is path, unused marker, index, text; onProgressUpdate reads elements 0, 2
                // and 3.
                publishProgress(new String[]{f, "", Integer.toString(i), txt_result});
            }
        }
        catch (Exception ex){

        }

        // The same string comes back whether or not the loops hit an exception, so the callback
        // cannot tell a failed run apart.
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

            int index = Integer.parseInt(values[2]);
            // set keeps the list size and order, replacing only the text beside the path; a
            // malformed index throws and the update is skipped.
            adapter.list.set(index, new Pair<>(values[0],values[3]));
            adapter.notifyDataSetChanged();
        }
        catch (Exception ex){

        }
    }

}
