// Stand-in for Firebase Authentication (not served): the one local user of this process.
package com.google.firebase.auth;

public class FirebaseUser {
    static final FirebaseUser LOCAL = new FirebaseUser();

    private FirebaseUser() {
    }
}
