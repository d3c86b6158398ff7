/*
 * Backs a ListView of map markers: list holds the markers, and side collections keep per-marker
 * state: custom icons, ids of points added as not shared, tag strings of shared points, and the
 * selected marker. getView rebuilds every row from that state, while setPointIcon, setSelected and
 * unselectAll also patch the row views they can find directly. Mutators then call
 * notifyDataSetChanged so rows are bound again. Row and share clicks call back into MapsActivity
 * with the row position, so the context must be that activity.
 */
package com.jalravia.enduro;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PointListAdapter extends BaseAdapter implements ListAdapter {
    /**
     * The caller's list is stored by reference, so adds and removes here change it as well.
     */
    public ArrayList<Marker> list;
    public Context context;
    /**
     * Icons chosen through setPointIcon; rows without an entry show the default tag icon.
     */
    public Map<Marker, Drawable> pointsIcons = new HashMap<>();
    /**
     * Marker ids added with shared false; such rows show the group label and never the shared
     * label.
     */
    public ArrayList<String> otherPoints = new ArrayList<>();
    /**
     * Tag strings marked through setShared; getView compares them with getTag().toString().
     */
    public ArrayList<String> sharedPoints = new ArrayList<>();
    private final ListView listView;
    /**
     * Kept so getView can reapply the highlight on rows bound later.
     */
    private Marker selected;

    public PointListAdapter(ArrayList<Marker> list, Context context, ListView listView) {
        this.list = list;
        this.context = context;
        this.listView = listView;

    }

    /**
     * Returns the linlay view of a row. Visible rows come from the ListView's children; other
     * positions get a freshly built row that is not on screen, so changes to it are not shown. Any
     * exception, such as position -1, gives null.
     */
    private View getViewByPosition(final int pos, final ListView listView) {
        try {
            final int firstListItemPosition = listView.getFirstVisiblePosition();
            // Example: first visible position 5 with 4 children gives visible positions 5 to 8, so
            // position 7 maps to child 2.
            final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
            if (pos < firstListItemPosition || pos > lastListItemPosition) {
                return listView.getAdapter().getView(pos, null, listView).findViewById(R.id.linlay);
            } else {
                final int childIndex = pos - firstListItemPosition;
                return listView.getChildAt(childIndex).findViewById(R.id.linlay);

            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The list accepts duplicate markers, while otherPoints keeps each id only once.
     */
    public void addPoint(Marker currentMarker, boolean shared) {
        list.add(currentMarker);
        notifyDataSetChanged();
        if (!shared) {
            if (!otherPoints.contains(currentMarker.getId())) otherPoints.add(currentMarker.getId());
        }
    }

    public void clearAll() {
        list.clear();
        pointsIcons.clear();
        otherPoints.clear();
        sharedPoints.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the first marker whose tag equals the given tag. A listed marker with a null tag
     * throws; that is swallowed and ends the search with null.
     */
    public Marker findMarkerByOSMMarker(TrackMarker osmMarker) {
        if (osmMarker == null) return null;
        try {
            for (Marker marker : list) {
                if (marker.getTag().equals(osmMarker.getTag())) return marker;
            }
        } catch (Exception ignored) {
        }

        return null;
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
        // Every row reports id 0, so the adapter provides no stable ids.
        return 0;
    }

    /**
     * Rows are recycled, so icon, highlight, visibility and both listeners are set again on every
     * call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.point_list_item, null);
        }
        Marker currentMarker = list.get(position);
        String currentPointName = currentMarker.getTitle();
        String currentPointDescription = currentMarker.getSnippet();
        String currentPointLatLng = currentMarker.getPosition().toString();

        //Handle TextView and display string from your list
        TextView listItemText = view.findViewById(R.id.list_item_title);
        listItemText.setText(currentPointName);

        TextView listItemDescText = view.findViewById(R.id.list_item_snippet);
        listItemDescText.setText(currentPointDescription);
        // The snippet row is hidden when the description is null or empty, so it leaves no gap.
        if (currentPointDescription == null || currentPointDescription.isEmpty()) {
            listItemDescText.setVisibility(View.GONE);
        } else {
            listItemDescText.setVisibility(View.VISIBLE);
        }
        TextView listItemLatLon = view.findViewById(R.id.list_item_laln);
        listItemLatLon.setText(currentPointLatLng);
        AppCompatImageView icon = view.findViewById(R.id.tagIcon);
        if (pointsIcons.containsKey(currentMarker))
            icon.setImageDrawable(pointsIcons.get(currentMarker));
        else
            icon.setImageResource(R.mipmap.ic_tag);
        // A row is highlighted only when its tag is non-null and equals the selected marker's tag;
        // with no selection every row gets the plain background.
        view.setBackground(ContextCompat.getDrawable(context, selected != null && currentMarker.getTag() != null
                && currentMarker.getTag().equals(selected.getTag()) ? R.drawable.rounded_shape_sel : R.drawable.rounded_shape));
        // The position is captured at bind time; MapsActivity receives that index into list.
        view.setOnClickListener(v -> ((MapsActivity) context).ShowPointByIndex(position));
        TextView listItemFromGroup = view.findViewById(R.id.list_item_from_group);
        if (otherPoints.contains(currentMarker.getId())) {
            listItemFromGroup.setVisibility(View.VISIBLE);

        } else {
            listItemFromGroup.setVisibility(View.GONE);
        }
        TextView listItemShared = view.findViewById(R.id.list_item_shared);
        // The shared label needs a non-null tag listed in sharedPoints and an id not in
        // otherPoints, so a group point never shows both labels.
        if (currentMarker.getTag() != null && sharedPoints.contains(currentMarker.getTag().toString()) && !otherPoints.contains(currentMarker.getId())) {
            listItemShared.setVisibility(View.VISIBLE);
        } else {
            listItemShared.setVisibility(View.GONE);
        }
        ImageButton shareButton = view.findViewById(R.id.sharePoint);
        shareButton.setOnClickListener(v -> ((MapsActivity) context).SharePointByInd(position));

        return view;
    }

    /**
     * Matches either the marker id or the tag's string form and removes the first match through
     * removePoint(Marker); no match does nothing.
     */
    public void removePoint(String onlinePointId) {
        Marker match = null;
        for (Marker marker : list) {
            if (marker.getId().equals(onlinePointId) || (marker.getTag() != null && marker.getTag().toString().equals(onlinePointId))) {
                match = marker;
                break;
            }
        }
        if (match != null) removePoint(match);
    }

    /**
     * The icon is stored only when a row view is found. A marker missing from the list gives index
     * -1, so the lookup fails with null and nothing is stored; for an off-screen row the drawable
     * lands on a detached row, and getView applies it once the row is bound.
     */
    public void setPointIcon(Marker marker, int drawableId) {
        View myView = getViewByPosition(list.indexOf(marker), listView);
        if (myView != null) {
            Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), drawableId, null);
            pointsIcons.put(marker, drawable);
            AppCompatImageView ico = myView.findViewById(R.id.tagIcon);
            ico.setImageDrawable(drawable);
        }
    }

    /**
     * Highlights rows whose tag equals the marker's tag, and null clears every highlight. A row
     * with a null tag throws; that is swallowed and ends the loop early. The marker is kept, so
     * getView highlights its rows again when they are bound.
     */
    public void setSelected(Marker marker) {
        try {
            if (marker == null) {
                unselectAll();
                return;
            }
            // Stored before the loop, so even if the loop throws, the later rebind still
            // highlights by this marker.
            selected = marker;
            for (Marker listed : list) {
                View myView = getViewByPosition(list.indexOf(listed), listView);
                if (myView != null) {
                    if (listed.getTag().equals(marker.getTag())) {
                        myView.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_shape_sel));
                    } else {
                        myView.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_shape));
                    }
                }
            }
        } catch (Exception ignored) {

        }
        notifyDataSetChanged();
    }

    /**
     * Treats sharedPoints as a set: adding twice keeps one entry, and removing an absent id does
     * nothing.
     */
    public void setShared(String onlinePointId, boolean shared) {
        if (shared) {
            if (!sharedPoints.contains(onlinePointId)) sharedPoints.add(onlinePointId);

        } else {
            sharedPoints.remove(onlinePointId);
        }

        notifyDataSetChanged();
    }

    public void unselectAll() {
        // Cleared first so the rebind after the loop shows no highlight even if the loop throws.
        selected = null;
        try {
            for (Marker marker : list) {
                View myView = getViewByPosition(list.indexOf(marker), listView);
                if (myView != null) myView.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_shape));
            }
        } catch (Exception ignored) {

        }
        notifyDataSetChanged();
    }

    public void removePoint(Marker currentMarker) {
        // Unknown markers are ignored. A removed marker also loses its icon, its otherPoints id
        // and its shared tag, so a later marker with the same id or tag starts clean.
        if (list.contains(currentMarker)) {
            list.remove(currentMarker);
            pointsIcons.remove(currentMarker);
            otherPoints.remove(currentMarker.getId());
            if (currentMarker.getTag() != null) sharedPoints.remove(currentMarker.getTag().toString());
            notifyDataSetChanged();
        }
    }
}
