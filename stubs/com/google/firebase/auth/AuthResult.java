// Stand-in for Firebase Authentication (not served): the result of a sign-in, which the app does not read.
package com.google.firebase.auth;

public interface AuthResult {
}
