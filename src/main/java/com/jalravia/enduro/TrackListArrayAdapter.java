/*
 * Backs a ListView of GPX tracks in which each entry pairs a file path with a description line;
 * getView turns each entry into a row showing the file name, its folder or group name, the
 * description and status icons. Row clicks and the share, delete and rename actions are sent to
 * the hosting MapsActivity by list position, so the Context passed in must be that activity. While
 * a track loads, ShowProgress, SetProgressStatus and HideProgress update that row in place and
 * toggle an isLoading flag that makes row and menu clicks do nothing. Shared, group and on-map
 * status is read from the MyProperties singleton on every bind.
 */
package com.jalravia.enduro;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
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

import java.io.File;
import java.util.ArrayList;

public class TrackListArrayAdapter extends BaseAdapter implements ListAdapter  {

    /**
     * Each pair holds a track's file path (first) and its description text (second); the
     * constructor replaces this empty list with the caller's list, so both sides work on the same
     * ArrayList.
     */
    public ArrayList<Pair<String,String>> list = new ArrayList<Pair<String,String>>();
    public Context context;
    /**
     * Set by ShowProgress and SetProgressStatus and cleared by HideProgress; while true, row
     * clicks and the more-options button are ignored, but share and delete still respond.
     */
    private boolean isLoading = false;
    private ListView listView;
    /**
     * Public so UpdateGPXFilesDescrTask can write a loading suffix into the list header and
     * restore it afterwards.
     */
    public TextView listTitle;
    /**
     * Alpha applied to the row buttons while a track is loading; HideProgress sets it back to 1.
     */
    private final float DISABLEDOPACITY = 0.5f;

