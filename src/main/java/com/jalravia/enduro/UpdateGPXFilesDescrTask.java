/*
 * Fills in the description shown for each track in the adapter's list, working off the UI thread.
 * doInBackground first scans local tracks without a cached description, reading the desc text from
 * each GPX file's metadata, to find the track with the longest duration, longest distance, highest
 * max speed and highest average speed. A second pass builds each row's text, formatted through
 * Utils with best-track markers and prefixed by the file size, and publishes it; onProgressUpdate
 * writes it into the adapter list on the UI thread. The list header carries a loading suffix from
 * onPreExecute until onPostExecute restores it and notifies the callback.
 */
package com.jalravia.enduro;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UpdateGPXFilesDescrTask extends AsyncTask<Void, String, String> {

    private TrackListArrayAdapter adapter = null;
    private Context context = null;
    private OnEventListener mCallBack = null;

    public UpdateGPXFilesDescrTask(TrackListArrayAdapter _adapter, Context _context, OnEventListener callback)
    {
        adapter = _adapter;
        context = _context;
        mCallBack = callback;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            String cachePath = context.getCacheDir().getPath();
            float distance = -1;
            int distanceTrackIdx = -1;
            long duration = -1;
            int durationTrackIdx = -1;
            float maxSpeed = -1;
            int maxSpeedTrackIdx = -1;
            float avgSpeed = -1;
            int avgSpeedTrackIdx = -1;
            // Find the best tracks by duration, distance, max and average speed
            for(int i = 0; i<adapter.list.size(); i++ ) {
                String trackPath = adapter.list.get(i).first;
                String desc = "";
                // Tracks that already have a cached description, or that sit under the cache
                // directory as group tracks, take no part in the best-of comparison.
                if (!MyProperties.getInstance().gpxFilesDescrMap.containsKey(trackPath) &&  !trackPath.startsWith(cachePath)) {
		            try {
    		            desc = GetFileDescrText(trackPath);
	    	        }
		            catch (Exception e){
            		    desc = "";
		            }
                    // Only descriptions containing avs are treated as parsable stats.
                    if (desc != null && !desc.isEmpty() && desc.contains("avs")) {
                        StatsValue s = Utils.TrackDescrToStatVals(desc);
                        if(s!=null) {
                            // Compare duration
                            if ( s.d > 0 && s.d > duration) {
                                duration = s.d;
                                durationTrackIdx = i;
                            }
                            // Compare distance
                            if ( s.dm > 0 && s.dm > distance) {
                                distance = s.dm;
                                distanceTrackIdx = i;
                            }
                            // Compare max speed
                            if ( s.ms > 0 && s.ms > maxSpeed) {
                                maxSpeed = s.ms;
                                maxSpeedTrackIdx = i;
                            }
                            // Compare average speed
                            if ( s.avs > 0 && s.avs > avgSpeed) {
                                avgSpeed = s.avs;
                                avgSpeedTrackIdx = i;
                            }
                        }
                    }
	            }
            }
            // Falls back to an asterisk when the helper returns null or an empty string.
            String bestTrackEmoji = Utils.getEmojiByUnicode(0x1F3C6);
            if(bestTrackEmoji==null || bestTrackEmoji.isEmpty())
                bestTrackEmoji = "*";

            for(int i = 0; i<adapter.list.size(); i++ ) {
                String trackPath = adapter.list.get(i).first;
                boolean loadedFromGroup = trackPath.startsWith(cachePath);

                String descrTxt = "";
                // Cached descriptions are published unchanged, without the size prefix or best
                // markers.
                if(MyProperties.getInstance().gpxFilesDescrMap.containsKey(trackPath)){
                    descrTxt = MyProperties.getInstance().gpxFilesDescrMap.get(trackPath);
                }else {
		    		try {
        		        descrTxt = GetFileDescrText(trackPath);
        		        try {
            		        // Best flags are true only at the winning index and never for group
            		        // tracks; if parsing or formatting throws, descrTxt keeps the raw desc
            		        // text.
            		        if (descrTxt != null && !descrTxt.isEmpty() && descrTxt.contains("avs")) {
	        	                StatsValue s = Utils.TrackDescrToStatVals(descrTxt);
                    	        if(s==null)
                        	        descrTxt = "";
	                            else
        	                        descrTxt = Utils.TrackDescrToText(s, context, bestTrackEmoji,i == durationTrackIdx && !loadedFromGroup, i == distanceTrackIdx && !loadedFromGroup, i == maxSpeedTrackIdx && !loadedFromGroup, i == avgSpeedTrackIdx && !loadedFromGroup);
    	                    }
    	                }catch (Exception e){
    	                }
        		    }
	        	    catch (Exception e){
    	        	    descrTxt = "";
    	        	}
                    // File size in whole kilobytes by integer division, e.g. 2560 bytes gives 2Kb,
                    // or 2Kb | stats when stats exist; a missing file has length 0 and gives 0Kb.
                    if(descrTxt.isEmpty())
                        descrTxt = new File(trackPath).length() / 1024 + "Kb";
                    else
                        descrTxt = new File(trackPath).length() / 1024 + "Kb | " + descrTxt;
                }
                // Published as path, an empty slot, the index as text and the description;
                // onProgressUpdate reads them by these positions.
                publishProgress(trackPath, "", Integer.toString(i), descrTxt);
                // Pauses 10 ms per row, so a 100-track list adds about one second.
                Thread.sleep(10);
            }

            return "Task Completed.";
        }
        catch (Exception e)
        {
            // Any failure still returns the same completion text, so the callback cannot tell it
            // apart from success.
            return "Task Completed.";
        }
    }

    /**
     * Returns the trimmed desc text from the first metadata element with line breaks removed, or
     * an empty string when the file cannot be parsed or has no metadata; errors are swallowed and
     * the stream is closed in finally.
     */
    protected String GetFileDescrText(String path) {
        FileInputStream fis = null;
        String result = "";
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Entity references are left unexpanded while parsing.
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            fis = new FileInputStream(path);
            Document doc = db.parse(fis);
            NodeList rootNodes = doc.getDocumentElement().getElementsByTagName("metadata");
            Node metaDataNode = rootNodes.item(0);
            if (metaDataNode != null) {
                NodeList metaDataNodes = metaDataNode.getChildNodes();
                result = GPX.searchNodeListForTaget(metaDataNodes, "desc");
                result = result.replaceAll("\n", "").replace("\r", "");
                result = result.replaceAll(System.getProperty("line.separator"), "");
                result = result.trim();
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
        } catch (Exception e){
        }finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Restores the plain header text before the callback runs; any exception from the callback
        // is swallowed.
        adapter.listTitle.setText(adapter.context.getString(R.string.trackList));
        try {
            if (mCallBack != null)
                mCallBack.onFinished(result);
        }catch (Exception e){
        }

    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        adapter.listTitle.setText(adapter.context.getString(R.string.trackList)+"("+adapter.context.getString(R.string.loadingTrack)+")");

    }
    @Override
    protected void onProgressUpdate(String...values)
    {
        super.onProgressUpdate(values);
        try {
            int pos = Integer.parseInt(values[2]);
            // Replaces the whole pair at the published index, so the list must still hold that
            // index; if it has shrunk, set throws, the exception is caught and that update is
            // dropped.
            adapter.list.set(pos, new Pair<String, String>(values[0], values[3]));
            adapter.notifyDataSetChanged();
        }catch (Exception e){

        }
    }
}
