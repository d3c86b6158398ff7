/*
 * Inflates picker_item as a TextView for each row and binds a PickerItem to it: its text, and bold
 * when selected. A tap reports the holder's position at click time, and the caller maps that back
 * to an item by indexing the same list. The list is held by reference, so any change the caller
 * makes must be followed by a notify call on this adapter.
 */
package com.jalravia.enduro;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Rows of ListItemPickerActivity: the selected item in bold; a tap reports its position.
 */
public class PickerAdapter extends RecyclerView.Adapter<PickerAdapter.ViewHolder> {
    private final Context context;
    private final List<PickerItem> items;
    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClicked(Integer position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        ViewHolder(TextView textView) {
            super(textView);
            this.textView = textView;
        }
    }

    public PickerAdapter(Context context, List<PickerItem> items, OnItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The cast requires the root of picker_item to be a TextView; any other root throws
        // ClassCastException.
        return new ViewHolder((TextView) LayoutInflater.from(context).inflate(R.layout.picker_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PickerItem item = items.get(position);
        holder.textView.setText(item.text);
        // The style is set in both cases, so a recycled row that was bold goes back to normal.
        holder.textView.setTypeface(null, item.selected ? Typeface.BOLD : Typeface.NORMAL);
        // The position is read when the click happens, so a row that has moved reports where it is
        // now. It can be RecyclerView.NO_POSITION (-1) while an update is pending.
        holder.textView.setOnClickListener(v -> listener.onItemClicked(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
