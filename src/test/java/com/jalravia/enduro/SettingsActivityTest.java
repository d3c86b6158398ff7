/*
 * Drives the settings screen under Robolectric and checks what each preference reports to the
 * change listener, what ends up in the default SharedPreferences, and the dialogs the preferences
 * open. setUp installs a listener that records each key and value, along with whether AppState's
 * propInitialization flag was set at that moment. The listener returns accept, so a test can make
 * it refuse a change. tearDown resets the listener and the shared singletons that tests change.
 * Helpers open the activity and take its fragment from R.id.settings, tap a preference to get its
 * edit dialog, and press OK. Each helper idles the main looper afterwards so that posted work has
 * run before anything is asserted.
 */
package com.jalravia.enduro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.jalravia.enduro.lib.MyPropertiesLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    // What the listener (MapsActivity's change handler in the app) was told: key -> value, and
    // whether the screen was still initializing at that moment.
    private final Map<String, Object> reported = new LinkedHashMap<>();
    /**
     * One entry per listener call, in call order, whereas reported keeps only the last value for
     * each key.
     */
    private final List<Boolean> reportedDuringInit = new ArrayList<>();
    /**
     * The listener's return value; false makes the preference framework drop the change instead of
     * storing it.
     */
    private boolean accept = true;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A static field on SettingsActivity, so it must be set before open() and cleared in
        // tearDown; otherwise a later test would record into this instance's maps.
        SettingsActivity.sBindPreferenceSummaryToValueListener = (preference, value) -> {
            reported.put(preference.getKey(), value);
            reportedDuringInit.add(AppState.getInstance().propInitialization);
            return accept;
        };
    }

    @After
    public void tearDown() {
        SettingsActivity.sBindPreferenceSummaryToValueListener = null;
        // Restores the starting values the tests rely on: mapBase 2 gives the OSM map-type list,
        // msm true gives the plain group note, and requestPermissionStorage true keeps the folder
        // picker enabled.
        AppState.getInstance().msm = true;
        AppState.getInstance().requestPermissionStorage = true;
        MyPropertiesLib.getInstance().mapBase = 2;
        AutoCompletePreference.SetGroups(new ArrayList<>());
        AutoCompletePreference.ALLGROUPS.clear();
    }

    private PreferenceFragmentCompat open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Lets work posted while the activity was being created finish before the settings
        // fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    // Taps the preference and returns the edit dialog it opens.
    private AlertDialog openEditDialog(PreferenceFragmentCompat fragment, String key) {
        fragment.findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tag PreferenceFragmentCompat uses for the dialog fragment it shows when a dialog
        // preference is clicked.
        DialogFragment dialogFragment = (DialogFragment) fragment.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        return (AlertDialog) dialogFragment.getDialog();
    }

    private void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSettingChangeReachesTheListenerAndIsStored() {
        PreferenceFragmentCompat fragment = open();
        // Opening the screen reports every stored value, so the map is cleared to leave only the
        // change made below.
        reported.clear();
        AlertDialog dialog = openEditDialog(fragment, "example_text");
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("Rider One");
        clickOk(dialog);

        assertEquals("Rider One", reported.get("example_text"));
        assertEquals("Rider One", prefs.getString("example_text", null));
    }

    @Test
    public void openingTheScreenReportsEveryStoredValueWhileInitializing() {
        // Map.equals compares entries only, so the order of the calls is not checked here, only
        // that exactly these 15 keys were reported with these values. The switches report Booleans
        // and every other setting reports a String.
        open();

        Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("groupid_text", "Public Group");
        expected.put("map_base", "2");
        expected.put("map_type", "1");
        expected.put("meas_units", "0");
        expected.put("autostart_switch", false);
        expected.put("keepscron_switch", true);
        expected.put("icon_text_color", "0");
        expected.put("example_text", RuntimeEnvironment.getApplication().getString(R.string.pref_default_display_name));
        expected.put("update_gps_delay", "0");
        expected.put("marker_type", "0");
        expected.put("icon_color", "0");
        expected.put("hours_to_show", "12");
        expected.put("rel_acc", "35");
        expected.put("markers_text_color", "1");
        expected.put("gpx_folder", "");
        assertEquals(expected, reported);
        // Every call made while the screen opened saw propInitialization set, and the flag is
        // cleared once opening is done.
        assertFalse(reportedDuringInit.contains(false));
        assertFalse(AppState.getInstance().propInitialization);
    }

    @Test
    public void inputRulesOfTheTextSettings() {
        PreferenceFragmentCompat fragment = open();

        AlertDialog dialog = openEditDialog(fragment, "example_text");
        EditText name = dialog.findViewById(android.R.id.edit);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, name.getInputType());
        // The 31-character input is cut to its first 15 characters, "A name much lon".
        name.setText("A name much longer than fifteen");
        assertEquals("A name much lon", name.getText().toString());
        // A change the listener refuses is not stored.
        accept = false;
        clickOk(dialog);
        // The listener is still called with the cut value, but because it returned false, the
        // stored name stays the default display name.
        assertEquals("A name much lon", reported.get("example_text"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pref_default_display_name),
                prefs.getString("example_text", null));

        // Both numeric settings take signed numbers only.
        for (String key : new String[]{"update_gps_delay", "rel_acc"}) {
            EditText number = openEditDialog(fragment, key).findViewById(android.R.id.edit);
            assertEquals(key, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, number.getInputType());
        }
    }

    @Test
    public void mapTypeChoicesFollowTheMapProvider() {
        // At the default mapBase 2 the map-type choices are the OSM list.
        ListPreference osm = open().findPreference("map_type");
        assertArrayEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.listArrayOSM), osm.getEntries());

        // With mapBase 1 the screen is opened again, since the choices are set as the screen is
        // built; it then shows listArray with listValues.
        MyPropertiesLib.getInstance().mapBase = 1;
        ListPreference google = open().findPreference("map_type");
        assertArrayEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.listArray), google.getEntries());
        assertArrayEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.listValues), google.getEntryValues());
    }

    @Test
    public void paidUsersSeeTheMultiGroupNote() {
        String descr = RuntimeEnvironment.getApplication().getString(R.string.pref_groupid_display_nameDescr);
        assertEquals(descr, open().findPreference("groupid_descr").getSummary().toString());

        // With msm false, the wrong_gr_count text is added to the note on a new line.
        AppState.getInstance().msm = false;
        assertEquals(descr + "\n" + RuntimeEnvironment.getApplication().getString(R.string.wrong_gr_count),
                open().findPreference("groupid_descr").getSummary().toString());
    }

    @Test
    public void groupDialogOffersPrivateThenPublicGroups() {
        // "Riders" appears twice and "Public Group" is among the groups. The expected suggestions
        // list each name once, private groups first in their given order, then "Public Group"
        // last.
        AutoCompletePreference.SetGroups(Arrays.asList("Riders", "Public Group", "Riders", "Hikers"));
        PreferenceFragmentCompat fragment = open();
        openEditDialog(fragment, "groupid_text");
        AutoCompletePreference groups = fragment.findPreference("groupid_text");

        EditText field = groups.getEditText();
        assertTrue(field instanceof AutoCompleteEditText);
        // The field starts with the stored group, which defaults to "Public Group".
        assertEquals("Public Group", field.getText().toString());
        ListAdapter suggestions = ((AutoCompleteEditText) field).getAdapter();
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < suggestions.getCount(); i++) shown.add(suggestions.getItem(i));
        assertEquals(Arrays.asList("Riders", "Hikers", "Public Group"), shown);
    }

    @Test
    public void aWritableFolderIsChosenStoredAndReported() throws Exception {
        // A temporary folder holding one writable subfolder, so the picker lists ".." at position
        // 0 and "tracks" at position 1.
        File start = Files.createTempDirectory("gpx").toFile();
        File tracks = new File(start, "tracks");
        assertTrue(tracks.mkdir());
        prefs.edit().putString("gpx_folder", start.getPath()).commit();
        Preference folder = open().findPreference("gpx_folder");
        reported.clear();

        folder.performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = picker.getListView();
        assertEquals("..", list.getAdapter().getItem(0));
        assertEquals("tracks", list.getAdapter().getItem(1));
        // Picks position 1, "tracks", which opens a new dialog; pressing OK there stores the path,
        // reports it and shows it as the summary.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        clickOk((AlertDialog) ShadowDialog.getLatestDialog());

        assertEquals(tracks.getPath(), prefs.getString("gpx_folder", null));
        assertEquals(tracks.getPath(), reported.get("gpx_folder"));
        assertEquals(tracks.getPath(), folder.getSummary().toString());
    }

    @Test
    public void aFolderIsRefusedWhenNotWritableOrNotAllowed() {
        // A path under the cache dir that is never created. Pressing OK on it gives the
        // wrong_folder toast, leaves the stored value as it was and does not call the listener.
        String gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone").getPath();
        prefs.edit().putString("gpx_folder", gone).commit();
        Preference folder = open().findPreference("gpx_folder");
        reported.clear();

        folder.performClick();
        clickOk((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wrong_folder), ShadowToast.getTextOfLatestToast());
        assertEquals(gone, prefs.getString("gpx_folder", null));
        assertNull(reported.get("gpx_folder"));

        // Android 11+ without the storage request: the folder can't be picked at all.
        AppState.getInstance().requestPermissionStorage = false;
        assertFalse(open().findPreference("gpx_folder").isEnabled());
    }

    @Test
    public void notifierOpensTheAppWhenInstalledElseItsStorePage() {
        PreferenceFragmentCompat fragment = open();
        // With no notifier app installed, the title is notificationSumm and a click opens the
        // store page for its package.
        Preference notifier = fragment.findPreference("pref_notifier");
        assertEquals(fragment.getString(R.string.notificationSumm), notifier.getTitle().toString());
        notifier.performClick();
        Intent store = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.et.notifier"), store.getData());

        // Registers a launcher activity for the notifier package, then reopens the screen. The
        // title changes to notificationSumm2, and a click starts that component instead of the
        // store page.
        ComponentName notifierMain = new ComponentName("com.et.notifier", "com.et.notifier.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(fragment.requireActivity().getPackageManager()).addActivityIfNotPresent(notifierMain);
        shadowOf(fragment.requireActivity().getPackageManager()).addIntentFilterForActivity(notifierMain, launcher);
        fragment = open();
        notifier = fragment.findPreference("pref_notifier");
        assertEquals(fragment.getString(R.string.notificationSumm2), notifier.getTitle().toString());
        notifier.performClick();
        assertEquals(notifierMain, shadowOf(fragment.requireActivity()).getNextStartedActivity().getComponent());
    }
}
