package com.jalravia.enduro;

/**
 * One row of ListItemPickerActivity; selected marks the current value.
 */
public class PickerItem {
    public String text;
    public boolean selected;

    public PickerItem(String text, boolean selected) {
        this.text = text;
        this.selected = selected;
    }
}
