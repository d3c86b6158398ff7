/*
 * Drives SubscriptionActivity under Robolectric and checks four things: the price line, the
 * rewarded-ad button's visibility, the result code each way out leaves behind, and copying the
 * device id to the clipboard. Each test sets fields on the AppState singleton before open() builds
 * the activity, and tearDown puts those fields back afterwards. open() runs the full setup
 * lifecycle and then drains the main looper, so the assertions see the finished screen.
 */
package com.jalravia.enduro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.tappx.sdk.android.TappxRewardedVideo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {

    @After
    public void tearDown() {
        // The singleton outlives each test, so without this reset a price or rewarded video set in
        // one test would reach the next one.
        AppState.getInstance().subscriptionPrice = "";
        AppState.getInstance().mRewardedTappx = null;
        AppState.getInstance().showRewardedAd = true;
    }

    private SubscriptionActivity open() {
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        // Runs work posted to the main looper during setup, so the price text and the button
        // visibility are final before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String price(Activity activity) {
        return ((TextView) activity.findViewById(R.id.descr22)).getText().toString();
    }

    // Taps the visible view showing this text, as a user would.
    private void tap(Activity activity, int textId) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole window for views whose text matches the resolved string, so a button
        // is found by its label and not by its id; get(0) throws IndexOutOfBoundsException when
        // nothing matches.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void unpaidOfferShowsNoStorePriceAndReturnsEachButtonsResult() {
        // Each row pairs a button label with the result code the activity must finish with:
        // subscribe gives RESULT_OK and nothanks gives RESULT_CANCELED.
        int[][] buttons = {{R.string.subscribe, Activity.RESULT_OK}, {R.string.nothanks, Activity.RESULT_CANCELED}};
        for (int[] button : buttons) {
            // A fresh activity is opened for each button, because the tap finishes the previous
            // one.
            SubscriptionActivity activity = open();
            // The store knows no product, so the default price stays and nothing is cached.
            assertEquals(activity.getString(R.string.subscr_price, "5.0$"), price(activity));
            assertEquals("", AppState.getInstance().subscriptionPrice);
            // No rewarded video is set in AppState here, so the rewarded button is expected to be
            // GONE.
            assertEquals(View.GONE, activity.findViewById(R.id.buttonRewardedAdd).getVisibility());

            tap(activity, button[0]);
            assertTrue(activity.isFinishing());
            assertEquals(button[1], shadowOf(activity).getResultCode());
        }
        // Leaving with back reports a cancel too.
        SubscriptionActivity activity = open();
        // Goes through the OnBackPressedDispatcher, the same route a system back press takes.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void cachedPriceAndRewardedButtonShowWhenAvailable() {
        AppState.getInstance().subscriptionPrice = "3,99 €";
        // With a rewarded video object present the rewarded button is shown, so tap() below can
        // find it.
        AppState.getInstance().mRewardedTappx = new TappxRewardedVideo(RuntimeEnvironment.getApplication(), "key");
        SubscriptionActivity activity = open();
        assertEquals(activity.getString(R.string.subscr_price, "3,99 €"), price(activity));
        tap(activity, R.string.rewarded_ad_btn);
        assertTrue(activity.isFinishing());
        // The rewarded button finishes with code 1 (RESULT_FIRST_USER), which differs from
        // RESULT_OK (-1) and RESULT_CANCELED (0).
        assertEquals(1, shadowOf(activity).getResultCode());

        // Turning showRewardedAd off hides the button, even though the rewarded video object is
        // still set.
        AppState.getInstance().showRewardedAd = false;
        assertEquals(View.GONE, open().findViewById(R.id.buttonRewardedAdd).getVisibility());
    }

    @Test
    public void copyPsidPutsTheDeviceIdOnTheClipboard() {
        // Writes ANDROID_ID into Robolectric's secure settings, so the copied text can be compared
        // with a known id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e7b21d4a8");
        SubscriptionActivity activity = open();
        activity.findViewById(R.id.copyPSIDTV).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("5f3a9c0e7b21d4a8", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The toast wraps the same id that went to the clipboard.
        assertEquals("PSID (5f3a9c0e7b21d4a8) Copied", ShadowToast.getTextOfLatestToast());
    }
}
