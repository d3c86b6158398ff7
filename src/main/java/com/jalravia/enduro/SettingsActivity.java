/*
 * Settings screen: the activity inserts a PreferencesFragment, which inflates the general
 * preference XML, attaches a shared static change listener to most entries, and adjusts entries
 * for TV devices, the map provider and flags in AppState. The listener
 * sBindPreferenceSummaryToValueListener is null unless other code assigns it, and while it is null
 * the bind helpers do nothing. Each bind call attaches the listener and immediately calls it with
 * the stored value. AppState.propInitialization is set to true at the start of onCreatePreferences
 * and back to false at its end.
 */
package com.jalravia.enduro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.jalravia.enduro.lib.MyPropertiesLib;

import java.io.File;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Must be assigned before the fragment builds its preferences; otherwise no preference gets
     * the listener or the initial call.
     */
    public static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = null;

    /**
     * Boolean variant: it reads the stored value with a default of true, so an unset switch is
     * reported to the listener as on.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        if(preference != null && sBindPreferenceSummaryToValueListener != null) {
            // Set the listener to watch for value changes.
            preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

            // Trigger the listener immediately with the preference's
            // current value.

            Context context = preference.getContext();
            String key = preference.getKey();
            // A preference without a key still gets the listener but is not called immediately.
            if (key != null && !key.isEmpty()) {
                sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                        PreferenceManager.getDefaultSharedPreferences(context)
                                .getBoolean(key, true));
            }
        }
    }

    /**
     * String variant: an unset key is reported to the listener as an empty string.
     */
    private static void bindPreferenceSummaryToValueString(Preference preference) {
        if(preference != null && sBindPreferenceSummaryToValueListener != null) {
            // Set the listener to watch for value changes.
            preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

            // Trigger the listener immediately with the preference's
            // current value.
            Context context = preference.getContext();
            String key = preference.getKey();
            if (key != null && !key.isEmpty())
                sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                        PreferenceManager.getDefaultSharedPreferences(context)
                                .getString(key, ""));
        }
    }

    static void bindSummaryToValue(Preference preference) {
        bindPreferenceSummaryToValue(preference);
    }

    static void bindSummaryToValueString(Preference preference) {
        bindPreferenceSummaryToValueString(preference);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferencesFragment frg = new PreferencesFragment();
        // The activity reference is handed to the fragment before the transaction, because the
        // folder picker and the notifier lookup use it.
        frg.setActivity(this);
        setContentView(R.layout.settings_activity);
        // replace swaps out whatever fragment is already in the settings container, so a recreated
        // activity does not stack two fragments.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings, frg
        ).commit();
        androidx.activity.EdgeToEdge.enable(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public static class PreferencesFragment extends PreferenceFragmentCompat {
        private Activity activity;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_general);
            // Marks the initial binding phase; the flag is cleared again at the end of this
            // method.
            AppState.getInstance().propInitialization = true;

            // There is no null check here, so the XML must contain this key with this preference
            // type.
            final AutoCompletePreference editTextPreference = findPreference("groupid_text");
            bindSummaryToValueString(editTextPreference);
            if (MyPropertiesLib.getInstance().isTV) {
                // On TV devices, the soft keyboard is toggled forced open each time the editor is
                // bound.
                editTextPreference.setOnBindEditTextListener(
                        editText -> ((InputMethodManager) editTextPreference.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE))
                                .toggleSoftInput(InputMethodManager.SHOW_FORCED,0));
            }

            ListPreference imageListPreference = findPreference("map_base");
            if (imageListPreference != null) {
                bindSummaryToValueString(imageListPreference);
            }
            ListPreference listPref = findPreference("map_type");
            if (listPref != null) {
                // Entries and values come from separate array pairs for Google Maps and for the
                // other map provider; each pair must line up index by index.
                if (MyPropertiesLib.getInstance().IsGoogleMaps()) {
                    listPref.setEntries(R.array.listArray);
                    listPref.setEntryValues(R.array.listValues);
                } else {
                    listPref.setEntries(R.array.listArrayOSM);
                    listPref.setEntryValues(R.array.listValuesOSM);
                }
                bindSummaryToValueString(listPref);
            }
            Preference meas = findPreference("meas_units");
            if (meas != null) {
                bindSummaryToValueString(meas);
            }

            SwitchPreferenceCompat switchPref = findPreference("autostart_switch");
            // autostart_switch and keepscron_switch are bound as booleans and hidden on TV; both
            // lookups assume the keys exist.
            bindSummaryToValue(switchPref);
            if (MyPropertiesLib.getInstance().isTV)
                switchPref.setVisible(false);

            switchPref = findPreference("keepscron_switch");
            bindSummaryToValue(switchPref);
            if (MyPropertiesLib.getInstance().isTV)
                switchPref.setVisible(false);

            imageListPreference = findPreference("icon_text_color");
            if (imageListPreference != null) {
                bindSummaryToValueString(imageListPreference);
                if (MyPropertiesLib.getInstance().isTV)
                    imageListPreference.setVisible(false);
            }

            final EditTextPreference prefText;
            prefText = findPreference("example_text");
            bindSummaryToValueString(prefText);
            // The editor capitalizes words, caps the text at 15 characters and selects the whole
            // value so that typing replaces it.
            prefText.setOnBindEditTextListener(
                    editText -> {
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                        editText.selectAll();
                        editText.setFilters(new InputFilter[]{
                                new InputFilter.LengthFilter(15)
                        });
                    });
            if (MyPropertiesLib.getInstance().isTV)
                prefText.setVisible(false);

            final EditTextPreference prefGPSText =
                    findPreference("update_gps_delay");
            bindSummaryToValueString(prefGPSText);
            // The editor accepts digits and a minus sign, but the value is still stored as a
            // string.
            prefGPSText.setOnBindEditTextListener(
                    editText -> {
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        editText.selectAll();
                    });

            if (MyPropertiesLib.getInstance().isTV) {
                prefGPSText.setVisible(false);
                Preference pref = findPreference("gps_delay_descr");
                pref.setVisible(false);
            }
            Preference pref = findPreference("groupid_descr");
            // When msm is false, a warning line is appended below the existing description.
            if (!AppState.getInstance().msm)
                pref.setSummary(pref.getSummary() + "\n" + getString(R.string.wrong_gr_count));

            pref = findPreference("marker_type");
            if (pref != null) {
                bindSummaryToValueString(pref);
            }
            pref = findPreference("icon_color");
            bindSummaryToValueString(pref);
            if (MyPropertiesLib.getInstance().isTV)
                pref.setVisible(false);

            // The hours_to_show, icon_color and rel_acc lookups have no null check, so the XML
            // must define these keys.
            pref = findPreference("hours_to_show");
            bindSummaryToValueString(pref);

            EditTextPreference editPref = findPreference("rel_acc");
            bindSummaryToValueString(editPref);

            // Uses the same signed-number editor as the GPS delay.
            editPref.setOnBindEditTextListener(
                    editText -> {
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        editText.selectAll();
                    });

            pref = findPreference("markers_text_color");
            if (pref != null) {
                bindSummaryToValueString(pref);
            }
            PreferenceCategory prefCategory = findPreference("pref_notification_settings");
            // The notification section shows only when invitations are enabled and the device is
            // not a TV.
            if (!AppState.getInstance().showInvitationItem || MyPropertiesLib.getInstance().isTV)
                prefCategory.setVisible(false);

            Preference folder = findPreference("gpx_folder");
            bindSummaryToValueString(folder);

            // On Android 11 and later, the folder row is disabled unless
            // AppState.requestPermissionStorage is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !AppState.getInstance().requestPermissionStorage)
                folder.setEnabled(false);
            else {
                folder.setOnPreferenceClickListener(
                        preference -> {
                            // Browsing starts from the saved folder, or from the public Downloads
                            // folder when none is saved.
                            String path = PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                                    .getString("gpx_folder", Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_DOWNLOADS).toString());
                            File startFolder = new File(path);
                            FolderPickerDialog dialog = new FolderPickerDialog(activity, startFolder);
                            dialog.setSelectDirectoryOption(true);
                            dialog.addDirectoryListener(
                                    dir -> {
                                        // Only a writable folder is saved; commit writes
                                        // synchronously before the listener is called with the new
                                        // value.
                                        if (new File(dir.toString()).canWrite()) {
                                            SharedPreferences.Editor ed = preference.getSharedPreferences().edit();
                                            ed.putString("gpx_folder", dir.toString());
                                            preference.setSummary(dir.toString());
                                            ed.commit();
                                            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                                                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                                                            .getString(preference.getKey(), ""));
                                        } else {
                                            try {
                                                // A failing toast, for example when getActivity
                                                // returns null after detach, is ignored and nothing
                                                // is saved.
                                                Toast.makeText(getActivity(), R.string.wrong_folder, Toast.LENGTH_LONG).show();
                                            } catch (Exception ex) {
                                            }
                                        }
                                    });
                            dialog.showDialog();
                            return true;
                        });
            }

            pref = findPreference("pref_notifier");
            if (MyPropertiesLib.getInstance().isTV)
                pref.setVisible(false);
            else {
                try {
                    PackageManager packageManager = activity.getPackageManager();
                    // The title depends on whether the notifier package is installed, tested by
                    // asking for its launch intent.
                    if (packageManager.getLaunchIntentForPackage("com.et.notifier") != null)
                        pref.setTitle(R.string.notificationSumm2);
                    else
                        pref.setTitle(R.string.notificationSumm);
                } catch (Exception ex) {

                }
                // A tap opens the notifier app if it is installed, otherwise its store page
                // through the market scheme, and falls back to the web store page when no activity
                // handles that.
                if (pref != null)
                    pref.setOnPreferenceClickListener(preference -> {
                        try {
                            Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage("com.et.notifier");
                            if (launchIntent != null) {
                                startActivity(launchIntent);
                            } else {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.et.notifier"));
                                    startActivity(intent);
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.et.notifier"));
                                        startActivity(intent);
                                    } catch (android.content.ActivityNotFoundException anfe1) {
                                    }
                                }
                            }
                        } catch (Exception ex) {

                        }
                        return true;
                    });
            }
            prefCategory = findPreference("pref_key_track_rec_settings");
            // The track-recording category is hidden on TV; this lookup also assumes the key
            // exists.
            if (MyPropertiesLib.getInstance().isTV)
                prefCategory.setVisible(false);
            // The initial binding phase ends here.
            AppState.getInstance().propInitialization = false;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // Up closes the settings and returns to the previous screen.
            if (id == android.R.id.home) {
                getActivity().finish();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Must be called before the fragment creates its preferences, since the folder picker and
         * notifier lookup read this field.
         */
        public void setActivity(Activity act) {
            activity = act;
        }
    }
}
