// Stand-in for Firebase Remote Config (not served): the argument of ConfigUpdateListener.onUpdate.
package com.google.firebase.remoteconfig;

public abstract class ConfigUpdate {
}
