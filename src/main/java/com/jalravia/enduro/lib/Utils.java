/*
 * Static helpers for a map-based location sharing app. They draw marker and label bitmaps for
 * Google Maps; format ages, durations, distances, speeds and altitudes in metric or imperial
 * units; validate and normalize comma-separated group names; and convert between Location and
 * LocationDBValue. They also synthesize short beeps and vibrations, and push settings and track
 * chunks to a paired watch through the Wearable Data Layer. Many methods read or write fields on
 * the MyPropertiesLib singleton (units, time offset, colour map, emoji flag, cached samples, GPX
 * path), so their output depends on what other code stored there first. The text helpers build on
 * each other: speedText wraps speedTextNoVal and stdf, and the snippet and track texts combine
 * DiffToString, GetDuration, distanceText, altitudeText and getEmojiByUnicode.
 */
package com.jalravia.enduro.lib;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Environment;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;

import androidx.preference.PreferenceManager;

/**
 * Every member is static, so callers use the helpers directly through the class name without an
 * instance.
 */
public class Utils {

    /**
     * Shared formatter for speed numbers. It keeps at most one fractional digit and drops a
     * trailing zero, so 12.0 prints as "12" and 12.34 as "12.3", using the default locale's
     * decimal separator.
     */
    public static DecimalFormat stdf = new DecimalFormat("###.#");
    /**
     * Exact, case-sensitive names that isGroupPablic treats as public. GetValidGroupName removes
     * them from a list of several groups, and IsGroupNameValid rejects them inside such a list.
     */
    public static String[] publicGroups = new String[]{"Public Group", "Public Group 0", "Public Group 1", "Public Group 2", "Public Group 3"};

    /**
     * Returns the localized "can't contain" message with the symbol filled in, or an empty string
     * when the symbol is absent; callers treat empty as "no error".
     */
    private static String CheckForSymbol(String groupName, String symb, Context ctx) {
        String res = "";
        if(groupName.contains(symb)) {
            res = ctx.getString(R.string.cant_contain_symb, symb);
        }
        return res;
    }

    /**
     * Trims the name, then deletes every '.', '@', '$', '#', '+' and '/'. For example " Team.A/1 "
     * becomes "TeamA1".
     */
    public static String CleanGroupName(String groupName){
        return groupName.trim().replace(".", "").replace("@", "").replace("$", "").replace("#", "").replace("+", "").replace("/", "");
    }

    /**
     * Deletes only the top-level files in the app cache directory whose names end in ".gpx".
     * Subdirectories are not searched, and every failure is swallowed, so the call never throws.
     */
    public static void ClearCachDir(Context ctx){
        try{
            File dir = ctx.getCacheDir();
            File[] allContents = dir.listFiles();

            // listFiles returns null when the path is not a directory or cannot be read; that case
            // simply deletes nothing.
            if (allContents != null)
            {
                for (File file : allContents)
                {
                        if(file.getName().endsWith(".gpx"))
                            try {
                                file.delete();
                            }
                            catch (Exception ex){
                            }
                }
            }

        }
        catch (Exception ex){
        }
    }

    /**
     * Picks the largest whole unit that is non-zero, truncating rather than rounding. For example,
     * 90,000 ms gives 0 days and 0 hours, then 1 minute, so the result is "1" followed by the
     * min_ago string. The number is joined straight to the resource text, so any space must come
     * from the resource.
     */
    public static String DiffToString(long diff, Context ctx){
        String retStr = "";

        long diffDays = TimeUnit.MILLISECONDS.toDays(diff);
        if(diffDays > 0) {
            retStr = diffDays + ctx.getResources().getString(R.string.days_ago);
            return retStr;
        }

        long diffHour = TimeUnit.MILLISECONDS.toHours(diff);
        if(diffHour > 0) {
            retStr = diffHour + ctx.getResources().getString(R.string.hours_ago);
            return retStr;
        }

        long diffMin = TimeUnit.MILLISECONDS.toMinutes(diff);
        if(diffMin > 0) {

            retStr = diffMin + ctx.getResources().getString(R.string.min_ago);
            return retStr;
        }

        // A diff of -1000 ms or less gives negative seconds, fails this test and falls through to
        // an empty string. Smaller negative values truncate to 0 seconds.
        long diffSec = TimeUnit.MILLISECONDS.toSeconds(diff);
        if(diffSec >= 0) {
            retStr = diffSec + ctx.getResources().getString(R.string.sec_ago);
            return retStr;
        }

        return retStr;
    }

    /**
     * Wraps DrawMarkerBitmap in a BitmapDescriptor so the result can be used directly as a Marker
     * icon.
     */
    public static BitmapDescriptor DrawBitmap(String name, int textColor, int colorIndex, int markerType, Context ctx, int sz, float pxScale, boolean isLocationOff)
    {
        Bitmap bm = DrawMarkerBitmap(name, textColor, colorIndex, markerType, ctx, sz, pxScale, isLocationOff);

        return BitmapDescriptorFactory.fromBitmap(bm);
    }

    /**
     * Builds a square marker of sz pixels. Types 2 and 3, types 4 and 5, and all other types each
     * use their own icon family, and colorIndex picks the icon colour. Types 1, 3 and 5 show the
     * icon alone; other types draw the name over it. When isLocationOff is set, a small "off"
     * label is added.
     */
    public static Bitmap DrawMarkerBitmap(String name, int textColor, int colorIndex, int markerType, Context ctx, int sz, float pxScale, boolean isLocationOff)
    {
        Bitmap myBitmap = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
        Canvas myCanvas = new Canvas(myBitmap);

        // The font starts at 12 scaled units; with pxScale 3 that is 36 px before any shrinking.
        int txtSize = (int)(12 * pxScale);
        Paint paint = new Paint();
        paint.setTextSize(txtSize);
        paint.setFakeBoldText(true);

        int maxTextWidth = sz;
        // Types 2 and 4 reserve a margin for the text, so a 120 px marker allows 100 px of text
        // width.
        if(markerType == 2 || markerType == 4)
            maxTextWidth = (int)(maxTextWidth / 1.2);


        float text_width=0;
        try{
            text_width = paint.measureText(name);
            // Shrinks the font by 2 px per step until the name fits or the size reaches 2 or less.
            // A 36 px start that never fits ends at 2 px.
            while (text_width > maxTextWidth && txtSize > 2) {
                txtSize=txtSize-2;
                paint.setTextSize(txtSize);
                text_width = paint.measureText(name);
            }
        }
        catch (Exception ex){
            // If measuring fails, the code assumes the text just fits and uses a fixed 10-unit
            // font, so drawing can still proceed.
            text_width = maxTextWidth - 2;
            txtSize = (int)(10 * pxScale);
        }

        paint.setColor(textColor);

        int iconId;

        // Colour indexes 2 to 5 select the icon variants matching getColorFromIndex; any other
        // index falls back to the base icon of the family.
        if(markerType == 2 || markerType == 3){
            switch (colorIndex){
                case 2:
                    iconId = R.mipmap.ic_friend2y;
                    break;
                case 3:
                    iconId = R.mipmap.ic_friend2g;
                    break;
                case 4:
                    iconId = R.mipmap.ic_friend2b;
                    break;
                case 5:
                    iconId = R.mipmap.ic_friend2m;
                    break;
                default:
                    iconId = R.mipmap.ic_friend2;
                    break;
            }

        }
        else if(markerType == 4 || markerType == 5){
            switch (colorIndex){
                case 2:
                    iconId = R.mipmap.ic_friend4y;
                    break;
                case 3:
                    iconId = R.mipmap.ic_friend4g;
                    break;
                case 4:
                    iconId = R.mipmap.ic_friend4b;
                    break;
                case 5:
                    iconId = R.mipmap.ic_friend4m;
                    break;
                default:
                    iconId = R.mipmap.ic_friend4;
                    break;
            }
        }
        else{
            switch (colorIndex){
                case 2:
                    iconId = R.mipmap.ic_friendy;
                    break;
                case 3:
                    iconId = R.mipmap.ic_friendg;
                    break;
                case 4:
                    iconId = R.mipmap.ic_friendb;
                    break;
                case 5:
                    iconId = R.mipmap.ic_friendm;
                    break;
                default:
                    iconId = R.mipmap.ic_friend;
                    break;
            }
        }

        // Icon-only types with location on return the resource bitmap at its own size, not the
        // sz-by-sz canvas, so callers get different dimensions in this case.
        if(!isLocationOff && (markerType == 1 || markerType == 3 || markerType == 5))
            return BitmapFactory.decodeResource(ctx.getResources(), iconId);

        // All other cases stretch the icon over the whole sz-by-sz canvas before any text is drawn
        // on top of it.
        Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(), iconId);
        Rect src = new Rect();
        src.set(0, 0, icon.getWidth(), icon.getHeight());
        Rect dst = new Rect();
        dst.set(0, 0, sz, sz);
        myCanvas.drawBitmap(icon, src, dst, paint);

        // The baseline sits half the text size below the centre. With sz 120 and a 30 px font it
        // lands at y 75, with the text centred horizontally.
        if(markerType != 1 && markerType != 3 && markerType != 5) {
            myCanvas.drawText(name,
                    (sz - text_width) / 2,
                    sz / 2f + txtSize / 2f,
                    paint);
        }

