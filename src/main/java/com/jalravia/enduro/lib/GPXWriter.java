/*
 * Writes a GPX track file in three steps and keeps running track statistics in shared preferences.
 * StartGPXRecord picks an unused file name, stores its path in gpxFilePath on the MyPropertiesLib
 * singleton and writes the header up to an open trkseg. AppendGPXSegment then adds one trkpt per
 * fix to that path, and FinishGPXRecord closes the elements with the statistics as JSON or deletes
 * a file under 500 bytes. Each step opens the file in append mode and closes it again, so nothing
 * stays open between calls, but the calls must come in that order. UpdateTrackStatistics folds
 * each fix into a StatsValue kept under "StatsValues" in the "stats" preferences, ResetStatPrefs
 * empties it, and UpdateTrackRecordingStr turns one into display text.
 */
package com.jalravia.enduro.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GPXWriter
{
    /**
     * Timestamp format for each trkpt time element; the Z pattern writes the zone as a numeric
     * offset such as +0100.
     */
    private final DateFormat df;
    /**
     * Date part of the file name, as year_month_day with underscores.
     */
    private final SimpleDateFormat sdf;

    public GPXWriter ()
    {
        df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        sdf = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault());
    }

    /**
     * Returns without writing when loc is null or gpxFilePath is null, which is the case until
     * StartGPXRecord has stored a path. Latitude and longitude are written at full double
     * precision, altitude and speed with two decimals. An IOException is printed and dropped so
     * tracking carries on.
     */
    public void AppendGPXSegment (Location loc)
    {
        if (loc == null || MyPropertiesLib.getInstance().gpxFilePath == null)
            return;
        FileWriter fw = null;
        PrintWriter pw = null;
        BufferedWriter bw = null;
        try
        {
            // Locale.US keeps the decimal point that GPX readers expect. println adds a second line
            // break after this "\n".
            String trkpt = "<trkpt lat=\""+loc.getLatitude()+"\" lon=\""+loc.getLongitude()+"\"><ele>"+String.format(Locale.US, "%.2f", loc.getAltitude())+"</ele><time>"+df.format(new Date(loc.getTime()))+"</time><speed>"+String.format(Locale.US, "%.2f", loc.getSpeed())+"</speed></trkpt>\n";
            File f = new File(MyPropertiesLib.getInstance().gpxFilePath);
            // The true flag appends, so each point lands after the header and earlier points; the
            // close calls in finally flush the buffer to disk.
            fw = new FileWriter(f, true);
            bw = new BufferedWriter(fw);
            pw = new PrintWriter(bw);
            pw.println(trkpt);
        }
        catch (IOException e)
        {
            System.err.println(e.getLocalizedMessage());
        }
        finally
        {
            // Closing pw also closes bw and fw beneath it; closing those again has no effect.
            try
            {
                if (pw != null)
                    pw.close();
                if (bw != null)
                    bw.close();
                if (fw != null)
                    fw.close();
            }
            catch (Exception e)
            {
                System.err.println(e.getLocalizedMessage());
            }
        }
    }

    /**
     * Returns true only when the file was deleted for being too short. It returns false when no
     * path is set, when the closing tags were appended, or when writing failed. A null sv leaves
     * the desc element empty.
     */
    public boolean FinishGPXRecord (StatsValue sv)
    {
        boolean isDelFile = false;
        String descStr = "";
        if (sv != null)
            descStr = new Gson().toJson(sv); // trackStats desc
        if (MyPropertiesLib.getInstance().gpxFilePath == null)
            return false;

        String finish = "</trkseg></trk><metadata><desc>"+descStr+"</desc></metadata></gpx>";
        FileWriter fw = null;
        PrintWriter pw = null;
        BufferedWriter bw = null;
        try
        {
            File f = new File(MyPropertiesLib.getInstance().gpxFilePath);
            // File.length gives 0 for a missing file, so a path whose file is gone also takes this
            // branch and returns true. The result of delete is not checked.
            if (f.length() < 500)
            {
                isDelFile = true;
                try {
                    f = new File(MyPropertiesLib.getInstance().gpxFilePath);
                    f.delete();
                } catch (Exception e) {}
            }
            else
            {
                // Any IOException from here on is swallowed, and the method still returns false.
                fw = new FileWriter(f, true);
                bw = new BufferedWriter(fw);
                pw = new PrintWriter(bw);
                pw.println(finish);
            }
        }
        catch (IOException e)
        {
            // EMPTY
        }
        finally
        {
            try
            {
                if (pw != null)
                    pw.close();
                if (bw != null)
                    bw.close();
                if (fw != null)
                    fw.close();
            }
            catch (Exception e)
            {
                System.err.println (e.getLocalizedMessage());
            }
        }
        return isDelFile;
    }

    /**
     * Writes an empty string instead of removing the key. Gson parses "" to null, so the next
     * UpdateTrackStatistics starts from a new StatsValue. apply saves in the background.
     */
    public void ResetStatPrefs(Context context)
    {
        try
        {
            SharedPreferences sp = context.getSharedPreferences("stats", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("StatsValues", "");
            ed.apply();
        }
        catch (Exception e)
        {
            System.err.println (e.getLocalizedMessage());
        }
    }

    /**
     * Returns an empty string on success and an error text otherwise; on success gpxFilePath
     * points at the new file. The characters \ / : * ? " < > | are removed from name because it
     * becomes part of the file name. For trackName "Ride" and name "a/b" the file is
     * Ride(ab)-yyyy_MM_dd.gpx, or Ride(ab)-yyyy_MM_dd(2).gpx, (3) and so on while those exist.
     */
    public String StartGPXRecord (String name, String path, String trackName)
    {
        String descStr = "";
        name = name.replaceAll("[\\\\/:*?\"<>|]", "");
        // & is still allowed there, so it is escaped for the XML.
        String trackStr = "<name>EnduroTracker-"+name.replace("&", "&amp;")+"</name><trkseg>\n"; // trk.name
        // The header ends with an open trk element; trackStr then adds the track name and opens
        // the trkseg that FinishGPXRecord closes.
        String start = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"MapSource 6.15.5\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"><trk>\n";
        FileWriter fw = null;
        PrintWriter pw = null;
        File f;
        BufferedWriter bw = null;
        Date now = new Date(System.currentTimeMillis());
        String timeStr = sdf.format(now);
        File dir = new File(path);
        // canWrite is also false for a missing directory. In that case no file is made and
        // gpxFilePath keeps whatever it held before.
        if (dir.canWrite())
        {
            try
            {
                String fileName = trackName+"("+name+")-"+timeStr+".gpx";
                f = new File(dir, fileName);
                int suffix = 2;
                while (f.exists())
                {
                    fileName = trackName+"("+name+")-"+timeStr+"("+(suffix++)+").gpx";
                    f = new File(dir, fileName);
                }
                // The path is stored before the file is created, so later appends target this path
                // even if creation or writing fails.
                MyPropertiesLib.getInstance().gpxFilePath = f.getPath();
                if (!f.exists())
                    f.createNewFile();
                fw = new FileWriter(f, true);
                bw = new BufferedWriter(fw);
                pw = new PrintWriter(bw);
                pw.println(start);
                pw.println(trackStr);
            }
            catch (IOException i)
            {
                descStr = i.getLocalizedMessage();
            }
            finally
            {
                try
                {
                    if (pw != null)
                        pw.close();
                    if (bw != null)
                        bw.close();
                    if (fw != null)
                        fw.close();
                }
                catch (Exception e)
                {
                    System.err.println(e.getLocalizedMessage());
                }
            }
        }
        else
            descStr = "Error! Can't write "+path;
        return descStr;
    }

    /**
     * sv must not be null. The lines come in this order: the recording label, elapsed time d,
     * moving time timt, distance dm, downhill distance dDHm, maximum speed ms, average speed avs
     * and the altitude range |mxa - mna|. Each formatter receives units == 1 as its boolean.
     */
    public String UpdateTrackRecordingStr (StatsValue sv, Context context)
    {
        String result = context.getString(R.string.recording)+ System.lineSeparator();
        String timeCaption = Utils.GetTimeCaption(context);
        result += timeCaption;
        result += " "+Utils.GetDuration(sv.d, context);
        result += System.lineSeparator();
        String runner = Utils.getEmojiByUnicode(0x1F3C3).trim();
        // fall back to the text caption where the emoji is not available
        result += runner.isEmpty() ? timeCaption+" "+context.getResources().getString(R.string.in_move) : timeCaption+runner;
        result += " "+Utils.GetDuration(sv.timt, context);
        result += System.lineSeparator()+Utils.GetDistanceCaption(context)+" "+Utils.distanceText(sv.dm, MyPropertiesLib.getInstance().units == 1, context);
        result += System.lineSeparator()+Utils.GetDistanceDHCaption(context)+" "+Utils.distanceText(sv.dDHm, MyPropertiesLib.getInstance().units == 1, context);
        result += System.lineSeparator()+Utils.GetSpeedMaxCaption(context)+" "+Utils.speedText(sv.ms, MyPropertiesLib.getInstance().units == 1, context);
        result += System.lineSeparator()+Utils.GetSpeedAvCaption(context)+" "+Utils.speedText(sv.avs, MyPropertiesLib.getInstance().units == 1, context);
        result += System.lineSeparator()+Utils.GetAltDiffCaption(context)+" "+Utils.altitudeText(Math.abs(sv.mxa-sv.mna), MyPropertiesLib.getInstance().units == 1, context);
        return result;
    }

    /**
     * Loads the saved StatsValue, folds in one fix and saves it back, so each call builds on the
     * previous call's result. lastLoc is the previous fix and is used only for distance; when it
     * is null, no distance is added.
     */
    public StatsValue UpdateTrackStatistics (Location location, Context context, Location lastLoc)
    {
        SharedPreferences sp = context.getSharedPreferences("stats", Context.MODE_PRIVATE);
        StatsValue trackStats = null;
        try
        {
            Gson gson = new Gson();
            String json = sp.getString("StatsValues", "");
            Type type = new TypeToken<StatsValue>(){}.getType();
            // Empty or unreadable JSON leaves trackStats null, and a new StatsValue is used
            // instead.
            trackStats = gson.fromJson(json, type);
        }
        catch (Exception e)
        {
            System.err.println (e.getLocalizedMessage());
        }
        if (trackStats == null)
            trackStats = new StatsValue();
        try
        {
            // sp counts fixes and is raised first, so the first fix sees sp == 1 and sets the
            // start time st.
            trackStats.sp++;
            // A null location throws here, after sp was already raised; the exception is printed
            // and the partly updated stats are still saved.
            float speed = location.getSpeed();
            trackStats.ss += speed;
            trackStats.ms = Math.max(trackStats.ms, speed);
            long time = location.getTime();
            if (trackStats.sp == 1)
                trackStats.st = time;
            // d is the elapsed time in milliseconds since the first fix: st 1000 and a fix at
            // 61000 give d 60000.
            if (trackStats.st != 0)
                trackStats.d = time - trackStats.st;
            // prevAlt is the altitude saved by the previous call, not the altitude of lastLoc.
            double prevAlt = trackStats.alt;
            trackStats.alt = location.getAltitude();
            // An altitude of 0 is treated as "no altitude" and is kept out of the minimum and
            // maximum. While both are still 0, no altitude has been seen and the first one starts both.
            if (trackStats.alt != 0)
            {
                // An mna of Double.MAX_VALUE also counts as unset. With altitudes 120, 0 and 95,
                // the first sets both values to 120, the 0 is skipped, and 95 lowers mna to 95
                // while mxa stays 120.
                boolean first = trackStats.mna == Double.MAX_VALUE || (trackStats.mna == 0 && trackStats.mxa == 0);
                trackStats.mna = first ? trackStats.alt : Math.min(trackStats.mna, trackStats.alt);
                trackStats.mxa = first ? trackStats.alt : Math.max(trackStats.mxa, trackStats.alt);
            }
            // Until a nonzero altitude arrives, an mna of Double.MAX_VALUE is reset to 0, so the
            // range mxa - mna shows 0.
            if (trackStats.mna == Double.MAX_VALUE)
                trackStats.mna = 0;
            if (lastLoc != null)
            {
                // distanceTo returns meters, so dm and dDHm accumulate meters.
                float dist = lastLoc.distanceTo(location);
                trackStats.dm += dist;
                // distance covered while going downhill
                if (trackStats.alt != 0 && prevAlt != 0 && trackStats.alt < prevAlt)
                    trackStats.dDHm += dist;
            }
            // tims opens an interval at a moving fix. The next fix closes it into timt, whatever
            // its speed, and opens the next interval if it is moving too.
            if (trackStats.tims > 0)
            {
                // A moving fix at 10000 ms sets tims to 10000, and the next fix at 15000 adds 5000
                // to timt.
                trackStats.timt += location.getTime() - trackStats.tims;
                trackStats.tims = 0;
            }
            if (location.getSpeed() > 0)
            {
                trackStats.tims = location.getTime();
            }
            // Starts as the mean of the fix speeds. Once d is above 0 it is replaced by distance
            // over elapsed seconds, in m/s like getSpeed: dm 300 and d 60000 give 5.
            trackStats.avs = trackStats.ss / trackStats.sp;
            if (trackStats.d > 0)
                trackStats.avs = trackStats.dm / (trackStats.d / 1000.0f);
        }
        catch (Exception e)
        {
            System.err.println (e.getLocalizedMessage());
        }
        try
        {
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("StatsValues", new Gson().toJson(trackStats));
            // commit writes synchronously, so the stored value is current when the method returns.
            ed.commit();
        }
        catch (Exception e)
        {
            System.err.println (e.getLocalizedMessage());
        }
        return trackStats;
    }
}
