// Stand-in for Firebase Realtime Database (not served): the local tree has no access rules, so no listener is ever cancelled with one.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
