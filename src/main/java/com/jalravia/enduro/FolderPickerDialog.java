/*
 * Each showDialog call lists currentPath afresh, so moving between folders is a chain of new
 * dialogs. Tapping a row moves currentPath and shows the next dialog. The optional select button
 * hands currentPath to each listener. setSelectDirectoryOption must be called before showDialog,
 * because without it the built dialog has no way to choose a folder.
 */
package com.jalravia.enduro;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Folder chooser: lists the sub-folders of the current folder (and ".." for its parent); tapping
 * one opens it, and the select button hands the current folder to the listeners.
 */
public class FolderPickerDialog {
    public interface DirectoryListener {
        void directorySelected(File directory);
    }

    private static final String PARENT_DIR = "..";
    private final Activity activity;
    private final List<DirectoryListener> listeners = new ArrayList<>();
    private File currentPath;
    /**
     * False by default, so the select button is absent unless it is enabled before showDialog.
     */
    private boolean selectDirectoryOption;

    public FolderPickerDialog(Activity activity, File path) {
        this.activity = activity;
        currentPath = path;
    }

    public void setSelectDirectoryOption(boolean selectDirectoryOption) {
        this.selectDirectoryOption = selectDirectoryOption;
    }

    public void addDirectoryListener(DirectoryListener listener) {
        listeners.add(listener);
    }

    public void showDialog() {
        List<String> names = new ArrayList<>();
        // listFiles returns null for a folder that cannot be listed. Then the dialog shows only
        // ".." (or nothing at the root).
        File[] files = currentPath.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && !file.isHidden()) names.add(file.getName());
            }
        }
        // The sort runs before ".." is inserted so that it stays on top; for example "b", "A"
        // becomes "..", "A", "b".
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        if (currentPath.getParentFile() != null) names.add(0, PARENT_DIR);
        final String[] items = names.toArray(new String[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(currentPath.getPath());
        builder.setItems(items, (dialog, which) -> {
            // The new folder is not checked first. If it cannot be listed, the next dialog shows
            // just "..".
            currentPath = PARENT_DIR.equals(items[which]) ? currentPath.getParentFile() : new File(currentPath, items[which]);
            showDialog();
        });
        if (selectDirectoryOption) {
            builder.setPositiveButton(R.string.select_directory, (dialog, which) -> {
                // Listeners get the folder whose listing is shown, not a tapped row.
                for (DirectoryListener listener : listeners) listener.directorySelected(currentPath);
            });
        }
        builder.show();
    }
}
