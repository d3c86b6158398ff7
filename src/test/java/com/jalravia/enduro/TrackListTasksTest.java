/*
 * Exercises the two background tasks that fill TrackListAdapter. TrackFileScanner builds the list
 * of GPX paths from the folder named by the gpx_folder preference. TrackDescriptionLoader reads
 * each listed file's metadata desc and stores a summary line as the pair's second value. Each test
 * writes files into a temporary folder, runs a task through run(), and inspects adapter.list, a
 * list of (path, description) pairs; the scan runs first and the loader then works on the paths it
 * left. setUp resets the shared singleton fields so no earlier test's recording path or map
 * entries carry over.
 */
package com.jalravia.enduro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.jalravia.enduro.lib.MyPropertiesLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TrackListTasksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context ctx = RuntimeEnvironment.getApplication();
    private TrackListAdapter adapter;
    private TextView title;

    @Before
    public void setUp() {
        // With no recording path set, no file is held back from the scan; the first test sets one
        // to show that file is left out.
        MyPropertiesLib.getInstance().gpxFilePath = null;
        MyPropertiesLib.getInstance().canShowEmoji = false;
        // Units 0 gives the kilometers and kmh strings that the expected texts below are built
        // from.
        MyPropertiesLib.getInstance().units = 0;
        AppState.getInstance().gpxFileToAddToList = null;
        // Robolectric's Environment lists no external dirs, so isExternalStorageManager() throws;
        // with the storage request off the scan skips that branch, as on TV.
        AppState.getInstance().requestPermissionStorage = false;
        // Empties the shared map so entries from an earlier test cannot carry over into this one.
        AppState.getInstance().gpxFilesDescrMap.clear();
        // commit() writes synchronously, so the folder is set before any task reads the
        // preference.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("gpx_folder", tmp.getRoot().getPath()).commit();
        title = new TextView(ctx);
        // The title is a real view, so the first test can check the text the scan writes to it.
        adapter = new TrackListAdapter(new ArrayList<>(), ctx, new ListView(ctx), title);
    }

    @After
    public void tearDown() {
        MyPropertiesLib.getInstance().gpxFilePath = null;
        AppState.getInstance().requestPermissionStorage = true;
    }

    private File gpx(String path, long modified, String desc) throws IOException {
        File f = new File(tmp.getRoot(), path);
        // Creates subfolders such as rides/, so the scan can be shown to find nested files as
        // well.
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write("<?xml version=\"1.0\"?><gpx><metadata>"
                    + (desc == null ? "" : "<desc>" + desc + "</desc>") + "</metadata></gpx>");
        }
        // The modification time sets the order, since the scan lists files newest first.
        f.setLastModified(modified);
        return f;
    }

    private static String stats(long d, float dm, float ms, float avs) {
        // Builds the JSON held in the desc element: d in milliseconds, dm in meters, ms and avs in
        // meters per second, which the loader shows ×3.6 as km/h, ms first and avs in parentheses.
        return "{\"d\":" + d + ",\"dm\":" + dm + ",\"ms\":" + ms + ",\"avs\":" + avs + "}";
    }

    // Runs the task the way MapsActivity does and returns once its callback has been called.
    private void run(boolean scan) throws InterruptedException {
        // The callback stores the task's result here, so null means the task has not called back
        // yet.
        AtomicReference<Object> result = new AtomicReference<>();
        if (scan)
            new TrackFileScanner(adapter, ctx, result::set).execute();
        else
            new TrackDescriptionLoader(adapter, ctx, result::set).execute();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        // Callbacks posted to the main looper run only when it is idled, so this keeps idling and
        // sleeping until a result arrives; it gives up after 1500 rounds of 10 ms (about 15 s)
        // plus the first 200 ms, and the assert then fails on null.
        for (int i = 0; i < 1500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Both tasks pass this exact string to their callback when they finish.
        assertEquals("Task Completed.", result.get());
    }

    private List<String> paths() {
        List<String> l = new ArrayList<>();
        for (Pair<String, String> p : adapter.list) l.add(p.first);
        return l;
    }

    @Test
    public void scanListsTheFolderGpxFilesNewestFirstWithTheirDescriptions() throws Exception {
        File old = gpx("old.gpx", 1_000_000_000L, null);
        File ride = gpx("rides/ride.GPX", 3_000_000_000L, stats(3_665_000L, 12_340f, 10f, 5f));
        File recording = gpx("now.gpx", 4_000_000_000L, null);
        new File(tmp.getRoot(), "notes.txt").createNewFile();
        // now.gpx is the newest file but is held back as the file being recorded, and notes.txt is
        // skipped for its extension; ride.GPX is still listed, so the extension check ignores
        // case.
        MyPropertiesLib.getInstance().gpxFilePath = recording.getPath();

        run(true);
        assertEquals(Arrays.asList(ride.getPath(), old.getPath()), paths());
        assertEquals(ctx.getString(R.string.trackList), title.getText().toString());

        run(false);
        // Worked example: d 3,665,000 ms is 1 h 1 min 5 s, dm 12,340 m is 12.34 km, ms 10 m/s is
        // 36 km/h and avs 5 m/s is 18 km/h. A star marks the best value among the local tracks,
        // and this is the only one with stats.
        String expected = "0Kb | *1" + ctx.getString(R.string.hours) + " 1" + ctx.getString(R.string.min)
                + " 5" + ctx.getString(R.string.sec_) + " | *12.34" + ctx.getString(R.string.kilometers)
                + " | *36" + ctx.getString(R.string.kmh) + "(*18" + ctx.getString(R.string.kmh) + ")";
        assertEquals(expected, adapter.list.get(0).second);
        // A file without a desc gets only its size, and a file under 1 KB shows 0Kb.
        assertEquals("0Kb", adapter.list.get(1).second);

        View row = adapter.getView(0, null, null);
        assertEquals("ride.GPX", ((TextView) row.findViewById(R.id.list_item_string)).getText().toString());
        assertEquals(expected, ((TextView) row.findViewById(R.id.list_item_string1)).getText().toString());
        // The third text is the parent folder with a trailing slash, while the first shows only
        // the file name.
        assertEquals(ride.getParent() + "/", ((TextView) row.findViewById(R.id.list_item_string2)).getText().toString());
    }

    @Test
    public void rescanRemovesExactlyTheDeletedFilesAndKeepsGroupTracks() throws Exception {
        File a = gpx("a.gpx", 4_000_000_000L, null);
        File b = gpx("b.gpx", 3_000_000_000L, null);
        File c = gpx("c.gpx", 2_000_000_000L, null);
        File d = gpx("d.gpx", 1_000_000_000L, null);
        run(true);
        // A hand-added path in the cache dir, outside the scanned folder; the file is never
        // created.
        String groupTrack = new File(ctx.getCacheDir(), "group/x.gpx").getPath();
        adapter.list.add(new Pair<>(groupTrack, ""));

        b.delete();
        c.delete();
        // The rescan drops b and c, whose files are gone, keeps a and d in their order, and leaves
        // the cache-dir entry at the end in place.
        run(true);

        assertEquals(Arrays.asList(a.getPath(), d.getPath(), groupTrack), paths());
    }

    @Test
    public void recordsAreFlaggedOnlyOnLocalTracks() throws Exception {
        gpx("long.gpx", 2_000_000_000L, stats(7_200_000L, 5_000f, 5f, 2f));
        gpx("fast.gpx", 1_000_000_000L, stats(60_000L, 8_000f, 20f, 10f));
        run(true);
        // This track beats both local ones in every field, yet it gets no star, because only
        // tracks from the scanned folder compete for records.
        File cacheTrack = new File(ctx.getCacheDir(), "fromgroup.gpx");
        try (FileWriter w = new FileWriter(cacheTrack)) {
            w.write("<gpx><metadata><desc>" + stats(99_000_000L, 99_000f, 99f, 99f) + "</desc></metadata></gpx>");
        }
        adapter.list.add(new Pair<>(cacheTrack.getPath(), ""));

        run(false);

        String h = ctx.getString(R.string.hours), km = ctx.getString(R.string.kilometers), kmh = ctx.getString(R.string.kmh);
        // long.gpx has the longest time (7,200,000 ms is 2 h), but fast.gpx wins distance (8 km
        // against 5 km), top speed (20 m/s is 72 km/h against 18) and average (10 m/s is 36 km/h
        // against 7.2).
        assertEquals("0Kb | *2" + h + " | 5.00" + km + " | 18" + kmh + "(7.2" + kmh + ")", adapter.list.get(0).second);
        assertEquals("0Kb | 1" + ctx.getString(R.string.min) + " | *8.00" + km + " | *72" + kmh + "(*36" + kmh + ")", adapter.list.get(1).second);
        assertTrue(adapter.list.get(2).second.startsWith("0Kb | "));
        assertFalse(adapter.list.get(2).second.contains("*"));
    }
}
