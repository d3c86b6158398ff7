/*
 * Shows the current folder's entries in a dialog. A tapped folder reloads the list and reopens the
 * dialog; a tapped file goes to every registered listener, in the order they were added.
 * loadFileList sets currentPath and fileList together, and the click handler reads both, so the
 * list shown always describes currentPath. Listeners must be added before a file is picked; with
 * none, picking a file does nothing.
 */
package com.jalravia.enduro;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File chooser: lists the readable folders and the files with one extension, newest first
 * (Utils.LoadFileList). Picking a folder opens it, picking a file tells the listeners.
 */
public class FileDialog {
    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    private static final String PARENT_DIR = "..";
    private final Activity activity;
    private final String fileEndsWith;
    private final List<FileSelectedListener> fileListenerList = new ArrayList<>();
    private File currentPath;
    private String[] fileList;

    public FileDialog(Activity activity, File initialPath, String fileEndsWith) {
        this.activity = activity;
        // Lowercased once here, so the single filter passed to Utils.LoadFileList is lowercase for
        // the dialog's whole life.
        this.fileEndsWith = fileEndsWith.toLowerCase();
        loadFileList(initialPath);
    }

    public void addFileListener(FileSelectedListener listener) {
        fileListenerList.add(listener);
    }

    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(currentPath.getPath());
        builder.setItems(fileList, (dialog, which) -> {
            String fileChosen = fileList[which];
            // ".." maps to getParentFile(). It is listed only when that parent is non-null, so
            // chosenFile is not null here.
            File chosenFile = fileChosen.equals(PARENT_DIR) ? currentPath.getParentFile() : new File(currentPath, fileChosen);
            if (chosenFile.isDirectory()) {
                loadFileList(chosenFile);
                // The old dialog is cancelled and a fresh one is built for the new folder, instead
                // of changing this dialog's items.
                dialog.cancel();
                showDialog();
            } else {
                for (FileSelectedListener listener : fileListenerList) {
                    listener.fileSelected(chosenFile);
                }
            }
        });
        builder.create().show();
    }

    private void loadFileList(File path) {
        currentPath = path;
        List<String> names = new ArrayList<>();
        // At the filesystem root getParentFile() is null, so no ".." row is offered there.
        if (path.getParentFile() != null)
            names.add(PARENT_DIR);
        String[] files = Utils.LoadFileList(path, new String[]{fileEndsWith});
        // A null result from Utils.LoadFileList leaves only the ".." row, or an empty list at the
        // root.
        if (files != null)
            names.addAll(Arrays.asList(files));
        fileList = names.toArray(new String[0]);
    }
}
