/*
 * Robolectric tests that record synthetic fixes with GPXWriter and check the file it leaves. The
 * record helper calls StartGPXRecord and ResetStatPrefs first. It then calls AppendGPXSegment and
 * UpdateTrackStatistics for each fix, passing in the previous fix, and calls FinishGPXRecord last.
 * The tests parse the file with the DOM parser, reading trackpoints through
 * GPX.GetLocationFromNode and the statistics from the metadata description. The writer leaves the
 * file path in the shared MyPropertiesLib singleton, which setUp clears before each test.
 */
package com.jalravia.enduro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class GPXWriterTest {
    /**
     * Base timestamp in milliseconds; fix i is stamped T0 + i × 10 s, so ten fixes span 90000 ms.
     */
    private static final long T0 = 1700000000000L;
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // The singleton outlives a test, so the path and units are reset here; each test then
        // reads the path its own recording set.
        MyPropertiesLib.getInstance().gpxFilePath = null;
        MyPropertiesLib.getInstance().units = 0;
    }

    /**
     * Fix i lies 0.001 degrees of latitude, about 111 m, north of fix i−1 on the same meridian;
     * fix 3, for example, is at 48.003, 11.0 with time T0 + 30000.
     */
    private static Location fix(int i, double altitude, float speed) {
        Location loc = new Location("gps");
        loc.setLatitude(48.0 + i * 0.001);
        loc.setLongitude(11.0);
        loc.setAltitude(altitude);
        loc.setSpeed(speed);
        loc.setTime(T0 + i * 10000L);
        return loc;
    }

    /** Records the fixes as MapsActivity does: start, append + statistics per fix, finish. */
    private StatsValue record(String name, List<Location> fixes) {
        GPXWriter writer = new GPXWriter();
        assertEquals("", writer.StartGPXRecord(name, ctx.getFilesDir().getPath(), "ET"));
        writer.ResetStatPrefs(ctx);
        StatsValue stats = null;
        Location last = null;
        for (Location loc : fixes) {
            writer.AppendGPXSegment(loc);
            // last is null for the first fix and the previous fix afterwards; stats keeps only the
            // value returned for the final fix.
            stats = writer.UpdateTrackStatistics(loc, ctx, last);
            last = loc;
        }
        // false here means the file was kept; shortRecordIsDeleted sees true when the record is
        // dropped.
        assertFalse(writer.FinishGPXRecord(stats));
        return stats;
    }

    @Test
    public void recordedTrackReadsBackWithPointsAndStatistics() throws Exception {
        List<Location> fixes = new ArrayList<>();
        for (int i = 0; i < 10; i++)
            fixes.add(fix(i, 500 + i, 10f));
        record("Rider", fixes);

        File file = new File(MyPropertiesLib.getInstance().gpxFilePath);
        assertTrue(file.getName().startsWith("ET(Rider)-"));
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        NodeList points = doc.getDocumentElement().getElementsByTagName("trkpt");
        assertEquals(10, points.getLength());
        for (int i = 0; i < 10; i++) {
            Location read = GPX.GetLocationFromNode(points.item(i));
            assertEquals(fixes.get(i).getLatitude(), read.getLatitude(), 1e-9);
            assertEquals(fixes.get(i).getAltitude(), read.getAltitude(), 0.01);
            assertEquals(fixes.get(i).getTime(), read.getTime());
            assertEquals(10f, read.getSpeed(), 0.01f);
        }

        String desc = GPX.searchNodeListForTaget(doc.getElementsByTagName("metadata").item(0).getChildNodes(), "desc");
        StatsValue stats = Utils.TrackDescrToStatVals(desc);
        assertEquals(10, stats.sp);
        assertEquals(90000L, stats.d);
        // All fixes step north on one meridian, so the summed legs equal the straight
        // first-to-last distance, about 1000 m.
        assertEquals(fixes.get(0).distanceTo(fixes.get(9)), stats.dm, 1f);
        assertEquals(10f, stats.ms, 0.001f);
        assertEquals(stats.dm / 90f, stats.avs, 0.001f);
        assertEquals(500, stats.mna, 0.001);
        assertEquals(509, stats.mxa, 0.001);
        // Worked example: 90000 ms is 1 min 30 sec and about 1000 m is 1.00 km. The 10 m/s maximum
        // is 36 km/h. The average, dm / 90 s ≈ 11.1 m/s, is 40 km/h, above the maximum because it
        // comes from distance over time, not from the speed fields.
        assertEquals("1" + ctx.getString(R.string.min) + " 30" + ctx.getString(R.string.sec_) + " | 1.00"
                + ctx.getString(R.string.kilometers) + " | 36" + ctx.getString(R.string.kmh) + "(40"
                + ctx.getString(R.string.kmh) + ")", Utils.TrackDescrToText(stats, ctx, "", false, false, false, false));
    }

    @Test
    public void movingTimeCountsEveryIntervalBetweenMovingFixes() {
        List<Location> fixes = new ArrayList<>();
        for (int i = 0; i < 10; i++)
            fixes.add(fix(i, 500, i < 6 ? 3f : 0f));
        StatsValue stats = record("Rider", fixes);
        // fixes 0..5 move: the six intervals that start at a moving fix count, the stop does not
        assertEquals(60000L, stats.timt);
        assertEquals(90000L, stats.d);
    }

    @Test
    public void firstFixesWithoutAltitudeDoNotPinTheMinimumAtZero() {
        List<Location> fixes = new ArrayList<>();
        for (int i = 0; i < 10; i++)
            fixes.add(fix(i, i < 2 ? 0 : 800 + i, 5f));
        StatsValue stats = record("Rider", fixes);
        assertEquals(802, stats.mna, 0.001);
        assertEquals(809, stats.mxa, 0.001);
    }

    @Test
    public void aDecimalCommaLocaleAndAnAmpersandInTheNameStillGiveAValidGpx() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            List<Location> fixes = new ArrayList<>();
            for (int i = 0; i < 3; i++)
                fixes.add(fix(i, 512.5, 3.25f));
            record("Tom & Jerry", fixes);
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(MyPropertiesLib.getInstance().gpxFilePath));
            assertEquals("EnduroTracker-Tom & Jerry", doc.getElementsByTagName("name").item(0).getTextContent());
            // Under the German locale, which uses a decimal comma, values are still written with a
            // point and two decimals.
            assertEquals("512.50", doc.getElementsByTagName("ele").item(0).getTextContent());
            assertEquals("3.25", doc.getElementsByTagName("speed").item(0).getTextContent());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void shortRecordIsDeleted() {
        GPXWriter writer = new GPXWriter();
        writer.StartGPXRecord("Rider", ctx.getFilesDir().getPath(), "ET");
        writer.AppendGPXSegment(fix(0, 500, 1f));
        assertTrue(writer.FinishGPXRecord(new StatsValue()));
        assertFalse(new File(MyPropertiesLib.getInstance().gpxFilePath).exists());
    }
}
