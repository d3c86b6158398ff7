/*
 * Backs a ListView of GPX tracks, where each entry pairs a full file path with a second text shown
 * under the name. Each row shows the file name, the parent folder (or a group label for tracks
 * under the app cache dir) and badges for the shared, from-group and on-map states. Row taps and
 * the popup menu's rename, share and delete actions go back to the hosting MapsActivity by list
 * position, so the context must be that activity. ShowProgress, SetProgressStatus and HideProgress
 * bracket a track load. The isLoading flag they set blocks taps and the menu until HideProgress
 * clears it.
 */
package com.jalravia.enduro;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.textfield.TextInputLayout;
import com.jalravia.enduro.lib.MyPropertiesLib;

import java.io.File;
import java.util.ArrayList;

public class TrackListAdapter extends BaseAdapter implements ListAdapter {
    /**
     * Rows are addressed by index into this list, so listeners bound in getView act on whatever
     * entry sits at that index when they fire.
     */
    public ArrayList<Pair<String, String>> list = new ArrayList<>();
    public Context context;
    public TextView listTitle;
    /**
     * One flag for the whole adapter, not per row: while any track loads, no row reacts to a tap
     * or its menu button.
     */
    private boolean isLoading = false;
    private ListView listView;
    private final float DISABLEDOPACITY = 0.5f;

    public TrackListAdapter(ArrayList<Pair<String, String>> list, Context context, ListView listView, TextView listTitle) {
        this.list = list;
        this.context = context;
        this.listView = listView;
        this.listTitle = listTitle;
    }

    public void ClearShared(){
        AppState.getInstance().sharedTracks.clear();
    }

    /**
     * Compares full paths ignoring case and returns the first match, or -1 when nothing matches,
     * which the progress methods treat as a no-op.
     */
    public Integer GetTrackIndexByFilePath(String filePath){
        int ret = -1;
        for (int i = 0; i < list.size(); i++){
            if (list.get(i).first.equalsIgnoreCase(filePath)){
                ret = i;
                break;
            }
        }

        return ret;
    }

    /**
     * Appends ".gpx" only when that exact lower-case suffix is missing, so "Trail" searches for
     * "trail.gpx" but "Trail.GPX" becomes "Trail.GPX.gpx". Being a suffix match, "Trail.gpx" also
     * finds "/x/MyTrail.gpx". Returns the first full path found, or an empty string.
     */
    public String GetTrackPathInListByName(String filename){
        if (!filename.endsWith(".gpx"))
            filename += ".gpx";

        for (int i = 0; i < list.size(); i++){
            // The match ignores case, as the other path lookups do, so "Trail.gpx" finds a listed
            // "Trail.GPX".
            if (list.get(i).first.toLowerCase().endsWith(filename.toLowerCase()))
                return list.get(i).first;
        }

        return "";
    }

    public void HideProgress(int ind){
        if (ind < 0)
            return;

        // The flag is cleared even when no row view can be found, so taps work again either way.
        isLoading = false;
        // For an off-screen row this is a freshly built view not attached to the list, so the
        // changes below are not seen.
        View v = getViewByPosition(ind, listView);
        if (v != null){
            ProgressBar pb = (ProgressBar)v.findViewById(R.id.pbProcessing);
            ImageButton moreBtn = (ImageButton) v.findViewById(R.id.moreBtn);
            TextView progressText = (TextView) v.findViewById(R.id.list_item_progress);
            TextView text1 = (TextView)v.findViewById(R.id.list_item_string);
            TextView text2 = (TextView)v.findViewById(R.id.list_item_string1);
            TextView text3 = (TextView)v.findViewById(R.id.list_item_string2);
            pb.setVisibility(View.INVISIBLE);
            pb.setProgress(0);
            moreBtn.setEnabled(true);
            moreBtn.setAlpha(1f);
            text1.setEnabled(true);
            text1.setAlpha(1f);
            text2.setEnabled(true);
            text2.setAlpha(1f);
            text3.setEnabled(true);
            text3.setAlpha(1f);
            progressText.setVisibility(View.INVISIBLE);
            progressText.setText("");
        }
    }

    /**
     * Uses the same case-insensitive full-path comparison as GetTrackIndexByFilePath.
     */
    public boolean IsFilePathExistsInTrackList(String filePath){
        for (int i = 0; i < list.size(); i++){
            if (list.get(i).first.equalsIgnoreCase(filePath)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike the other lookups, this matches a case-sensitive suffix, so a bare file name removes
     * the first entry whose path ends with it and leaves any later matches.
     */
    public void RemoveTrackFromTrackList(String filePath){
        int index = -1;

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).first.endsWith(filePath)) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            list.remove(index);
            notifyDataSetChanged();
        }
    }

    public void SetProgressStatus(int ind, int progress){
        if (ind < 0)
            return;

        isLoading = true;
        View v = getViewByPosition(ind, listView);
        if (v != null) {
            ProgressBar pb = (ProgressBar) v.findViewById(R.id.pbProcessing);
            TextView progressText = (TextView) v.findViewById(R.id.list_item_progress);
            // The label is the loadingTrack string with the number and a percent sign appended,
            // e.g. 42 gives that string followed by "42%".
            progressText.setText(context.getString(R.string.loadingTrack) + progress + "%");
            pb.setProgress(progress);
        }
    }

