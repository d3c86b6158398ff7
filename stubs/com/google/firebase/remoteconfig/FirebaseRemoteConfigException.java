// Stand-in for Firebase Remote Config (not served): the argument of ConfigUpdateListener.onError.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigException extends Exception {
    private FirebaseRemoteConfigException() {
    }
}