    public TrackListArrayAdapter(ArrayList<Pair<String,String>> list, Context context, ListView listView, TextView listTitle) {
        this.list = list;
        this.context = context;
        this.listView = listView;
        this.listTitle = listTitle;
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
        // Every row reports id 0; rows are addressed by position throughout this adapter.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so every text, listener and visibility below is set
        // again on each call to stop state from the row it showed before carrying over.
        View view = convertView;
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.track_list_item, null);
        }

        // Set folder (or group name) and track file name
        String tPath = list.get(position).first;
        // A path under the app cache directory marks a group track; this flag decides the second
        // text line here and which buttons are shown further down.
        boolean loadedFromGroup = tPath.startsWith(context.getCacheDir().getPath());
        File f = new File(tPath);
        TextView t2tv = (TextView) view.findViewById(R.id.list_item_string2);
        if(loadedFromGroup){
            // Group tracks show their group name, looked up by full path, or an empty line if the
            // map has no entry.
            if(MyProperties.getInstance().GPXtracksfromGroup.containsKey(tPath))
                t2tv.setText(MyProperties.getInstance().GPXtracksfromGroup.get(tPath));
            else
                t2tv.setText("");
        }else {
            // Local tracks show their folder with a trailing slash, e.g. /sdcard/tracks/ride.gpx
            // gives /sdcard/tracks/ here and ride.gpx as the title.
            t2tv.setText(f.getParent() + "/");
        }
        TextView ttv = (TextView) view.findViewById(R.id.list_item_string);
        ttv.setText(f.getName());

        // Set description
        TextView dtv = (TextView) view.findViewById(R.id.list_item_string1);
        dtv.setText(list.get(position).second);

        // Buttons
        ImageButton shareTrack = (ImageButton) view.findViewById(R.id.shareTrack);
        ImageButton delTrackbtn = (ImageButton) view.findViewById(R.id.removeTrackBtn);

        view.setClickable(true);
        // The position is captured per bind; the cast requires context to be a MapsActivity,
        // otherwise the click throws ClassCastException.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isLoading) {
                    ((MapsActivity) context).LoadGPXFileByIndex(position);
                }
            }
        });

        ImageButton moreOptions = (ImageButton) view.findViewById(R.id.moreBtn);

        // When the msm flag in MyProperties is set, the more-options button is hidden and gets no
        // new listener; the group and shared checks below can still hide it in the other case.
        if(!MyProperties.getInstance().msm) {
            moreOptions.setVisibility(View.VISIBLE);
            // Captured so the rename dialog can update this row's title after a successful rename.
            final View rowView = view;
            moreOptions.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    if (!isLoading) {
                        // Invisible 1x1 anchor placed above the button for the popup menu
                        final ViewGroup mainLayout = (ViewGroup)((MapsActivity) context).getWindow().getDecorView().findViewById(android.R.id.content);
                        final View view = new View(context);
                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(1, 1);
                        view.setLayoutParams(params);
                        view.setBackgroundColor(0x00000000);
                        mainLayout.addView(view);

                        int[] location = new int[2];
                        v.getLocationOnScreen(location);

                        view.setX(location[0]);
                        view.setY(location[1]-v.getMeasuredHeight()*2);

                        PopupMenu popup = new PopupMenu(v.getContext(), view, Gravity.RIGHT);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.poupup_menu, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                // Only the rename item is handled; any other item is consumed
                                // without action because true is returned.
                                switch (menuItem.getItemId()) {
                                    case R.id.rename:
                                        RenameFilewindow(position, rowView);
                                        break;
                                }
                                return true;
                            }
                        });
                        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {
                                // Removes the temporary anchor so each menu opening does not leave
                                // another invisible view in the content root.
                                mainLayout.removeView(view);
                            }
                        });
                        popup.show();
                    }
                }
            });
        }else{
            moreOptions.setVisibility(View.GONE);
        }


        // Share and delete are not gated by isLoading and pass the bound position straight to
        // MapsActivity.
        shareTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MapsActivity) context).ShareGPXTrackByInd(position);
            }
        });

        delTrackbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MapsActivity) context).DeleteTackByIndex(position);
            }
        });

        TextView sharedIcon = (TextView)view.findViewById(R.id.list_item_shared);
        TextView groupIcon = (TextView)view.findViewById(R.id.list_item_from_group);
        // Group tracks get no share, delete or more-options button and show the group icon
        // instead.
        if(loadedFromGroup){
            delTrackbtn.setVisibility(View.GONE);
            shareTrack.setVisibility(View.GONE);
            moreOptions.setVisibility(View.GONE);
            sharedIcon.setVisibility(View.GONE);
            groupIcon.setVisibility(View.VISIBLE);
        }else {
            // A shared track, matched by file name only, keeps its share button but loses delete
            // and more-options and shows the shared icon.
            if (MyProperties.getInstance().sharedTracks.contains(f.getName())) {
                delTrackbtn.setVisibility(View.GONE);
                moreOptions.setVisibility(View.GONE);
                sharedIcon.setVisibility(View.VISIBLE);
            } else {
                delTrackbtn.setVisibility(View.VISIBLE);
                // Repeats the msm check because a recycled row may have had more-options hidden by
                // a previous group or shared track.
                moreOptions.setVisibility(MyProperties.getInstance().msm ? View.GONE : View.VISIBLE);
                sharedIcon.setVisibility(View.GONE);
            }
            shareTrack.setVisibility(View.VISIBLE);
            groupIcon.setVisibility(View.GONE);
        }

        TextView onTheMapIcon = (TextView)view.findViewById(R.id.list_item_on_map);
        // The on-map icon is matched by full path, unlike the shared check above.
        if(MyProperties.getInstance().GpxTracksOnTheMap.contains(tPath)) {
            onTheMapIcon.setVisibility(View.VISIBLE);
        }else{
            onTheMapIcon.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Shows a dialog prefilled with the file name minus its last extension, with the old full path
     * as hint; on OK the file is renamed in the same folder to the entered name plus .gpx.
     */
    private void RenameFilewindow(int index, View rowView){
        final File fileToRename = new File(list.get(index).first);

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.rename);

        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lparams.setMargins(20,20,20,20);

        ScrollView scroll = new ScrollView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(lparams);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextInputLayout nameL = new TextInputLayout(context);
        nameL.setLayoutParams(lparams);
        nameL.setHint(fileToRename.getAbsolutePath());
        final AutoCompleteTextView name = new AutoCompleteTextView(context);
        name.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        // The regex drops only the last dot suffix: morning.ride.gpx becomes morning.ride, and a
        // name without a dot is kept whole.
        name.setText(fileToRename.getName().replaceFirst("[.][^.]+$", ""));
        name.setImeOptions(EditorInfo.IME_ACTION_DONE);
        name.setSelectAllOnFocus(true);
        nameL.addView(name);
        layout.addView(nameL);
        scroll.addView(layout);
        alert.setView(scroll);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    File oldf = fileToRename;
                    // The new extension is always .gpx whatever the old one was; an empty entry
                    // yields a file named just .gpx.
                    File newf = new File(oldf.getParentFile(), name.getText().toString() + ".gpx");

                    // If there is already file choose differn name
                    boolean isAlreadyExixts = false;
                    // Case-insensitive comparison with every stored path, so renaming Ride.gpx to
                    // ride in the same folder, or keeping the name unchanged, is refused as
                    // already in the list.
                    for (int i = 0; i < list.size(); i++) {
                        if(list.get(i).first.equalsIgnoreCase(newf.getPath()) ){
                            isAlreadyExixts = true;
                            break;
                        }
                    }

                    if(isAlreadyExixts)
                    {
                        ShowToast("Already exists in list!");
                        return;
                    }

                    // The list entry changes only when the rename on disk succeeds; the
                    // description is kept, and the row title is set directly on rowView without
                    // calling notifyDataSetChanged.
                    if(oldf.renameTo(newf) && rowView!=null){
                        TextView ttv = (TextView) rowView.findViewById(R.id.list_item_string);
                        ttv.setText(newf.getName());

                        // Set description
                        String desc = list.get(index).second;
                        list.set(index, new Pair<String, String>( newf.getPath(), desc));
                    }
                }
                catch (Exception e) {
                }
            }
        });

        alert.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

        alert.show();
    }

    /**
     * A BadTokenException from showing the toast is swallowed, so displaying the message never
     * throws that error to the caller.
     */
    private void ShowToast(String mess){
        try{
            Toast t = Toast.makeText(context, mess, Toast.LENGTH_LONG);
            t.show();
        }catch (WindowManager.BadTokenException e){
        }
    }

    /**
     * For a visible position, returns the on-screen child: first visible 5 with 4 children covers
     * 5 to 8, and pos 7 maps to child 2. Any other position gets a fresh unattached row built by
     * the adapter, so changes to it do not appear on screen. Any exception gives null.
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
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Negative positions are ignored and leave isLoading untouched; the flag is set before the row
     * lookup, so clicks are blocked even when no row view is found.
     */
    public void ShowProgress(int position){
        if(position<0)
            return;
        isLoading = true;
        View view = getViewByPosition(position, listView);
        if(view!=null) {
            ProgressBar pbLoading = (ProgressBar) view.findViewById(R.id.pbProcessing);
            ImageButton delTrackbtn = (ImageButton) view.findViewById(R.id.removeTrackBtn);
            ImageButton shareTrack = (ImageButton) view.findViewById(R.id.shareTrack);
            ImageButton moreOptions = (ImageButton) view.findViewById(R.id.moreBtn);
            TextView progressTxt = (TextView)view.findViewById(R.id.list_item_progress);
            TextView t1tv = (TextView)view.findViewById(R.id.list_item_string);
            TextView t2tv = (TextView)view.findViewById(R.id.list_item_string1);
            TextView t3tv = (TextView)view.findViewById(R.id.list_item_string2);

            // Shows the spinner and loading text, and disables and dims the three buttons and the
            // three text lines.
            pbLoading.setVisibility(View.VISIBLE);
            delTrackbtn.setEnabled(false);
            delTrackbtn.setAlpha(DISABLEDOPACITY);
            shareTrack.setEnabled(false);
            shareTrack.setAlpha(DISABLEDOPACITY);
            moreOptions.setEnabled(false);
            moreOptions.setAlpha(DISABLEDOPACITY);
            t1tv.setEnabled(false);
            t2tv.setEnabled(false);
            t3tv.setEnabled(false);
            progressTxt.setVisibility(View.VISIBLE);
            progressTxt.setText(context.getString(R.string.loadingTrack));
        }
    }
    public void HideProgress(int position){
        if(position< 0)
            return;
        // Clears the gate even if the row is not found, which re-enables row clicks across the
        // whole list.
        isLoading = false;
        View view = getViewByPosition(position, listView);
        if(view!=null) {
            ProgressBar pbLoading = (ProgressBar) view.findViewById(R.id.pbProcessing);
            ImageButton delTrackbtn = (ImageButton) view.findViewById(R.id.removeTrackBtn);
            ImageButton shareTrack = (ImageButton) view.findViewById(R.id.shareTrack);
            ImageButton moreOptions = (ImageButton) view.findViewById(R.id.moreBtn);
            TextView progressTxt = (TextView)view.findViewById(R.id.list_item_progress);
            TextView t1tv = (TextView)view.findViewById(R.id.list_item_string);
            TextView t2tv = (TextView)view.findViewById(R.id.list_item_string1);
            TextView t3tv = (TextView)view.findViewById(R.id.list_item_string2);

            // Spinner and progress text become INVISIBLE rather than GONE, so they keep their
            // space in the row layout.
            pbLoading.setVisibility(View.INVISIBLE);
            pbLoading.setProgress(0);
            delTrackbtn.setEnabled(true);
            delTrackbtn.setAlpha(1f);
            shareTrack.setEnabled(true);
            shareTrack.setAlpha(1f);
            moreOptions.setEnabled(true);
            moreOptions.setAlpha(1f);
            t1tv.setEnabled(true);
            t2tv.setEnabled(true);
            t3tv.setEnabled(true);
            progressTxt.setVisibility(View.INVISIBLE);
            progressTxt.setText("");
        }
    }
    /**
     * Also sets isLoading, so clicks stay blocked until HideProgress; the text is the loading
     * string followed directly by the number, e.g. 42%.
     */
    public void SetProgressStatus(int position, int percentage){
        if(position< 0)
            return;
        isLoading = true;
        View view = getViewByPosition(position, listView);
        if(view!=null) {
            ProgressBar pbLoading = (ProgressBar) view.findViewById(R.id.pbProcessing);
            TextView progressTxt = (TextView)view.findViewById(R.id.list_item_progress);
            progressTxt.setText(context.getString(R.string.loadingTrack)+percentage+"%");
            pbLoading.setProgress(percentage);
        }
    }

    /**
     * Empties the shared set without refreshing the list; rows show the change on their next bind.
     */
    public void ClearShared(){
        MyProperties.getInstance().sharedTracks.clear();
    }

    /**
     * Adds or removes a file name in the shared set without creating duplicates, then refreshes so
     * getView reevaluates the delete, more-options and shared-icon visibility.
     */
    public void setShared(String trackname, boolean state){
        if(state) {
            if (!MyProperties.getInstance().sharedTracks.contains(trackname))
                MyProperties.getInstance().sharedTracks.add(trackname);
        }
        else
        {
            if (MyProperties.getInstance().sharedTracks.contains(trackname))
                MyProperties.getInstance().sharedTracks.remove(trackname);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends .gpx when missing and returns the first path ending with that name, or an empty
     * string. The match is a case-sensitive suffix test, so ride matches /a/ride.gpx but also
     * /a/myride.gpx, whichever comes first.
     */
    public String GetTrackPathInListByName(String filenameTograb){
        if(!filenameTograb.endsWith(".gpx")){
            filenameTograb+=".gpx";
        }
        for (int i = 0; i < list.size(); i++) {
            if(list.get(i).first.endsWith(filenameTograb) ){
                return list.get(i).first;
            }
        }
        return "";
    }

    /**
     * Exact, case-insensitive comparison with the full stored paths.
     */
    public boolean IsFilePathExistsInTrackList(String _filename){
        boolean isAlreadyExixts = false;
        for (int i = 0; i < list.size(); i++) {
            if(list.get(i).first.equalsIgnoreCase(_filename) ){
                isAlreadyExixts = true;
                break;
            }
        }
        return isAlreadyExixts;
    }

    /**
     * Removes only the first entry whose path ends with trackName, using the same suffix rule as
     * GetTrackPathInListByName, and refreshes only when an entry was removed.
     */
    public void RemoveTrackFromTrackList(String trackName){
        int idx = -1;
        // Remove from track list
        for (int i = 0; i < list.size(); i++) {
            if(list.get(i).first.endsWith(trackName) ){
                idx = i;
                break;
            }
        }
        if(idx>=0) {
            list.remove(idx);
            notifyDataSetChanged();
        }
    }

    /**
     * Case-insensitive full-path lookup that returns the list index, or -1 if the path is absent.
     */
    public Integer GetTrackIndexByFilePath(String filename){
        int res = -1;
        for (int i = 0; i < list.size(); i++) {
            if(list.get(i).first.equalsIgnoreCase(filename) ){
                res = i;
                break;
            }
        }
        return res;
    }
}
