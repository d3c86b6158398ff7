// Stand-in for Firebase Realtime Database (not served): called with the whole node at first and after each change.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
