package com.jalravia.enduro;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Rows of followed group names, each with a delete button. A button stays disabled while its
 * group's request runs; the state is kept by name, so it may be set before the row exists.
 */
public class GroupsListAdapter extends BaseAdapter {
    public ArrayList<String> list;
    private final ETNMainActivity activity;
    private final ListView listView;
    private final Set<String> disabled = new HashSet<>();

    public GroupsListAdapter(ArrayList<String> list, ETNMainActivity activity, ListView listView) {
        this.list = list;
        this.activity = activity;
        this.listView = listView;
    }

    /**
     * An index past the end (the row was just removed) is ignored.
     */
    public void setButtonEnableState(int i, boolean enabled) {
        if (i >= 0 && i < list.size()) {
            setButtonEnableState(list.get(i), enabled);
        }
    }

    public void setButtonEnableState(String name, boolean enabled) {
        if (enabled) {
            disabled.remove(name);
        } else {
            disabled.add(name);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.etn_group_row, parent, false);
            // The row's position is looked up at click time, as rows are reused.
            view.findViewById(R.id.delete_button).setOnClickListener(
                    v -> activity.DeleteGroupNameByIndex(listView.getPositionForView(v)));
        }
        ((TextView) view.findViewById(R.id.group_name)).setText(list.get(i));
        view.findViewById(R.id.delete_button).setEnabled(!disabled.contains(list.get(i)));
        return view;
    }
}