    public void ShowProgress(int ind){
        if (ind < 0)
            return;

        isLoading = true;
        View v = getViewByPosition(ind, listView);
        if (v != null){
            ProgressBar pb = (ProgressBar)v.findViewById(R.id.pbProcessing);
            ImageButton moreBtn = (ImageButton) v.findViewById(R.id.moreBtn);
            TextView progressText = (TextView) v.findViewById(R.id.list_item_progress);
            TextView text1 = (TextView)v.findViewById(R.id.list_item_string);
            TextView text2 = (TextView)v.findViewById(R.id.list_item_string1);
            TextView text3 = (TextView)v.findViewById(R.id.list_item_string2);
            pb.setVisibility(View.VISIBLE);
            moreBtn.setEnabled(false);
            // Controls stay visible but are disabled and drawn at half opacity until HideProgress
            // restores them.
            moreBtn.setAlpha(DISABLEDOPACITY);
            text1.setEnabled(false);
            text1.setAlpha(DISABLEDOPACITY);
            text2.setEnabled(false);
            text2.setAlpha(DISABLEDOPACITY);
            text3.setEnabled(false);
            text3.setAlpha(DISABLEDOPACITY);
            progressText.setVisibility(View.VISIBLE);
            progressText.setText(context.getString(R.string.loadingTrack));
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int pos) {
        return list.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return 0;
        //just return 0 if your list items do not have an Id variable.
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView still carries the previous row's texts, listeners and badge
        // visibility, which is why every one of them is set again below.
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.track_list_item, null);
        }

        String path = list.get(position).first;
        // Paths under the cache dir count as tracks from a group: the third line shows the label
        // from GPXtracksfromGroup keyed by full path, or nothing when absent. Other paths show the
        // parent folder plus a slash, e.g. "/sdcard/Tracks/a.gpx" shows "/sdcard/Tracks/".
        boolean fromCache = path.startsWith(context.getCacheDir().getPath());

        File newFile = new File(path);
        TextView textView = view.findViewById(R.id.list_item_string2);
        if (fromCache) {
            if (MyPropertiesLib.getInstance().GPXtracksfromGroup.containsKey(path))
                textView.setText(MyPropertiesLib.getInstance().GPXtracksfromGroup.get(path));
            else
                textView.setText("");
        }
        else
            textView.setText(newFile.getParent() + "/");

        textView = view.findViewById(R.id.list_item_string);
        textView.setText(newFile.getName());

        textView = view.findViewById(R.id.list_item_string1);
        textView.setText(list.get(position).second);

        view.setClickable(true);
        // Captured so the rename dialog can update this row's name text in place.
        View finalView = view;
        view.setOnClickListener(clickedView -> {
            if (!isLoading){
                ((MapsActivity) context).LoadGPXFileByIndex(position);
            }
        });

        ImageButton btn = view.findViewById(R.id.moreBtn);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(clickedView -> {
            if (!isLoading) {
                // The popup is anchored to a 1x1 transparent view added to the activity's content
                // root. It is placed at the button's x and two button heights above its y, and the
                // dismiss listener removes it so anchors do not pile up.
                ViewGroup layout = (ViewGroup) ((MapsActivity) context).getWindow().getDecorView().findViewById(android.R.id.content);
                View view1 = new View(this.context);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(1, 1);
                view1.setLayoutParams(params);

                view1.setBackgroundColor(Color.TRANSPARENT);

                layout.addView(view1);

                int[] location = new int[2];
                clickedView.getLocationOnScreen(location);
                view1.setX(location[0]);
                view1.setY(location[1] - clickedView.getMeasuredHeight() * 2);

                PopupMenu popup = new PopupMenu(clickedView.getContext(), view1, Gravity.END);
                popup.getMenuInflater().inflate(R.menu.poupup_menu, popup.getMenu());
                popup.setForceShowIcon(true);


                // Each action uses the position captured when the row was bound; returning true
                // marks any item as handled.
                popup.setOnMenuItemClickListener(item -> {
                    int id = item.getItemId();
                    if (id == R.id.rename) {
                        RenameFilewindow(position, finalView);
                    }

                    if (id == R.id.share) {
                        ((MapsActivity) context).ShareGPXTrackByInd(position);
                    }

                    if (id == R.id.delete) {
                        ((MapsActivity) context).DeleteTackByIndex(position);
                    }

                    return true;
                });

                popup.setOnDismissListener(menu -> layout.removeView(view1));
                popup.show();
            }
        });

