// Stand-in for the Google Consent SDK ConsentStatus (not served).
package com.google.ads.consent;

public enum ConsentStatus {
    NON_PERSONALIZED,
    UNKNOWN
}
