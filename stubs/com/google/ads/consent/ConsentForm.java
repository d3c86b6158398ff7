// Stand-in for the Google Consent SDK ConsentForm (not served): the web form is not available, so loading reports an error.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {

    private final ConsentFormListener listener;

    private ConsentForm(ConsentFormListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onConsentFormError("Consent form is not available");
        });
    }

    public void show() {
        // Never loaded, so never shown.
        if (listener != null) listener.onConsentFormError("Consent form is not ready to be displayed.");
    }

    public static class Builder {

        private ConsentFormListener listener;

        /**
         * The context, privacy policy URL and both ad-option calls below change nothing here; in
         * the Consent SDK they decide what the form offers.
         */
        public Builder(Context context, URL privacyPolicyUrl) {
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(listener);
        }
    }
}
