// Stand-in for Firebase Storage (not served): the bucket is the folder firebase-storage under the app's files dir.
package com.google.firebase.storage;

import android.content.Context;

public class FirebaseStorage {
    private final Context context;

    private FirebaseStorage(Context context) {
        this.context = context;
    }

    /**
     * getInstance() is given no Context, so the stand-in takes the running application's.
     */
    public static FirebaseStorage getInstance() {
        try {
            Object application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return new FirebaseStorage((Context) application);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public StorageReference getReference() {
        return new StorageReference(context.getFilesDir(), "");
    }
}
