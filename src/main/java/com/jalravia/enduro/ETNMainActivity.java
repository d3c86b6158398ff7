/*
 * Keeps the list of group names the user follows for notifications, stores it in the "Groups"
 * preferences and shows it through GroupsListAdapter, whose public list is the shared state every
 * method reads and changes. Each add, delete and startup refresh passes the name through
 * Utils.encrypt and (un)subscribes that topic through FirebaseMessaging. The completion callback
 * then updates the list, toasts any failure and re-enables the row's button. onCreate must build
 * the adapter before onStart runs the refresh, and onStop writes the list back. A launch that
 * carries a "title" extra is passed on to MapsActivity instead.
 */
package com.jalravia.enduro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jalravia.enduro.lib.Utils;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class ETNMainActivity extends AppCompatActivity {
    private static final String GROUPS = "Groups";
    private static final String GROUPS_LIST = "GroupItems";
    private GroupsListAdapter groupsListAdapter;
    private FloatingActionButton fab;
    private Activity activity;
    private ProgressBar progressBar;
    private ListView lView;

    /**
     * Reads the count stored under key + "size", which is 0 when absent and so gives an empty list,
     * then reads that many entries keyed key + index, each defaulting to "" when missing. The
     * result is never null.
     */
    public static ArrayList<String> getSharedPreferenceStringList(Context context, String key) {
        int size = context.getSharedPreferences(GROUPS, Context.MODE_PRIVATE).getInt(key + "size", 0);
        ArrayList<String> list = new ArrayList<>();
        for (int index = 0; index < size; index++) {
            list.add(context.getSharedPreferences(GROUPS, Context.MODE_PRIVATE).getString(key + index, ""));
        }
        return list;
    }

    /**
     * Stores the count first, then one key per item, each in its own committed edit. Example:
     * ["A","B"] under "GroupItems" writes GroupItemssize=2, GroupItems0="A" and GroupItems1="B".
     * Keys left over from a longer earlier list stay in place, but the reader ignores them because
     * it stops at the stored size.
     */
    public static void setSharedPreferenceStringList(Context context, String key, List<String> list) {
        SharedPreferences.Editor edit = context.getSharedPreferences(GROUPS, Context.MODE_PRIVATE).edit();
        edit.putInt(key + "size", list.size());
        edit.commit();
        for (int i = 0; i < list.size(); i++) {
            SharedPreferences.Editor itemEdit = context.getSharedPreferences(GROUPS, Context.MODE_PRIVATE).edit();
            itemEdit.putString(key + i, list.get(i));
            itemEdit.commit();
        }
    }

    private void AddToList(String name) {
        this.groupsListAdapter.list.add(name);
        this.groupsListAdapter.notifyDataSetChanged();
    }

    /**
     * Disables the row's button while the request runs. The row is removed only when the task
     * succeeds; on failure it stays and the failure string is shown. The callback works on the
     * captured name, as other rows may have been removed before the task completes.
     */
    public void DeleteGroupNameByIndex(final int index) {
        this.groupsListAdapter.setButtonEnableState(index, false);
        final String name = this.groupsListAdapter.list.get(index);
        String topic = Utils.encrypt(name);
        if (topic != null) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic).addOnCompleteListener(task -> {
                String message;
                if (task.isSuccessful()) {
                    message = "";
                    RemoveFromList(name);
                } else {
                    message = getString(R.string.unsubscribe_failed);
                }
                // On success the message is empty, and ShowToast drops it, so only failures
                // produce a toast.
                ShowToast(message);
                groupsListAdapter.setButtonEnableState(name, true);
                UpdateFabEnableState();
            });
        }
    }

    private void RemoveFromList(String name) {
        this.groupsListAdapter.list.remove(name);
        this.groupsListAdapter.notifyDataSetChanged();
    }

    /**
     * Dims the button to 0.3 alpha when disabled so the state can be seen, and restores full
     * opacity otherwise.
     */
    private void SetFabEnableState(boolean enabled) {
        this.fab.setEnabled(enabled);
        if (enabled) {
            this.fab.setAlpha(1.0f);
        } else {
            this.fab.setAlpha(0.3f);
        }
    }

    private void ShowToast(String message) {
        // Skips toasts while the activity is finishing and for empty text, which callers pass to
        // mean success.
        if (!isFinishing() && !message.isEmpty()) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Re-runs the per-group request for every stored name each time the activity starts. When
     * offline, it waits 1000 ms on the list view, then re-enables every row and reports no
     * connection. When online, each row stays disabled until its own task completes, and a failure
     * toast names that group.
     */
    private void SubscribeWithLoad() {
        if (!isOnline()) {
            lView.postDelayed(() -> {
                for (String name : groupsListAdapter.list) {
                    groupsListAdapter.setButtonEnableState(name, true);
                }
                ShowToast(getString(R.string.no_connection));
            }, 1000L);
        } else {
            if (groupsListAdapter.list.size() > 0) {
                ShowToast(getString(R.string.updating_list));
            }
            for (final String name : groupsListAdapter.list) {
                groupsListAdapter.setButtonEnableState(name, false);
                String topic = Utils.encrypt(name);
                if (topic != null) {
                    // Each callback captures its own name, so rows are re-enabled one by one as
                    // their tasks finish, in any order.
                    FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            ShowToast(getString(R.string.subscribe_failed_gr, name));
                        }

                        groupsListAdapter.setButtonEnableState(name, true);
                    });
                }
            }
        }
    }

    private void UpdateFabEnableState() {
        // Caps the list at five groups: with 0 to 4 entries the button is enabled, and at 5 it is
        // disabled and dimmed.
        SetFabEnableState(this.groupsListAdapter.list.size() < 5);
    }

    /**
     * Checks connectivity before opening the dialog. The dialog gets the suggestions, a validator
     * whose non-empty result counts as an error, and a callback that returns Unit.INSTANCE.
     */
    void onAddGroupClick(View view) {
        if (!isOnline()) {
            ShowToast(getString(R.string.no_connection));
            return;
        }
        InputDialog.show(this.activity, R.string.input_group_name, null, null, getNotificationGroupSuggestions(),
                (textView, group) -> validateNotificationGroup(group), "", group -> {
                    onGroupEntered(group);
                    return Unit.INSTANCE;
                });
    }

    /**
     * A duplicate only gets a toast. For a new name the progress bar stays visible until
     * onSubscribeComplete runs, and the name joins the list only after the task succeeds.
     */
    private void onGroupEntered(String group) {
        if (!this.groupsListAdapter.list.contains(group)) {
            this.progressBar.setVisibility(View.VISIBLE);
            this.groupsListAdapter.setButtonEnableState(group, false);
            String topic = Utils.encrypt(group);
            if (topic != null) {
                FirebaseMessaging.getInstance().subscribeToTopic(topic)
                        .addOnCompleteListener(task -> onSubscribeComplete(group, task));
            }
            return;
        }
        ShowToast(getString(R.string.already_in_list, group));
    }

    /**
     * Adds the name on success or toasts on failure. It then queues the row button, floating
     * button and progress bar updates on the list view with zero delay, so they run after this
     * callback returns and after AddToList has changed the list that UpdateFabEnableState counts.
     */
    void onSubscribeComplete(String group, Task task) {
        String message;

        if (task.isSuccessful()) {
            message = "";
            AddToList(group);
        } else {
            message = getString(R.string.subscribe_failed);
        }
        ShowToast(message);
        lView.postDelayed(() -> {
            groupsListAdapter.setButtonEnableState(group, true);
            UpdateFabEnableState();
            progressBar.setVisibility(View.GONE);
        }, 0L);
    }

    /**
     * Splits each AutoCompletePreference.GROUPS entry on commas and keeps trimmed names that are
     * non-empty, not public per Utils.isGroupPablic, not already followed and not yet collected.
     * Example: "A, ,B" with B already in the list yields ["A"].
     */
    private List<String> getNotificationGroupSuggestions() {
        ArrayList<String> suggestions = new ArrayList<>();
        for (String entry : AutoCompletePreference.GROUPS) {
            for (String part : entry.split(",")) {
                String name = part.trim();
                if (!name.isEmpty() && !Utils.isGroupPablic(name) && !this.groupsListAdapter.list.contains(name) && !suggestions.contains(name)) {
                    suggestions.add(name);
                }
            }
        }
        return suggestions;
    }

    /**
     * Returns "" when the name is acceptable, otherwise the message to show. Commas are refused,
     * which matches how suggestion entries are split on commas.
     */
    private String validateNotificationGroup(String group) {
        if (group.contains(",")) {
            return getString(R.string.val_wrong, ",");
        }
        if (Utils.isGroupPablic(group)) {
            return getString(R.string.val_not_allowed);
        }
        if (this.groupsListAdapter.list.contains(group)) {
            return getString(R.string.already_in_list, group);
        }
        return "";
    }

    /**
     * Any failure while querying the connectivity service counts as offline.
     */
    public boolean isOnline() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks for a "title" extra, matching the key without regard to case, and stops at the
        // first match.
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            try {
                String title = "";
                for (String key : intent.getExtras().keySet()) {
                    String value = intent.getExtras().getString(key);
                    if (key.equalsIgnoreCase("title")) {
                        title = value;
                        break;
                    }
                }

                // Started with a group title: hand the extras over to the map screen
                if (title != null && !title.isEmpty()) {
                    Intent mapsIntent = new Intent(this, MapsActivity.class);
                    // Copies all incoming extras and finishes before any layout is set, so none of
                    // the later setup runs.
                    mapsIntent.putExtras(intent);
                    mapsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mapsIntent);
                    finish();
                    return;
                }
            } catch (Exception e) {
                // An exception while reading the extras is shown as a toast, and startup goes on
                // to the normal group screen.
                ShowToast(e.getMessage());
            }
        }
        setContentView(R.layout.etn_activity_main);
        this.activity = this;
        this.fab = findViewById(R.id.fab);
        this.fab.setOnClickListener(view -> onAddGroupClick(view));
        ActivityInitializer.init(this);
        ArrayList<String> groups = getSharedPreferenceStringList(this, GROUPS_LIST);
        this.lView = findViewById(R.id.groups_listview);
        if (groups == null) {
            groups = new ArrayList<>();
        }
        // The adapter owns the list that every other method edits. It must exist before
        // UpdateFabEnableState runs here and before onStart calls SubscribeWithLoad.
        this.groupsListAdapter = new GroupsListAdapter(groups, this, this.lView);
        this.lView.setAdapter(this.groupsListAdapter);
        this.progressBar = findViewById(R.id.progressBar);
        UpdateFabEnableState();
        AppRater.app_launched(this);
        // On API 33 and above, asks for the notification permission with request code 1 when
        // it is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs every time the activity comes back to the foreground, not only after it is first
        // created.
        SubscribeWithLoad();
    }

    @Override
    public void onStop() {
        super.onStop();
        GroupsListAdapter adapter = this.groupsListAdapter;
        // Saves on every stop. The null checks guard against an adapter that was never created.
        if (adapter != null && adapter.list != null) {
            setSharedPreferenceStringList(getApplicationContext(), GROUPS_LIST, this.groupsListAdapter.list);
        }
    }
}
