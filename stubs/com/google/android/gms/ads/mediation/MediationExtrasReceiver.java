// Stand-in for AdMob MediationExtrasReceiver (not served): marks adapters that take network extras.
package com.google.android.gms.ads.mediation;

public interface MediationExtrasReceiver {
}