        // The early return above is skipped when location is off, so this label is drawn for every
        // marker type in that state. With sz 120 and pxScale 3, the 21 px text starts at x 65, y
        // 44, up and right of centre.
        if(isLocationOff){
            paint.setColor(getColorFromIndex(colorIndex));
            txtSize = (int)(7 * pxScale);
            paint.setTextSize(txtSize);
            name = ctx.getResources().getString(R.string.off);
            myCanvas.drawText(name,
                    (sz / 2f) + 5,
                    (sz / 2f) - txtSize + 5,
                    paint);
        }


        return myBitmap;
    }

    /**
     * Draws a label plus a vertical line on a square canvas whose side grows with speed. Speed is
     * capped at 100, and the side is the larger of 30 times the truncated speed and imgSize. For
     * example, speed 10.7 with imgSize 200 gives 300 px.
     */
    public static Bitmap DrawTextAndLineToBitmap(String name, int txtSize, float speed, int color, float density, int imgSize) {
        // The cap keeps the bitmap side at no more than 3000 px however high the input speed is.
        if(speed > 100)
            speed = 100;
        // Speed is truncated before scaling, so 6.9 gives 6, then 180 px, which loses to any
        // imgSize above 180.
        Bitmap myBitmap = Bitmap.createBitmap((30 * (int)speed) > imgSize ? (30 * (int)speed): imgSize,
                (30 * (int)speed) > imgSize ? (30 * (int)speed): imgSize,
                Bitmap.Config.ARGB_8888);
        Canvas myCanvas = new Canvas(myBitmap);

        int w = (30 * (int)speed) > imgSize ? (30 * (int)speed): imgSize;
        int h = (30 * (int)speed) > imgSize ? (30 * (int)speed): imgSize;

        txtSize = (int)(txtSize * density);
        Paint paint = new Paint();
        paint.setTextSize(txtSize);
        paint.setFakeBoldText(true);
        paint.setStrokeWidth(2);

        float text_width = 0;
        try{
            text_width = paint.measureText(name);
        }
        catch (Exception ex){
        }

        paint.setColor(color);


        // The baseline is half of imgSize below the centre, minus the text size, so the label sits
        // at the same offset from the centre whatever the canvas size. The name must not be null,
        // because isEmpty is called on it outside the try block.
        if(!name.isEmpty())
            myCanvas.drawText(name,
                    (w/2f) - (text_width / 2),
                    (h/2f) + (imgSize/2f) - txtSize,
                    paint);

        // Above 1.5 the line runs from the top edge down to the centre, one pixel left of the
        // middle column.
        if(speed > 1.5)
            myCanvas.drawLine((w/2f) - 1, 0f, (w/2f) - 1, h/2f, paint);

        return myBitmap;
    }

    public static BitmapDescriptor DrawTextAndLineToBitmapDescriptor(String name, int txtSize, float speed, int color, float density, int imgSize) {
        Bitmap myBitmap = DrawTextAndLineToBitmap(name, txtSize, speed, color, density, imgSize);

        return BitmapDescriptorFactory.fromBitmap(myBitmap);
    }

    /**
     * Draws the text centred on a w-by-w canvas. If measuring fails, the width stays 0 and the
     * text starts at the centre instead.
     */
    public static Bitmap DrawTextToBitmap(String name, int txtSize, int w, int color, float pxScale) {
        Bitmap myBitmap = Bitmap.createBitmap(w,
                w,
                Bitmap.Config.ARGB_8888);
        Canvas myCanvas = new Canvas(myBitmap);
        
        txtSize = (int)(txtSize * pxScale);
        Paint paint = new Paint();
        paint.setTextSize(txtSize);
        paint.setFakeBoldText(true);


        float text_width = 0;
        try{
            text_width = paint.measureText(name);
        }
        catch (Exception ex){
        }

        paint.setColor(color);

        // The baseline is (w + 5) / 2 plus half the text size. With w 100 and a 10-unit size at
        // pxScale 2 (20 px), it lands at 62.5.
        myCanvas.drawText(name,
                (w - text_width) / 2,
                (w + 5) / 2f + txtSize / 2f,
                paint);


        return myBitmap;
    }

    /**
     * Wraps DrawTextToBitmap in a BitmapDescriptor; imgSize is passed as the square side.
     */
    public static BitmapDescriptor DrawTextToBitmapDescriptor(String name, int txtSize, int imgSize, int color, float pxScale) {
        Bitmap myBitmap = DrawTextToBitmap(name, txtSize, imgSize, color, pxScale);

        return BitmapDescriptorFactory.fromBitmap(myBitmap);
    }

    /**
     * Maps an ad-load error code to a short lowercase name, for example 3 gives "no_fill". Codes 4
     * to 7 and any other unlisted code give "unknown".
     */
    public static String GetAdMobError(int errId){
        String errStr="";

        switch (errId){
            case 0: errStr = "AdRequest.ERROR_CODE_INTERNAL_ERROR";
                break;
            case 1: errStr = "AdRequest.ERROR_CODE_INVALID_REQUEST";
                break;
            case 2: errStr = "AdRequest.ERROR_CODE_NETWORK_ERROR";
                break;
            case 3: errStr = "AdRequest.ERROR_CODE_NO_FILL";
                break;
            case 9: errStr = "AdRequest.ERROR_CODE_MEDIATION_NO_FILL";
                break;
            case 10: errStr = "AdRequest.ERROR_CODE_REQUEST_ID_MISMATCH";
                break;
            case 8: errStr = "AdRequest.ERROR_CODE_APP_ID_MISSING";
                break;
            case 11: errStr = "AdRequest.ERROR_CODE_INVALID_AD_STRING";
                break;
            default:
                errStr = "unknown";
                break;
        }

        // Removes the shared prefix and lowercases the rest; "unknown" passes through unchanged.
        return errStr.replace("AdRequest.ERROR_CODE_","").toLowerCase();
    }

    /**
     * Fades older points. The age in whole minutes is divided by maxTimeMin, and the ratio is
     * capped at 0.8, so alpha never drops below 0.2. For example, 30 minutes out of 60 gives a
     * ratio of 0.5 and an alpha of 0.5; a negative age counts as 0 and gives 1.0.
     */
    public static float GetAlpha(long tpLocTime, long doneTime, long maxTimeMin){
        long diff = doneTime - tpLocTime;
        if(diff < 0)
            diff = 0;

        long diffMin = TimeUnit.MILLISECONDS.toMinutes(diff);
        float ratio = (float) diffMin / maxTimeMin;
        if(ratio > 0.8f)
            ratio = 0.8f;

        return 1.0f - ratio;
    }

    public static String GetAltDiffCaption(Context ctx){
        // When emoji are disabled both parts are empty, so the localized caption is used instead.
        // The other caption methods follow the same pattern.
        String retStr = getEmojiByUnicode(0x1F5FB).trim() + getEmojiByUnicode(0x2195).trim();
        if (retStr.isEmpty())
            retStr = ctx.getResources().getString(R.string.altitudeDiff);

        return retStr;
    }

    /**
     * Truncates the bearing to whole degrees. On API 26 and above, with the screen on, a bearing
     * whose accuracy is 30 degrees or worse becomes 0.
     */
    public static int GetBearing(Location location){
        int bearing = (int)location.getBearing();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && MyPropertiesLib.getInstance().isScreenOn && location.getBearingAccuracyDegrees() >= 30){
            bearing = 0;
        }

        return bearing;
    }

    /**
     * The user's own id, matched case-insensitively, always gets blue. Any other uid gets a random
     * colour from the rainbow resource, cached in colorsMap so later calls return the same colour.
     * If the first pick matches any cached colour, one more random pick is taken without
     * re-checking it.
     */
    public static int GetColorFromID(Context ctx, String uid, String myID){
        int retColor = Color.BLUE;

        if(!myID.equalsIgnoreCase(uid)){
            boolean alreadyUsed = false;
            int[] rainbow = ctx.getResources().getIntArray(R.array.rainbow);
            if(!MyPropertiesLib.getInstance().colorsMap.containsKey(uid)){
                // Uses the shared Random field declared further down in the class.
                retColor = rainbow[random.nextInt(rainbow.length)];
                for(Integer val : MyPropertiesLib.getInstance().colorsMap.values()){
                    if (retColor == val)
                        alreadyUsed = true;
                }
                if(alreadyUsed)
                    retColor = rainbow[random.nextInt(rainbow.length)];
                MyPropertiesLib.getInstance().colorsMap.put(uid, retColor);
            }
            else {
                // Unboxes the cached Integer colour for a uid that was already assigned.
                retColor = MyPropertiesLib.getInstance().colorsMap.get(uid);
            }
        }

        return retColor;
    }

    public static long GetCurrentUTCTime(){
        // The offset is the server time offset in milliseconds that UpdateTimeOffset stores. Until
        // that listener fires, the result is the device clock plus the field's starting value.
        return System.currentTimeMillis() + (long)MyPropertiesLib.getInstance().timeOffset;
    }

    /**
     * Tries the newer LocationDBValueNew schema first and converts it. Only if that mapping throws
     * does it retry with the older LocationDBValue class. A null snapshot, or two failed mappings,
     * gives null; a successful mapping that yields null also gives null without a retry.
     */
    public static LocationDBValue GetDBValueFromSnapshot(DataSnapshot snapshot){

        LocationDBValue locDBVal = null;
        if(snapshot == null)
            return locDBVal;

        try {
            LocationDBValueNew locDBValN = snapshot.getValue(LocationDBValueNew.class);
            if (locDBValN != null)
                locDBVal = new LocationDBValue(locDBValN);
        } catch (Exception ex){
            System.err.println(ex.getLocalizedMessage());
            try{
                locDBVal = snapshot.getValue(LocationDBValue.class);
            } catch (Exception ex1){
                System.err.println(ex1.getLocalizedMessage());
            }
        }

        return locDBVal;
    }

    public static String GetDistanceCaption(Context ctx){
        String retStr = getEmojiByUnicode(0x1F4CF).trim();
        if (retStr.isEmpty())
            retStr = ctx.getResources().getString(R.string.distance);

        return retStr;
    }

    public static String GetDistanceDHCaption(Context ctx){
        String retStr = getEmojiByUnicode(0x1F4CF).trim() + getEmojiByUnicode(0x23EC).trim();
        if (retStr.isEmpty())
            retStr = ctx.getResources().getString(R.string.distanceDH);

        return retStr;
    }

    /**
     * Splits milliseconds into days, hours, minutes and seconds and joins the non-zero parts with
     * spaces. For example, 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds. Days are counted
     * modulo 365, and anything under one second gives "0" followed by the sec_ string.
     */
    public static String GetDuration (long lengthInMilliSeconds, Context context){
        // The cast binds before the modulo, so whole seconds are taken as an int and then reduced
        // to the 0 to 59 range.
        int  seconds =  (int) (lengthInMilliSeconds / 1000) % 60 ;
        int  minutes =  (int) ((lengthInMilliSeconds / (1000*60)) % 60);
        int  hours   =  (int) ((lengthInMilliSeconds / (1000*60*60)) % 24);
        int  days    =  (int) ((lengthInMilliSeconds / (1000*60*60*24)) % 365);

        ArrayList<String> l = new ArrayList<String>();
        if(days > 0)
            l.add(days + context.getResources().getString(R.string.days));

        if(hours > 0)
            l.add(hours + context.getResources().getString(R.string.hours));

        if(minutes > 0)
            l.add(minutes + context.getResources().getString(R.string.min));

        if(seconds > 0)
            l.add(seconds + context.getResources().getString(R.string.sec_));

        StringBuilder retStr = new StringBuilder();
        for (int i = 0; i < l.size(); ++i) {
            retStr.append(l.get(i));
            if (i != l.size() - 1)
                retStr.append(" ");
        }

        if(retStr.toString().equals(""))
            retStr = new StringBuilder("0" + context.getResources().getString(R.string.sec_));

        return retStr.toString();
    }

    /**
     * Tries, in order, the public Downloads folder, the app's own external Downloads folder, and
     * the external storage root. If none is writable it still returns the public Downloads folder,
     * so callers must check writability themselves.
     */
    public static File GetExternalStorage(Context ctx){

        File toFile = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);

        if (toFile.canWrite())
            return toFile;
        else {

            toFile = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (toFile != null) {
                if (toFile.canWrite())
                    return toFile;
            }

            toFile = Environment.getExternalStorageDirectory();
            if (toFile.canWrite()) {
                return toFile;
            } else
                toFile = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS);
        }

        return toFile;
    }

    public static String GetExternalStoragePath(Context ctx){

        // Returns the path string of whichever folder GetExternalStorage chose.
        return GetExternalStorage(ctx).toString();
    }

    /**
     * Smooths altitudes with a moving average. The half-window is the list size divided by 20
     * below 200 points, by 50 below 500, and by 200 otherwise. For example, 100 points give a
     * half-window of 5, so point 10 averages indices 5 to 14. The result has one value per input
     * location, in the same order.
     */
    public static List<Double> GetFilteredAlt(List<Location> locationList){
        List<Double> filteredAlt = new ArrayList<>();

        // This starting value is always overwritten by one of the three branches below.
        double wind=20;
        if(locationList.size() < 200)
        {
            wind = 20;
            wind = locationList.size()/wind;
        }
        else if(locationList.size() < 500){
            wind = 50;
            wind = locationList.size()/wind;
        }
        else {
            wind = 200;
            wind = locationList.size()/wind;
        }

        int set_mid_prev=0, set_mid_next=0;

        for (int i = 0; i < locationList.size(); i++) {
            set_mid_prev=i-(int)wind;
            if(set_mid_prev<0)
                set_mid_prev=0;

            set_mid_next=i+(int)wind;
            if(set_mid_next>locationList.size())
                set_mid_next=locationList.size();

            double avg_alt=0;
            int avg_count=0;
            // The window is half-open, covering i - wind up to but not including i + wind. Lists
            // under 20 points truncate wind to 0 and leave it empty.
            for (int j = set_mid_prev; j < set_mid_next; j++) {
                avg_alt += locationList.get(j).getAltitude();
                avg_count++;
            }
            // an empty window (short lists) keeps the point's own altitude
            if(avg_count > 0)
                avg_alt = avg_alt/avg_count;
            else
                avg_alt = locationList.get(i).getAltitude();
            filteredAlt.add(avg_alt);
        }

        return filteredAlt;
    }

    /**
     * Returns the first entry of the comma-separated CurrentGroupID, trimmed, so "Team, Ride"
     * gives "Team". A value of only commas splits into an empty array, and the whole raw value is
     * returned instead.
     */
    public static String GetFirstGroup(){
        String fname = MyPropertiesLib.getInstance().CurrentGroupID;

        String groupname = "";
        String[] grArr = MyPropertiesLib.getInstance().CurrentGroupID.split(",");

        if (grArr.length > 0)
            groupname = grArr[0].trim();
        else
            groupname = fname;

        return groupname;
    }

    /**
     * Location times use the same server-adjusted clock as GetCurrentUTCTime.
     */
    public static long GetLocationTime(){
        return GetCurrentUTCTime();
    }

    /**
     * Adds to the bounds builder the other point mirrored through self, so self stays centred once
     * the bounds are fitted; only that mirrored point is added here. Self (10, 20) and other (11,
     * 22) add (9, 18). The method returns the larger of mdist and the straight-line distance in
     * metres.
     */
    public static float GetMaxDist(LatLng selfPos, LatLng otherPos, LatLngBounds.Builder bld, float mdist){
        double latDiff = selfPos.latitude - otherPos.latitude;
        double lngDiff = selfPos.longitude - otherPos.longitude;

        bld.include(new LatLng(selfPos.latitude + latDiff, selfPos.longitude + lngDiff));

        Location locationA = new Location("self");

        locationA.setLongitude(selfPos.longitude);
        locationA.setLatitude(selfPos.latitude);

        Location locationB = new Location("other");

        locationB.setLongitude(otherPos.longitude);
        locationB.setLatitude(otherPos.latitude);

        float dist = locationA.distanceTo(locationB);

        return Math.max(mdist, dist);
    }

    /**
     * Scans the snippet line by line and returns the first line that starts with param, minus
     * param and trimmed. For example, "Speed: 12" with param "Speed:" gives "12". Every occurrence
     * of param in that line is removed, not only the prefix; no match gives "".
     */
    public static String GetParameterValueFromInfoWindow(String fullSnippet, String param){
        String result = "";
        if(fullSnippet == null || fullSnippet.isEmpty())
            return result;

        String[] rawRes = fullSnippet.split("\n");
        for(String s : rawRes){
            if(s.startsWith(param)) {
                result = s.replace(param, "").trim();
                break;
            }
        }

        return result;
    }

    /**
     * Decodes the resource at full size, then scales it to a square of requestedSize pixels
     * without filtering.
     */
    public static BitmapDescriptor GetScaledBitmapFromResource(Context context, int resId, int requestedSize) {
        Bitmap bitmapSrc = BitmapFactory.decodeResource(context.getResources(),resId);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmapSrc,requestedSize,requestedSize,false);
        return BitmapDescriptorFactory.fromBitmap(scaledBitmap);
    }

    /**
     * Pairs with GetTextColor to give the shadow colour under the label. On Google Maps, types 1,
     * 3, 6 and 7 get a semi-transparent shadow and the rest get black. On the other map provider
     * the default is semi-transparent and only type 3 gets black.
     */
    public static int GetShadowTextColor(Context ctx, int mapType){
        int txtColor = ContextCompat.getColor(ctx, R.color.colorBlack);


        if(MyPropertiesLib.getInstance().IsGoogleMaps()){

            if(mapType == 1 || mapType == 3 || mapType == 6 || mapType == 7)
                txtColor = ContextCompat.getColor(ctx, R.color.colorSemiTransparentB);
        }
        else {
            txtColor = ContextCompat.getColor(ctx, R.color.colorSemiTransparentB);

            if(mapType == 3)
                txtColor = ContextCompat.getColor(ctx, R.color.colorBlack);
        }

        return txtColor;
    }

    /**
     * On Google Maps, types 1, 3, 6 and 7 use black text and the rest use white. On the other map
     * provider the default is black and only type 3 is white. This is always the opposite of the
     * shadow colour above.
     */
    public static int GetTextColor(Context ctx, int mapType){
        int txtColor = ContextCompat.getColor(ctx, R.color.colorWhite);


        if(MyPropertiesLib.getInstance().IsGoogleMaps()){

            if(mapType == 1 || mapType == 3 || mapType == 6 || mapType == 7)
                txtColor = ContextCompat.getColor(ctx, R.color.colorBlack);
        }
        else {
            txtColor = ContextCompat.getColor(ctx, R.color.colorBlack);

            if(mapType == 3)
                txtColor = ContextCompat.getColor(ctx, R.color.colorWhite);
        }

        return txtColor;
    }

    /**
     * Builds the multi-line info text for another user's marker. The lines are the age (prefixed
     * with the off text when isOff), speed, bearing, then altitude and battery only when positive.
     * Age comes from DiffToString, and the unit choice comes from MyPropertiesLib.units being 1.
     */
    public static String GetSnippetText(float velocityInMetersPerSecond, long tpLocTime, long doneTime, int altitude, int batteryPercent, int bearing, boolean isOff, Context context) {
        String retText = "";

        long diff = doneTime - tpLocTime;
        if(diff < 0)
            diff = 0;

        String lOff = isOff ? context.getResources().getString(R.string.off) + " " : "";

        retText = lOff + DiffToString(diff, context) + System.lineSeparator();

        retText = retText + speedText(velocityInMetersPerSecond, MyPropertiesLib.getInstance().units == 1, context);

        String rot = getEmojiByUnicode(0x1F4D0).trim();

        if (rot.isEmpty()) {
            rot = context.getResources().getString(R.string.rotation);
        }

        // Java's % keeps the sign, so -90 stays -90 and the +360 below turns it into 270.
        bearing = bearing % 360;
        retText = retText + System.lineSeparator() + rot + Math.round(bearing < 0 ? bearing + 360: bearing) + "°";

        if (altitude > 0) {
            String alt = getEmojiByUnicode(0x1F5FB).trim();
            if (alt.isEmpty()) {
                alt = context.getResources().getString(R.string.altitude);
            }

            // The int altitude widens to float, the more specific overload, so altitudeText(float,
            // ...) is the one called; 1200 m shows as kilometres there.
            retText = retText + System.lineSeparator() + alt + altitudeText(altitude, MyPropertiesLib.getInstance().units == 1, context);
        }


        String batT = getEmojiByUnicode(0x1F50B).trim();

        if (batT.isEmpty()) {
            batT = context.getResources().getString(R.string.batteryLevel);
        }

        // A zero or negative battery value omits the line entirely, even though the caption was
        // already resolved above.
        if (batteryPercent > 0) {
            retText = retText + System.lineSeparator() + batT + batteryPercent + "%";
        }

        return retText;
    }

    /**
     * Same layout as GetSnippetText for the user's own marker, without the age and battery lines.
     * The recording text from the singleton is appended as a last line whenever it is non-null.
     */
    public static String GetSnippetTextSelf(Context context, float velocityInMetersPerSecond, int altitude, int bearing) {
        String retText = "";

        retText = speedText(velocityInMetersPerSecond, MyPropertiesLib.getInstance().units == 1, context);

        String rot = getEmojiByUnicode(0x1F4D0).trim();

        if (rot.isEmpty()) {
            rot = context.getResources().getString(R.string.rotation);
        }

        bearing = bearing % 360;
        retText = retText + System.lineSeparator() + rot + Math.round(bearing < 0 ? bearing + 360: bearing) + "°";

        if (altitude > 0) {
            String alt = getEmojiByUnicode(0x1F5FB).trim();
            if (alt.isEmpty()) {
                alt = context.getResources().getString(R.string.altitude);
            }

            retText = retText + System.lineSeparator() + alt + altitudeText(altitude, MyPropertiesLib.getInstance().units == 1, context);
        }


        if (MyPropertiesLib.getInstance().recordingStr != null) {
            retText = retText + System.lineSeparator() + MyPropertiesLib.getInstance().recordingStr;
        }

        return retText;
    }

    /**
     * Formats the accuracy value as a speed number without a unit, inside "(±...)". For example,
     * 0.5 m/s gives 1.8 km/h and so "(±1.8)".
     */
    public static String GetSpeedAccuracyStr(float speedmSec, float accuracy){
        return "(±" + speedTextNoVal(accuracy, MyPropertiesLib.getInstance().units == 1) + ")";
    }

    public static String GetSpeedAvCaption(Context ctx){
        String retStr = getEmojiByUnicode(0x1F3C3).trim();
        if (retStr.isEmpty())
            retStr = ctx.getResources().getString(R.string.speedAvg);

        return retStr;
    }

    public static String GetSpeedMaxCaption(Context ctx){
        String retStr = getEmojiByUnicode(0x1F680).trim();
        if (retStr.isEmpty())
            retStr = ctx.getResources().getString(R.string.speedMax);

        return retStr;
    }

    /**
     * Colours 0, 1, 2, 4 and 5 have their own icons; 3 and any other value use the default icon
     * set on the first line. A null tagColor throws when unboxed.
     */
    public static int GetTagMarkerID(Integer tagColor){
        int iconId = R.mipmap.ic_tags;

        if(tagColor == 0)
            iconId = R.mipmap.ic_tag;
        else if(tagColor == 1)
            iconId = R.mipmap.ic_tage;
        else if(tagColor == 2)
            iconId = R.mipmap.ic_tagss;
        else if(tagColor == 4)
            iconId = R.mipmap.ic_tagm;
        else if(tagColor == 5)
            iconId = R.mipmap.ic_tagw;

        return iconId;
    }

    public static String GetTimeCaption(Context ctx){
        String retStr = getEmojiByUnicode(0x23F1).trim();
        if (retStr.isEmpty())
            retStr = ctx.getResources().getString(R.string.time);

        return retStr;
    }

    /**
     * In single mode the name is cut to the maximum length and then at its first comma, so
     * "Alpha,Beta" gives "Alpha". In multi mode, the first three comma parts are trimmed, cut to
     * length, de-duplicated, stripped of public names, and joined with ", ". An empty result is
     * replaced by retIfNameIsEmpty.
     */
    public static String GetValidGroupName(String originalGroupName, boolean isSingleGroup, String retIfNameIsEmpty){
        String retStr = originalGroupName;

        // group names are limited to 18 characters
        if(isSingleGroup){
            if(retStr.length() > MyPropertiesLib.getInstance().maxGroupNameLenth)
                retStr = retStr.substring(0, MyPropertiesLib.getInstance().maxGroupNameLenth);

            // The comma cut happens after the length cut, so a comma beyond the limit has already
            // been dropped.
            if(retStr.contains(",")){
                retStr = retStr.substring(0, retStr.indexOf(","));
            }
        }
        else {
            if (retStr.contains(",")) {
                String[] groupsArr = retStr.split(",");
                List<String> groupList = new ArrayList<>();

                for (int i = 0; i < groupsArr.length; i++) {
                    // Parts after the third are ignored, matching the three-group limit in
                    // IsGroupNameValid.
                    if (i >= 3) break;

                    String s = groupsArr[i].trim();
                    if(!s.isEmpty()) {
                        if (s.length() > MyPropertiesLib.getInstance().maxGroupNameLenth)
                            s = s.substring(0, MyPropertiesLib.getInstance().maxGroupNameLenth);
                    }

                    // Duplicates are checked after truncation, so two long names sharing the same
                    // leading characters collapse into one.
                    if (!groupList.contains(s)) {
                        groupList.add(s);
                    }
                }

                // Public names are removed only when more than one name is left; a lone "Public
                // Group" survives. For example, "Public Group, Riders, Riders" becomes just
                // "Riders".
                if(groupList.size() > 1) {
                    for (String publicGroup : publicGroups) {
                        groupList.remove(publicGroup);
                    }
                }

                retStr = "";
                for (int i = 0; i < groupList.size(); i++) {
                    retStr = retStr + groupList.get(i);
                    if(i < groupList.size() - 1)
                        retStr = retStr + ", ";
                }

            } else{
                if(retStr.length() > MyPropertiesLib.getInstance().maxGroupNameLenth)
                    retStr = retStr.substring(0, MyPropertiesLib.getInstance().maxGroupNameLenth);
            }
        }



        if(retStr.isEmpty())
            retStr = retIfNameIsEmpty;

        return retStr;
    }

    /**
     * Safe to call with null or with a dialog that is already gone; any dismiss failure is only
     * logged.
     */
    public static void HideProgressDiallog(BSProgressDialog progressDialog){
        try{
            if (progressDialog != null)
                progressDialog.dismiss();
        } catch (Exception ex){
            System.err.println(ex.getLocalizedMessage());
        }
    }

    /**
     * Returns "" when the input is valid, otherwise the first localized error found. Checks run in
     * this order: empty, the forbidden symbols, then either the single-group rules (length and
     * comma) or the multi-group rules (count, public names, length of each part).
     */
    public static String IsGroupNameValid(String newGroup, Context ctx, boolean isSingleGroup){
        String error = "";

        String groupname = newGroup;

        if(groupname.isEmpty()) {
            error = ctx.getString(R.string.group_cant_be_empty);
            return error;
        }

        error = CheckForSymbol(groupname, ".", ctx);
        if(!error.isEmpty())
            return error;
        error = CheckForSymbol(groupname, "@", ctx);
        if(!error.isEmpty())
            return error;
        error = CheckForSymbol(groupname, "$", ctx);
        if(!error.isEmpty())
            return error;
        error = CheckForSymbol(groupname, "#", ctx);
        if(!error.isEmpty())
            return error;
        error = CheckForSymbol(groupname, "+", ctx);
        if(!error.isEmpty())
            return error;

        if(isSingleGroup){
            boolean tooShort = groupname.length() == 0;
            boolean tooLong = groupname.length() > MyPropertiesLib.getInstance().maxGroupNameLenth;

            error = (tooShort || tooLong) ? ctx.getString(R.string.wrong_group_length) : "";

            if(error.isEmpty()){
                if(groupname.contains(","))
                    error = ctx.getString(R.string.mult_groups_notallowed);
            }

            return error;
        }

        // split drops trailing empty strings, so "A,B," counts as two groups.
        String[] groupArr = groupname.split(",");
        if(groupArr.length > 3){
            error = ctx.getString(R.string.wrong_gr_count);
            return error;
        }

        // Public names are only rejected in a list; "A, Public Group" fails here, but "Public
        // Group" alone passes.
        if(groupArr.length > 1)
        {
            for (int i = 0; i < groupArr.length; i++){
                if(isGroupPablic(groupArr[i].trim())) {
                    error = ctx.getString(R.string.publ_gr_cantbeused);
                    return error;
                }
            }
        }

        for (int i = 0; i < groupArr.length; i++) {
            // Lengths are measured before trimming, so a space after a comma counts toward the
            // limit.
            boolean tooLong = groupArr[i].length() > MyPropertiesLib.getInstance().maxGroupNameLenth;

            error = tooLong ? ctx.getString(R.string.wrong_group_length) : "";
            if(!error.isEmpty())
                break;
        }

        return error;
    }

    /**
     * Copies each value's getters into a new Location with an empty provider name, in this order:
     * latitude, longitude, time, speed, bearing, accuracy and altitude. The list order is kept.
     */
    public static List<Location> LocationDBValuesListToLocation(List<LocationDBValue> locationDBValueList){
        List<Location> toretList = new ArrayList<>();

        for(LocationDBValue locationDBValue : locationDBValueList){
            Location newLoc = new Location("");
            newLoc.setLatitude(locationDBValue.getLa());
            newLoc.setLongitude(locationDBValue.getLn());
            newLoc.setTime(locationDBValue.getT());
            newLoc.setSpeed(locationDBValue.getS());
            newLoc.setBearing(locationDBValue.getR());
            newLoc.setAccuracy(locationDBValue.getA());
            newLoc.setAltitude(locationDBValue.getE());

            toretList.add(newLoc);
        }

        return toretList;
    }

    /**
     * Reverse of LocationDBValuesListToLocation. Bearing, accuracy and altitude are truncated to
     * ints, so 123.9 m of altitude is stored as 123.
     */
    public static List<LocationDBValue> LocationListToDBValues(List<Location> locationList){
        List<LocationDBValue> locationDBValues = new ArrayList<>();

        for (Location l : locationList) {
            LocationDBValue locationDBValue = new LocationDBValue("", l.getLatitude(), l.getLongitude(), l.getTime(), l.getSpeed(),
                    (int) l.getBearing(), (int) l.getAccuracy(), (int) l.getAltitude(), 0, 0);
            locationDBValues.add(locationDBValue);
        }

        return locationDBValues;
    }

    /**
     * Maps speed to pitch: 200 Hz plus 20 Hz per unit, capped at 5000 Hz, so speed 10 gives 400
     * Hz. Speed 0 gives exactly 200 Hz, which lets generateTone reuse its cached samples.
     */
    public static void MakeSound(float speed){
        float newFreq = 200 + (speed * 20);
        if(newFreq > 5000)
            newFreq = 5000f;

        try {
            // A 100 ms static track is built and played. A separate thread releases it after the
            // same 100 ms, so the caller never blocks.
            AudioTrack tone = generateTone(newFreq, 100);
            tone.play();
            Thread thread = new Thread(() -> {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                tone.release();
            });
            thread.start();
        }
        catch (Exception ex){}
    }

    /**
     * Plays the waveform once (repeat index -1) as an alarm-usage vibration, choosing the platform
     * API by SDK level. In vibrData the entries alternate between off and on durations in
     * milliseconds, starting with an initial delay. Any failure is swallowed.
     */
    public static void MakeVibro(Context ctx, long[] vibrData){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                VibratorManager vibratorManager = (VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                Vibrator vibrator = vibratorManager.getDefaultVibrator();
                VibrationEffect vibeEffect = VibrationEffect.createWaveform(vibrData, -1);
                vibrator.vibrate(vibeEffect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM));
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vibratorManager = (VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                Vibrator vibrator = vibratorManager.getDefaultVibrator();
                VibrationEffect vibeEffect = VibrationEffect.createWaveform(vibrData, -1);

                final AudioAttributes attrs = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();

                vibrator.vibrate(vibeEffect, attrs);
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    VibrationEffect vibeEffect = VibrationEffect.createWaveform(vibrData, -1);

                    final AudioAttributes attrs = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .build();

                    vibrator.vibrate(vibeEffect, attrs);
                }

            } else {
                // Before API 26 only the legacy array-based vibrate call exists, so no usage
                // attributes are passed.
                Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) vibrator.vibrate(vibrData, -1);
            }
        }
        catch (Exception ex){}
    }

    /**
     * The settings the watch shows or sets (its pickers: group, name, colours, map, units, hours,
     * accuracy; the drawer switches). Phone-only ones (autostart, screen, GPX folder) stay here.
     */
    private static final String[] wearPrefKeys = {"groupid_text", "example_text", "map_base", "map_type",
            "meas_units", "marker_type", "icon_color", "icon_text_color", "markers_text_color", "hours_to_show",
            "rel_acc", "update_gps_delay", "beacon_switch", "path_switch", "autoZoom_switch", "autoRotate_switch",
            "followSelected_switch", "animation_switch", "beep_switch"};

    /**
     * Puts the stored settings and the own tags under "/et_shared-preferences". Keys never stored are
     * left out, so the watch keeps its defaults; the timestamp makes every send a change.
     */
    public static void ReadSharedPreferencesAndSendToWear(Context ctx)
    {
        try {
            Map<String, ?> prefs = PreferenceManager.getDefaultSharedPreferences(ctx).getAll();
            PutDataMapRequest dataMap = PutDataMapRequest.create("/et_shared-preferences");
            dataMap.getDataMap().putLong("time", new Date().getTime());
            for (String key : wearPrefKeys) {
                Object value = prefs.get(key);
                // Only Boolean and String values are forwarded; a key stored as any other type is
                // skipped like a missing one.
                if (value instanceof Boolean)
                    dataMap.getDataMap().putBoolean(key, (Boolean) value);
                else if (value instanceof String)
                    dataMap.getDataMap().putString(key, (String) value);
            }
            // The tags are sent as the stored JSON text, or "[]" when none are saved.
            dataMap.getDataMap().putString("TagsList", ctx.getSharedPreferences("tags", Context.MODE_PRIVATE).getString("TagsList", "[]"));
            // Urgent items are delivered at once instead of being batched by the Data Layer.
            dataMap.setUrgent();

            // The returned task is not awaited, so only errors thrown synchronously reach the
            // catch block below.
            Wearable.getDataClient(ctx).putDataItem(dataMap.asPutDataRequest());
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

    /**
     * Copies the singleton's GPX path into the default preferences. apply writes asynchronously,
     * and a null path removes the key.
     */
    public static void SaveGpxFilePathToPref(Context ctx) {
        try{
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = settings.edit();

            editor.putString("gpxfilepath", MyPropertiesLib.getInstance().gpxFilePath);


            editor.apply();
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

    /**
     * Puts the track's points under "/et_send_gpx_track_to_wear" + piece index + trDescr, like the
     * watch's GPX chunks: a data item holds at most 100 KiB, so 4000 points (20 bytes each) a piece.
     */
    public static void SendGPXTrackToWear(Context ctx, String trDescr, List<Location> locationList){
        try {
            int chunkSize = 4000;
            // Ceiling division: 9000 points give three pieces of 4000, 4000 and 1000. An empty
            // list gives zero pieces, so nothing is sent.
            int pieces = (locationList.size() + chunkSize - 1) / chunkSize;
            for (int i = 0; i < pieces; i++) {
                // subList is a view of the caller's list, so that list must not change while the
                // loop runs.
                List<Location> piece = locationList.subList(i * chunkSize, Math.min(locationList.size(), (i + 1) * chunkSize));
                float[] lat = new float[piece.size()];
                float[] lon = new float[piece.size()];
                float[] alt = new float[piece.size()];
                long[] pointTime = new long[piece.size()];
                for (int j = 0; j < piece.size(); j++) {
                    // Coordinates are narrowed to float, about seven significant digits, which
                    // keeps each point at the 20 bytes counted in the chunk size.
                    lat[j] = (float) piece.get(j).getLatitude();
                    lon[j] = (float) piece.get(j).getLongitude();
                    alt[j] = (float) piece.get(j).getAltitude();
                    pointTime[j] = piece.get(j).getTime();
                }

                // The index and description in the path make each piece its own data item; the
                // fresh "time" value makes a resend count as a change.
                PutDataMapRequest dataMap = PutDataMapRequest.create("/et_send_gpx_track_to_wear" + i + trDescr);
                dataMap.getDataMap().putLong("time", new Date().getTime());
                dataMap.getDataMap().putString("track_descr", trDescr);
                // The piece count and the current index let the receiver tell when all chunks of a
                // track have arrived.
                dataMap.getDataMap().putInt("arr_length", pieces);
                dataMap.getDataMap().putInt("cur_ind", i);
                dataMap.getDataMap().putFloatArray("lat", lat);
                dataMap.getDataMap().putFloatArray("lon", lon);
                dataMap.getDataMap().putFloatArray("alt", alt);
                dataMap.getDataMap().putLongArray("point_time", pointTime);
                dataMap.setUrgent();

                Wearable.getDataClient(ctx).putDataItem(dataMap.asPutDataRequest());
            }
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

    public static void SetFirstSendTime(Context ctx, long firstSendTime){
        SharedPreferences prefs = ctx.getSharedPreferences("firstsend", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putLong("sendtime", firstSendTime);
        // commit writes synchronously, so the value is on disk before this method returns.
        prefsEditor.commit();
    }

    public static void SetTagMarkerIcon(Context ctx, Marker mrk, int tagColor, int markerSize){
        // Looks up the icon for the tag colour and scales it to a square of markerSize pixels.
        mrk.setIcon(GetScaledBitmapFromResource(ctx, GetTagMarkerID(tagColor), markerSize));
    }

    /**
     * Returns the shown dialog, or null if creating or showing it failed; an empty title skips
     * setTitle. Callers can pass the result straight to HideProgressDiallog, which accepts null.
     */
    public static BSProgressDialog ShowProgressDiallog(Context ctx, String title, String message){
        BSProgressDialog progressDialog = null;
        try{
            progressDialog = new BSProgressDialog(ctx);
            if(!title.isEmpty()) {
                progressDialog.setTitle(title);
            }

            progressDialog.setMessage(message);
            progressDialog.show();
        } catch (Exception ex){
            System.err.println(ex.getLocalizedMessage());
            progressDialog = null;
        }

        return progressDialog;
    }

    /**
     * Parses the JSON description into a StatsValue and returns null on any parse error.
     */
    public static StatsValue TrackDescrToStatVals(String trackDescr){
        try {
            Gson gson = new Gson();
            return gson.fromJson(trackDescr, new TypeToken<StatsValue>(){}.getType());
        } catch (Exception ex){
            return null;
        }
    }

    /**
     * Builds "duration | distance | speed(speed)" from stats.d, stats.dm, stats.ms and stats.avs.
     * The units depend on MyPropertiesLib.units, and each flag puts signChar before its own part.
     */
    public static String TrackDescrToText(StatsValue stats, Context ctx, String signChar, boolean addSignToFirst, boolean addSignToSec, boolean addSignToTh, boolean addSignToFourth){
        String retStr = "";
        if(addSignToFirst)
            retStr = signChar + GetDuration(stats.d, ctx) + " | ";
        else
            retStr = GetDuration(stats.d, ctx) + " | ";

        if(addSignToSec)
            retStr = retStr + signChar + distanceText(stats.dm, MyPropertiesLib.getInstance().units == 1, ctx) + " | ";
        else
            retStr = retStr + distanceText(stats.dm, MyPropertiesLib.getInstance().units == 1, ctx) + " | ";

        if(addSignToTh)
            retStr = retStr + signChar + speedText(stats.ms, MyPropertiesLib.getInstance().units == 1, ctx) + "(";
        else
            retStr = retStr + speedText(stats.ms, MyPropertiesLib.getInstance().units == 1, ctx) + "(";

        if(addSignToFourth)
            retStr = retStr + signChar + speedText(stats.avs, MyPropertiesLib.getInstance().units == 1, ctx) + ")";
        else
            retStr = retStr + speedText(stats.avs, MyPropertiesLib.getInstance().units == 1, ctx) + ")";

        return retStr;
    }

    /**
     * Loads the saved path, or null when none is stored, and raises wantUpdateLocListener so other
     * code sees that it changed.
     */
    public static void UpdateGpxFilePathFromPref(Context ctx) {
        try{
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
            MyPropertiesLib.getInstance().gpxFilePath = settings.getString("gpxfilepath", null);
            MyPropertiesLib.getInstance().wantUpdateLocListener = true;
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
        }
    }

    /**
     * Puts the info-window anchor on a circle of radius 0.3 around the marker centre (0.5, 0.5) in
     * anchor units, at the angle horizontalOffset minus the marker rotation. With no rotation and
     * offset 0 the anchor is (0.5, 0.2), above the centre. With rotation 90 it is (0.2, 0.5).
     * Markers without a tag are left unchanged.
     */
    public static void UpdateMarkerInfoWindowAnchor(Marker marker, float horizontalOffset){
        if(marker == null || marker.getTag() == null)
            return;

        double markerSize = 0.3;

        double dir = (-marker.getRotation() + horizontalOffset) * Math.PI / 180;

        float anchorX = 0;
        float anchorY = 0;

        anchorX = (float)(markerSize * Math.sin(dir) + 0.5);
        anchorY = (float)(-(markerSize * Math.cos(dir) - 0.5));

        marker.setInfoWindowAnchor(anchorX, anchorY);
    }

    /**
     * Subscribes to Firebase's server time offset and stores each new value in the singleton for
     * GetCurrentUTCTime. The listener stays attached and fires on every change, and each call to
     * this method adds another listener.
     */
    public static void UpdateTimeOffset(){
        try {

            DatabaseReference offsetRef = FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset");
            offsetRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    try{
                        // A missing value unboxes to null and throws; that case is logged and the
                        // old offset is kept.
                        double offset = snapshot.getValue(Double.class);

                        MyPropertiesLib.getInstance().timeOffset = offset;
                    }
                    catch (Exception ex){
                        System.err.println(ex.getLocalizedMessage());
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            });
        }
        catch (Exception ex){
            System.err.println(ex.getLocalizedMessage());
        }

    }

    /**
     * Rounds to whole feet or whole metres, with no switch to larger units, so 1500 m gives 4921
     * ft or 1500 m.
     */
    public static String altitudeText(double meters, boolean isImperialUnits, Context context){
        if(isImperialUnits){
            return Math.round(meters * 3.2808332443237305)+ context.getResources().getString(R.string.feet);
        }
        else {
            return Math.round(meters) + context.getResources().getString(R.string.meters);
        }
    }

    /**
     * Zero returns an empty string. Otherwise large values switch to miles or kilometres with one
     * decimal, so 1500 m gives "1.5" in km in metric and 4921 ft in imperial.
     */
    public static String altitudeText(float meters, boolean imperial, Context ctx) {
        if(meters == 0)
            return "";

        if (imperial) {
            // Більше/рівно 1 милі в метрах — в милях
            if (meters >= 1609.344) {
                return String.format(Locale.getDefault(), "%.1f", meters / 1609.344)
                        + ctx.getResources().getString(R.string.miles);
            } else {
                // Менше 1 милі — в футах
                return String.format(Locale.getDefault(), "%.0f", meters * 3.2808399)
                        + ctx.getResources().getString(R.string.feet);
            }
        } else {
            // Більше/рівно 1 км в метрах — в кілометрах
            if (meters >= 1000) {
                return String.format(Locale.getDefault(), "%.1f", meters / 1000.0)
                        + ctx.getResources().getString(R.string.kilometers);
            } else {
                // Менше 1 км — в метрах
                return String.format(Locale.getDefault(), "%.0f", meters)
                        + ctx.getResources().getString(R.string.meters);
            }
        }
    }
    /**
     * True when the corner-to-corner distance of the bounds exceeds 6,500 km.
     */
    public static boolean areBoundsTooLarge(LatLngBounds bounds){
        float[] res = new float[1];
        Location.distanceBetween(bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude, res);
        if(res[0] > 6500000)
            return true;
        else
            return false;
    }

    /**
     * True when the corner-to-corner distance of the bounds is under 300 m.
     */
    public static boolean areBoundsTooSmall(LatLngBounds bounds){
        float[] res = new float[1];
        Location.distanceBetween(bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude, res);
        if(res[0] < 300)
            return true;
        else
            return false;
    }

    public static double calculateCircleRadiusMeterForMapCircle(int pixelRadius, double latitude, float zoomLevel) {
        // Metres per pixel are estimated as 156,000 times cos(latitude) divided by 2^zoom. At the
        // equator and zoom 10 that is about 152.3 m, so a 20 px radius gives about 3047 m.
        double num = (Math.abs(Math.cos(Math.toRadians(latitude))) * 156000) / Math.pow(2, zoomLevel);
        return num * pixelRadius;
    }

    public static boolean canShowFlagEmoji(){
        try {
            // hasGlyph exists only from API 23; on older platforms the call throws
            // NoSuchMethodError and the answer is false.
            return new Paint().hasGlyph("\uD83C\uDDE8\uD83C\uDDED");
        } catch (NoSuchMethodError e) {
            return false;
        }
    }

    /**
     * Reassembles a number from its digits, so (3, 2, 1) gives 123. It pairs with getFirstDozen
     * and getSecondDozen.
     */
    public static int combineDozens(int units, int tens, int hundreds)
    {
        return units + (tens * 10) + (hundreds * 100);
    }

    /**
     * Shared generator for the colour picks in GetColorFromID.
     */
    private static final Random random = new Random();
    /**
     * Like the float altitudeText, but with two decimals and no empty result for zero. For
     * example, 2500 m gives "2.50" in km, and 0 gives "0" in metres. The decimal separator follows
     * the default locale.
     */
    public static String distanceText(double meters, boolean isImperialUnits, Context ctx){
        if(isImperialUnits){
            // Більше/рівно 1 милі в метрах — в милях
            if (meters >= 1609.344) {
                return String.format(Locale.getDefault(), "%.2f", (meters / 1609.344))
                        + ctx.getResources().getString(R.string.miles);
            } else {
                // Менше 1 милі — в футах
                return String.format(Locale.getDefault(), "%.0f", meters * 3.2808399)
                        + ctx.getResources().getString(R.string.feet);
            }
        }
        else {
            // Більше/рівно 1 км в метрах — в кілометрах
            if (meters >= 1000) {
                return String.format(Locale.getDefault(), "%.2f", meters / 1000)
                        + ctx.getResources().getString(R.string.kilometers);
            } else {
                // Менше 1 км — в метрах
                return String.format(Locale.getDefault(), "%.0f", meters)
                        + ctx.getResources().getString(R.string.meters);
            }
        }
    }

    public static byte[][] divideArray(byte[] source, int chunksize) {

        // Row count is the ceiling of length over chunksize, and every row is a full chunksize
        // long. For example, 10 bytes in chunks of 4 give three rows, the last holding 2 bytes
        // followed by 2 zero bytes.
        byte[][] ret = new byte[(int)Math.ceil(source.length / (double)chunksize)][chunksize];

        int start = 0;

        for(int i = 0; i < ret.length; i++) {

            if(start + chunksize > source.length) {

                System.arraycopy(source, start, ret[i], 0, source.length - start);

            }
            else {
                System.arraycopy(source, start, ret[i], 0, chunksize);
            }

            start += chunksize ;
        }

        return ret;
    }

    /**
     * Encrypts the text with AES under a fixed key and returns it as hex. The same input always
     * gives the same output, and any failure returns "".
     */
    public static String encrypt(String plainText)
    {
        try {
            String elseKey   = "YOUR_KEY_16BYTES";


            // AES accepts only 16, 24 or 32 key bytes; any other length makes init throw, and the
            // method then returns "".
            SecretKeySpec skeySpec = new SecretKeySpec(elseKey.getBytes("UTF-8"), "AES");

            // ECB, the default mode of "AES", takes no IV, so every provider gives
            // the output that the ones ignoring it gave, and the group topics keep their names.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

            // PKCS5 padding rounds up to 16-byte blocks, so a 10-byte input gives 16 bytes, which
            // toHexadecimal turns into 32 characters.
            byte[] encrypted = cipher.doFinal(plainText.getBytes());

            return toHexadecimal(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Builds an interleaved stereo beep. A short fade-in is followed by a logarithmic decay with a
     * slow tremolo on top. The array length is the duration times 88,200 rounded down to an even
     * number, so 100 ms gives 8820 values.
     */
    public static short[] generageSamples(double freq, int durationMS) {
        short samples[];
        // interleaved stereo values per second (2 x 44100 Hz)
        int sampleRate = 88200;

        // Calculate the number of samples needed.
        samples = new short[ ((int) (durationMS / 1000.0 * sampleRate)) & ~1];

        // The fade-in covers the first 2% of the array, 176 values for 100 ms.
        int fadeInD = samples.length / 50;

        double delta = 1000.0 / durationMS;
        delta *= 1;

        double deltaBump = 1000.0 / (durationMS / 50.0);
        deltaBump *= 2;

        for(int i=0;i<samples.length;i+=2){

            double leftGain =  1;
            double rightGain =  1;

            if(i < fadeInD){
                double rat = fadeInD;

                // Gain rises from 0 at i = 0 to 1 at i = fadeInD, because the cosine argument
                // reaches π/2 there.
                leftGain = 1f - (Math.cos((i/2f * Math.PI / rat)));
                leftGain -= (leftGain * 0.5 * (0.5f - (0.5f * Math.sin(2 * deltaBump * Math.PI * i / 44100))));
                rightGain = leftGain;
            }
            else {

                double decayLength = samples.length - fadeInD;

                double decayPos = i - fadeInD;

                // Decay goes from 1 at the start of this stretch to 0 at the end, with a floor of
                // 0.1. Midway it is about 1 - log10(11)/log10(21), which is about 0.21.
                leftGain = 1.0d - Math.min(1, Math.log10(decayPos * 20d/decayLength + 1)/Math.log10(21));
                if(leftGain < 0.1d)
                    leftGain = 0.1d;

                double leftLevel = leftGain;
                double rightLevel = leftGain;

                leftGain = 0;
                // A 0-to-1 tremolo whose rate is 1000/durationMS, so one cycle fits the whole
                // beep. It scales each level down by up to 90% below.
                leftGain += 0.5f - (0.5f * Math.sin(2 * delta * Math.PI * i / 44100));

                rightGain = 0;
                rightGain += 0.5f - (0.5f * Math.sin(2 * delta * Math.PI * i / 44100));

                double deltaL = 0.9 * leftLevel;
                double deltaR = 0.9 * rightLevel;

                leftGain /= 1f;
                leftLevel -= (deltaL * leftGain);

                rightGain /= 1f;
                rightLevel -= (deltaR * rightGain);

                leftGain = leftLevel;
                rightGain = rightLevel;
            }

            double phase = freq * 2 * Math.PI * i / 44100;
            // All gains stay within 0 to 1, so the product fits in a short without overflow.
            samples[i] = (short) (Math.sin(phase) * 32767 * leftGain);
            // right channel is shifted by PI/8
            samples[i+1] = (short) (Math.sin(phase + Math.PI / 8) * 32767 * rightGain);
        }

        return samples;
    }

    /**
     * Simpler beep: a sine wave whose amplitude falls linearly from 60% of full scale to zero,
     * with the same value on both channels.
     */
    public static short[] generageSamples2(double freq, int durationMS) {
        short samples[];
        // interleaved stereo values per second (2 x 44100 Hz)
        int sampleRate = 88200;
        final double twopi = 2 * Math.PI * freq;

        // Calculate the number of samples needed.
        samples = new short[ ((int) (durationMS / 1000.0 * sampleRate)) & ~1];

        for(int i=0;i<samples.length;i+=2){
            short lch = (short) (32767 * Math.sin(twopi * i / 44100));

            // Multiplying by the remaining length and dividing by the full length gives the linear
            // fade; at the midpoint the amplitude is 30%.
            samples[i] = (short) ((double) (lch * (samples.length - i)) / samples.length * 0.6);
            samples[i+1] = samples[i];
        }

        return samples;
    }

    /**
     * Quiet beep at 20% of full scale, shaped by a quarter cosine that falls from 1 at the start
     * to 0 at the end; both channels are equal. generateTone uses this generator.
     */
    public static short[] generageSamples3(double freq, int durationMS) {
        short samples[];
        // interleaved stereo values per second (2 x 44100 Hz)
        int sampleRate = 88200;
        final double twopi = 2 * Math.PI * freq;

        // Calculate the number of samples needed.
        samples = new short[ ((int) (durationMS / 1000.0 * sampleRate)) & ~1];

        for(int i=0;i<samples.length;i+=2){
            // At i equal to the array length the argument is π/2, so the level reaches zero
            // exactly at the end.
            double initialLvl = Math.cos((i/2f * Math.PI / samples.length));

            samples[i] = (short) (32767 * Math.sin(twopi * i / 44100) * initialLvl * 0.2);
            samples[i+1] = samples[i];
        }

        return samples;
    }

    /**
     * Builds a static stereo 16-bit track at 44.1 kHz, which matches the generators' 88,200 values
     * per second. Samples for 200 Hz are generated once and cached on the singleton; that cache
     * ignores durationMS, so the first duration used is the one kept.
     */
    public static AudioTrack generateTone(double freq, int durationMS) {
        short[] rs = null;

        if(freq == 200)
            rs = MyPropertiesLib.getInstance().zeroSpeedSoundSamples;

        if(rs == null)
            rs = generageSamples3(freq, durationMS);

        if(freq == 200 && MyPropertiesLib.getInstance().zeroSpeedSoundSamples == null)
            MyPropertiesLib.getInstance().zeroSpeedSoundSamples = rs;

        int length = rs.length;

        // The buffer size is in bytes, so it is two per 16-bit value. In static mode the data must
        // be written before play, which this method does before returning.
        AudioTrack audioTrack = new AudioTrack(
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                new AudioFormat.Builder()
                        .setSampleRate(44100)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .build(),
                length * 2,
                AudioTrack.MODE_STATIC,
                AudioManager.AUDIO_SESSION_ID_GENERATE);

        audioTrack.write(rs, 0, length);

        return audioTrack;
    }

    /**
     * Colour indexes 2 to 5 map to yellow, green, blue and magenta, matching the icon variants in
     * DrawMarkerBitmap; any other index gives red.
     */
    public static int getColorFromIndex(int index) {
        switch (index) {
            case 2:
                return Color.YELLOW;
            case 3:
                return Color.GREEN;
            case 4:
                return Color.BLUE;
            case 5:
                return Color.MAGENTA;
            default:
                return Color.RED;
        }
    }

    /**
     * Uses ANDROID_ID when it is available. Otherwise it creates 16 hex characters from a random
     * UUID, saves them, and reuses them on later calls. With needWriteToPref set, the result is
     * also copied into the default preferences as "mobile_deviceid".
     */
    public static String getCurrentDeviceID(Context ctx, boolean needWriteToPref) {
        String deviceId = "";
        deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        if(deviceId == null || deviceId.isEmpty())
        {
            try {
                String prefName = "etdi";

                SharedPreferences prefs = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);

                String prefVal = prefs.getString("di", "");

                if(prefVal == null || prefVal.isEmpty()){
                    String uuid = UUID.randomUUID().toString().replace("-", "");
                    uuid = uuid.substring(0, 16);
                    deviceId = uuid;
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString("di", uuid);
                    // commit writes synchronously, so the generated id is stored before it is
                    // returned and stays stable across restarts.
                    prefsEditor.commit();
                }
                else
                    deviceId = prefVal;
            } catch (Exception ex){}
        }

        if(needWriteToPref) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = settings.edit();

            editor.putString("mobile_deviceid", deviceId);

            editor.apply();
        }

        return deviceId;
    }

    /**
     * Returns "" when emoji are disabled or the code point is invalid; callers then fall back to
     * localized text.
     */
    public static String getEmojiByUnicode(int unicode){
        if(!MyPropertiesLib.getInstance().canShowEmoji)
            return "";

        String emoji="";

        try {
            emoji = new String(Character.toChars(unicode));
        }
        catch (Exception ex){}

        return emoji;
    }

    /**
     * Despite the name, it returns the units digit for values from 10 to 999, so 47 gives 7 and
     * 123 gives 3. Values below 10, including negatives, are returned unchanged.
     */
    public static int getFirstDozen(int number) {
        if(number < 10)
            return number;

        int retValue = 0;
        String numStr = "";

        try {
            numStr = String.valueOf(number);
            if(number < 100)
                retValue = Integer.parseInt(Character.toString(numStr.charAt(1)));
            else
                retValue = Integer.parseInt(Character.toString(numStr.charAt(2)));
        } catch (Exception ex){

        }

        return retValue;
    }

    /**
     * Walks the map's own iteration order and returns the key at that position, or null when index
     * is out of range. Positions are only stable while the map is unchanged.
     */
    public static String getHashMapKeyFromIndex(Map<String, Marker> map, int index){
        int position = 0;
        String key = null;
        for (Map.Entry<String, Marker> entry : map.entrySet()) {
            if(index == position) {
                key = entry.getKey();
                break;
            }
            position++;
        }

        return key;
    }

    /**
     * Hex of the first network interface's hardware address. If that interface has none, the null
     * array makes toHexadecimal throw and the result stays "".
     */
    public static String getNIid(){
        String nid = "";

        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            NetworkInterface nif = all.get(0);

            byte[] macBytes = nif.getHardwareAddress();

            nid = toHexadecimal(macBytes);
        }
        catch (Exception ex){}


        return nid;
    }

    public static String getPseudoId(){
        try {
            // "35" followed by ten digits, each the length of a Build string modulo 10; a brand
            // string of length 6 contributes 6. The hardware-address hex is appended after them.
            String pseudoId = "35" + (Build.BOARD.length()%10) + (Build.BRAND.length()%10) + (Build.CPU_ABI.length()%10)
                    + (Build.DEVICE.length()%10) + (Build.MANUFACTURER.length()%10) + (Build.MODEL.length()%10)
                    + (Build.PRODUCT.length()%10) + (Build.USER.length()%10) + (Build.TAGS.length()%10)
                    + (Build.ID.length()%10);

            return pseudoId + getNIid();
        }
        catch (Exception ex){
            return "";
        }
    }

    /**
     * Returns the tens digit for values from 10 to 999, so 47 gives 4 and 123 gives 2; values
     * below 10 give 0.
     */
    public static int getSecondDozen(int number) {
        if(number < 10)
            return 0;

        int retValue = 0;
        String numStr = "";

        try {
            numStr = String.valueOf(number);
            if(number < 100)
                retValue = Integer.parseInt(Character.toString(numStr.charAt(0)));
            else
                retValue = Integer.parseInt(Character.toString(numStr.charAt(1)));
        } catch (Exception ex){

        }

        return retValue;
    }

    public static float getZoomLevel(Context ctx, double horiz, float canvPartSize) {
        // zoom = 15.3 - log2(horiz / (shorter screen side / canvPartSize)). A 1080 px side with
        // canvPartSize 2 gives 540, and horiz 1080 then gives 14.3; each doubling of horiz lowers
        // the zoom by one.
        return (float)(15.3 - Math.log(horiz/ (Math.min(ctx.getResources().getDisplayMetrics().widthPixels, ctx.getResources().getDisplayMetrics().heightPixels)/canvPartSize)) / Math.log(2));
    }

    public static boolean isGroupMultiple(String groupName){
        if(groupName.isEmpty())
            return false;

        // split drops trailing empty strings, so "A, B" counts as multiple but "A," does not.
        String[] groupArr = groupName.split(",");
        return groupArr.length > 1;
    }

    public static boolean isGroupPablic(String groupName){
        // The match is exact and case-sensitive, with no trimming, so callers trim first as
        // IsGroupNameValid does.
        for (String publicGroup : publicGroups) {
            if(groupName.equals(publicGroup))
                return true;
        }
        return false;
    }

    /**
     * Reads each element of a JSON array as a string. On a parse error it returns what was
     * collected so far, or an empty list.
     */
    public static ArrayList<String> jsonStringToArray(String jsonStr) {
        ArrayList<String> urls = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                String url = jsonArray.getString(i);
                urls.add(url);
            }
        } catch (JSONException e) {
        }

        return urls;
    }

    /**
     * Appends the unit text to the number from speedTextNoVal, mph or km/h, following the same
     * imperial flag.
     */
    public static String speedText(float speedmSec, boolean isImperialUnits, Context context){
        String snippetStr = speedTextNoVal(speedmSec, isImperialUnits);
        if (isImperialUnits ){

            snippetStr = snippetStr + context.getResources().getString(R.string.milesh);
        }
        else{
            snippetStr = snippetStr + context.getResources().getString(R.string.kmh);
        }
        return snippetStr;
    }

    public static String speedTextNoVal(float speedmSec, boolean isImperialUnits){
        String snippetStr="";
        if (isImperialUnits ){
            // m/s times 3.6 gives km/h, then times about 0.6214 gives mph; 10 m/s gives "22.4".
            double speedmillesPerHour = speedmSec * 3600.0 / 1000d * 0.6213712096214294;
            snippetStr = snippetStr + stdf.format(speedmillesPerHour);
        }
        else{
            double speedKmxPerHour = speedmSec * 3600.0 / 1000d;
            snippetStr = snippetStr + stdf.format(speedKmxPerHour);
        }
        return snippetStr;
    }

    public static String toHexadecimal(byte[] digest){
        String hash = "";
        for(byte aux : digest) {
            // Masking with 0xff stops negative bytes from sign-extending. Single digits are
            // zero-padded, so {0x0A, 0xFF} gives "0aff".
            int b = aux & 0xff;
            if (Integer.toHexString(b).length() == 1) hash += "0";
            hash += Integer.toHexString(b);
        }
        return hash;
    }

    /**
     * Serializes the two values as a two-element JSON array, so ("a", "b") gives ["a","b"].
     */
    public static String twoStringsToJson(String val1, String val2) {
        String jsToRet = "";
        List<String> lToSend = new ArrayList<>();
        lToSend.add(val1);
        lToSend.add(val2);

        Gson gson = new Gson();
        jsToRet = gson.toJson(lToSend);

        return jsToRet;
    }
}
