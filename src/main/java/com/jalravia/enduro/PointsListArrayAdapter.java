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

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Each row shows one Marker from list. otherPoints holds marker ids, but the shared label in
 * getView checks sharedPoints against the marker's tag string.
 */
public class PointsListArrayAdapter extends BaseAdapter implements ListAdapter {
    public ArrayList<Marker> list = new ArrayList<Marker>();
    public Map<Marker, Drawable> pointsIcons = new HashMap<Marker, Drawable>();
    public ArrayList<String> otherPoints = new ArrayList<String>();    // all points from other people
    public ArrayList<String> sharedPoints = new ArrayList<String>();   // all points I shared

    public Context context;
    private ListView listView;
    private Marker selected;

    public PointsListArrayAdapter(ArrayList<Marker> list, Context context, ListView listView) {
        this.list = list;
        this.context = context;
        this.listView = listView;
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
    }


    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Rows are recycled, so the icon, the highlight and every label visibility below are set
        // on both branches to clear state left by the previous row.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.point_list_item, null);
        }

        Marker m = list.get(position);
        String title = m.getTitle();
        String snippet = m.getSnippet();
        LatLng pos = m.getPosition();
        String laln = pos.toString();
        TextView tv = view.findViewById(R.id.list_item_title);
        tv.setText(title);
        tv = view.findViewById(R.id.list_item_snippet);
        tv.setText(snippet);
        if (snippet == null || snippet.isEmpty()) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
        }
        tv = view.findViewById(R.id.list_item_laln);
        tv.setText(laln);

        AppCompatImageView icon = view.findViewById(R.id.tagIcon);
        if (pointsIcons.containsKey(m)) {
            icon.setImageDrawable(pointsIcons.get(m));
        } else {
            icon.setImageResource(R.mipmap.ic_tag);
        }
        view.setBackgroundColor(context.getResources().getColor(selected != null && m.getId().equals(selected.getId()) ? R.color.colorThumbLight : R.color.colorWhite));

        //Handle buttons and add onClickListeners
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be a MapsActivity or this cast throws on click. The listener is
                // rebound on every call, so a recycled row reports its current position.
                MapsActivity ma = (MapsActivity)context;
                ma.ShowPointByIndex(position);
            }
        });

        // from other group
        TextView textFromGroup = view.findViewById(R.id.list_item_from_group);
        if (m != null && otherPoints.contains(m.getId())) {
            textFromGroup.setVisibility(View.VISIBLE);
        } else {
            textFromGroup.setVisibility(View.GONE);
        }

        // shared
        TextView textShared = view.findViewById(R.id.list_item_shared);
        // A point from another user never shows the shared label, so the two labels are never
        // visible together.
        if (m != null && m.getTag() != null && sharedPoints.contains(m.getTag().toString()) && !otherPoints.contains(m.getId())) {
            textShared.setVisibility(View.VISIBLE);
        } else {
            textShared.setVisibility(View.GONE);
        }

        ImageButton btnshared = view.findViewById(R.id.sharePoint);
        btnshared.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapsActivity ma = (MapsActivity)context;
                ma.SharePointByInd(position);
            }
        });

        return view;
    }

    /*TODO Important! ListView only returns views that are visible on its screen.  When user scrolls to view others, the view is destroyed.
    But the map is not!  So how to set custom Drawable icons if there is no current view?  Need to use view and notifyDataSetChanged,
    or find a way to store the view (maybe create a new one corresponding to data!?)*/
    private View getViewByPosition(int position, ListView listView) {
        try {
            // Only on-screen positions return the displayed child. Any other position gets a
            // freshly built, detached row, and changes to it never appear.
            final int firstListItemPosition = listView.getFirstVisiblePosition();
            final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
            if (position < firstListItemPosition || position > lastListItemPosition) {
                // A position of -1 (indexOf on an absent marker) fails in getView. The catch turns
                // that into null.
                return listView.getAdapter().getView(position, null, listView);
            } else {
                final int childIndex = position - firstListItemPosition;
                return listView.getChildAt(childIndex);
            }
        }catch (Exception e){return null;}
    }

    public void addPoint(Marker m, boolean isCurrentUser) {
        list.add(m);
        notifyDataSetChanged();
        // is not current user - add to the list of another user
        if (!isCurrentUser &&
            !otherPoints.contains(m.getId())){
            otherPoints.add(m.getId());
        }
    }

    public void removePoint(String key){
        Marker m = null;
        for (Iterator<Marker> iter = list.iterator(); iter.hasNext(); ) {
            Marker rec = iter.next();
            // The key may match either the marker id or its tag string, and only the first match
            // is removed.
            if (rec.getId().equals(key) || (rec.getTag() != null && rec.getTag().toString().equals(key))) {
                m = rec;
                break;
            }
        }
        if (m != null) {
            removePoint(m);
        }
    }

    public void clearAll(){
        list.clear();
        pointsIcons.clear();
        otherPoints.clear();
        sharedPoints.clear();
        notifyDataSetChanged();
    }

    public void removePoint(Marker m){
        // An absent marker changes nothing and sends no notification.
        if (list.contains(m)) {
            list.remove(m);
            if (pointsIcons.containsKey(m)){
                pointsIcons.remove(m);
            }
            if (otherPoints.contains(m.getId())) {
                otherPoints.remove(m.getId());
            }
            if (m.getTag() != null && sharedPoints.contains(m.getTag().toString())) {
                sharedPoints.remove(m.getTag().toString());
            }
            notifyDataSetChanged();
        }
    }

    public void setPointIcon(Marker m, int resId){
        int pos = list.indexOf(m);
        View view = getViewByPosition(pos, listView);
        // The icon is remembered in pointsIcons only when a row view was obtained, so an unknown
        // marker gets no icon.
        if (view != null) {
            Drawable icon = context.getResources().getDrawable(resId);
            pointsIcons.put(m, icon);
            AppCompatImageView imgIcon = view.findViewById(R.id.tagIcon);
            imgIcon.setImageDrawable(icon);
        }
    }

    public void setSelected(Marker m) {
        selected = m;
        try {
            Marker rec_m = null;
            // Colors are applied to row views directly, and a null m resets every row to white.
            // Rows off screen get detached views; getView colours them from selected when bound.
            for (Iterator<Marker> iter = list.iterator(); iter.hasNext(); ) {
                rec_m = iter.next();
                int p = list.indexOf(rec_m);
                View view = getViewByPosition(p, listView);
                if (view != null) {
                    if (m != null && rec_m.getId().equals(m.getId())) {
                        view.setBackgroundColor(context.getResources().getColor(R.color.colorThumbLight));
                    } else {
                        view.setBackgroundColor(context.getResources().getColor(R.color.colorWhite));
                    }
                }
            }
        } catch (Exception ex)
        {
        }
    }

    public void clearShared() {
        sharedPoints.clear();
        notifyDataSetChanged();
    }

    /*Add or remove shared point in adapter
        id = point key
        add = if adding or removing
    */
    public void setShared(String id, boolean add) {
        // Adding never duplicates an id, removing an absent id is a no-op, and both notify the
        // list.
        if (add) {
            if (!sharedPoints.contains(id)) {
                sharedPoints.add(id);
            }
        } else {
            if (sharedPoints.contains(id)) {
                sharedPoints.remove(id);
            }
        }
        notifyDataSetChanged();
    }
}
