// Stand-in for Firebase App Indexing (not served): a user action, which nothing here records.
package com.google.firebase.appindexing;

public class Action {
}
