// Stand-in for Firebase Storage (not served): putFile answers a Task of this snapshot; the copy is done when the Task is.
package com.google.firebase.storage;

public final class UploadTask {
    private UploadTask() {
    }

    public static final class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