        TextView sharedTextView = view.findViewById(R.id.list_item_shared);
        TextView fromGroupTextView = view.findViewById(R.id.list_item_from_group);
        // This overrides the visibility set above: the menu button is hidden for group tracks and
        // for tracks already shared, so neither can be renamed, shared or deleted from here.
        if (fromCache) {
            btn.setVisibility(View.GONE);
            sharedTextView.setVisibility(View.GONE);
            fromGroupTextView.setVisibility(View.VISIBLE);
        }
        else {
            // checking if this file was shared or not
            if (AppState.getInstance().sharedTracks.contains(newFile.getName())) {
                btn.setVisibility(View.GONE);
                sharedTextView.setVisibility(View.VISIBLE);
            } else {
                btn.setVisibility(View.VISIBLE);
                sharedTextView.setVisibility(View.GONE);
            }
            fromGroupTextView.setVisibility(View.GONE);
        }

        TextView drawnOnMapTextView = view.findViewById(R.id.list_item_on_map);
        // The on-map check uses the full path, unlike the shared check.
        if (MyPropertiesLib.getInstance().GpxTracksOnTheMap.contains(path))
            drawnOnMapTextView.setVisibility(View.VISIBLE);
        else
            drawnOnMapTextView.setVisibility(View.GONE);

        return view;
    }

    /**
     * Adding a name already present or removing an absent one changes nothing, but the list is
     * still told to rebind so the badges refresh.
     */
    public void setShared(String filename, boolean isShared ){
        if (isShared) {
            if (!AppState.getInstance().sharedTracks.contains(filename))
                AppState.getInstance().sharedTracks.add(filename);
        }
        else
            if (AppState.getInstance().sharedTracks.contains(filename))
                AppState.getInstance().sharedTracks.remove(filename);

        notifyDataSetChanged();
    }

    private void RenameFilewindow(int index, View curView){
        // The name shown as the hint is the absolute path, while the editable text is the name
        // alone.
        File currentFileName = new File(list.get(index).first);

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.rename);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        lp.setMargins(20, 20, 20, 20);


        ScrollView scroll = new ScrollView(context);

        LinearLayout lay = new LinearLayout(context);
        lay.setLayoutParams(lp);
        lay.setOrientation(LinearLayout.VERTICAL);


        TextInputLayout newInputLayout = new TextInputLayout(context);
        newInputLayout.setLayoutParams(lp);
        newInputLayout.setHint(currentFileName.getAbsolutePath());
        lay.addView(newInputLayout);

        final AutoCompleteTextView input = new AutoCompleteTextView(context);
        input.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        // Strips the last dot and what follows it, e.g. "ride.v2.gpx" becomes "ride.v2"; a name
        // with no dot is kept whole.
        input.setText(currentFileName.getName().replaceFirst("[.][^.]+$", ""));
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setSelectAllOnFocus(true);
        newInputLayout.addView(input);
        scroll.addView(lay);
        alert.setView(scroll);

        alert.setPositiveButton( R.string.ok, (dialog, whichButton) -> {
            try {
                File Path = currentFileName.getParentFile();
                // The new file stays in the same folder, and ".gpx" is always appended to whatever
                // was typed.
                File newFile = new File(Path, input.getText().toString() + ".gpx");

                boolean fileAdoted = false;

                // Only paths already in the list are checked, ignoring case; if the name is taken,
                // a toast is shown and nothing is renamed.
                for (int i = 0; i < list.size(); i++){
                    String curItem = list.get(i).first;
                    if (curItem.equalsIgnoreCase(newFile.getPath())) {
                        ShowToast("Already exists in list!");
                        fileAdoted = true;
                        break;
                    }
                }

                if (fileAdoted)
                    return;

                // The list entry and the name text change only when renameTo reports success, and
                // the second value of the pair is kept. Only the captured row view is updated,
                // without a rebind, and any exception in the handler is swallowed.
                if (currentFileName.renameTo(newFile) && curView != null) {
                    TextView textView = curView.findViewById(R.id.list_item_string);
                    textView.setText(newFile.getName());
                    String date = list.get(index).second;
                    list.set(index, new Pair<>(newFile.getPath(), date));
                }

            }
            catch (Exception ignored){
            }
        });
        alert.setNegativeButton(R.string.cancel, (dialog, whichButton) -> {
            // Canceled.
            dialog.cancel();
        });

        alert.show();

    }

    /**
     * The toast is dropped silently when its window cannot be added, such as when the activity is
     * no longer running.
     */
    private void ShowToast(final String message){
        try {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } catch (WindowManager.BadTokenException x) {
            //Toast: Unable to add window token null is not valid; is your activity running?
        }
    }
    /**
     * Visible rows are ListView children offset by the first visible position, e.g. with first
     * visible 5, position 7 is child 2. Other positions are built through the adapter with no
     * convertView, and any exception yields null.
     */
    private View getViewByPosition(int pos, ListView listView) {
        try {

            final int firstListItemPosition = listView.getFirstVisiblePosition();
            final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

            if (pos < firstListItemPosition || pos > lastListItemPosition) {
                return listView.getAdapter().getView(pos, null, listView);
            } else {
                final int childIndex = pos - firstListItemPosition;
                return listView.getChildAt(childIndex);
            }

        } catch (Exception x) {
            return null;
        }
    }
}
