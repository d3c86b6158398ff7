// Stand-in for Firebase Storage (not served): getFile answers a Task of this snapshot; the copy is done when the Task is.
package com.google.firebase.storage;

public final class FileDownloadTask {
    private FileDownloadTask() {
    }

    public static final class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
