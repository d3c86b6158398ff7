/*
 * Hosts a full-screen ad inside an activity. onCreate reads an int id and a parcelable config from
 * the launching intent, and takes the markup either inline from the intent or from the static
 * cache r7.a. It then builds a rendering adapter and wraps its view in a layout with controls and
 * an optional notice, sizes it, animates it in and sets it as the content. All state lives in the
 * one object held in field a, which the later lifecycle callbacks reuse. onResume and onPause
 * start and stop a timer and forward to the adapter, onSaveInstanceState keeps one int, and
 * onDestroy releases the adapter and notifies the listener found through the intent id.
 */
package com.tappx.sdk.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.tappx.a.a7;
import com.tappx.a.a8;
import com.tappx.a.b;
import com.tappx.a.d7;
import com.tappx.a.e7;
import com.tappx.a.f4;
import com.tappx.a.g;
import com.tappx.a.h;
import com.tappx.a.j;
import com.tappx.a.mg;
import com.tappx.a.ok;
import com.tappx.a.p0;
import com.tappx.a.r7;
import com.tappx.a.u6;
import com.tappx.a.uk;
import com.tappx.a.v3;
import com.tappx.a.vk;
import com.tappx.a.w6;
import com.tappx.a.w9;
import com.tappx.a.y6;
import com.tappx.a.y7;
import com.tappx.a.zl;

public class BaseAdActivity extends Activity {

    /**
     * Created in onCreate and read by every later lifecycle callback. Its layout e is null only
     * when onCreate finished early, and then only onDestroy runs.
     */
    public j a;

    @Override
    final public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        j activityState = new j(this);
        this.a = activityState;

        // On recreation this restores the int that onSaveInstanceState wrote under the same key,
        // defaulting to 0.
        if (savedInstanceState != null) {
            activityState.i = savedInstanceState.getInt("aavc_CkCC3G3Dcxtc2r4dkIPQ", 0);
        }

        Intent intent = activityState.a.getIntent();
        // The int extra, -1 when absent, keys a lookup in a8.a; a missing entry leaves field b
        // null, which the null checks here and in onDestroy allow for.
        activityState.f = intent.getIntExtra("aavc_otZMuRlffpTHI9DsaLyI", -1);
        activityState.b = (w9) a8.a.get(activityState.f);

        if (activityState.b != null) {
            ((u6) activityState.b).a.a.b();
        }

        Bundle extras = intent.getBundleExtra("aavc_ErxnKj29FTEftqiKIRwb");
        if (extras != null) {
            activityState.c = extras.getParcelable("aavc_fagZVUC6pOQOxaw-VwpVy2");
            // Without the parcelable config the activity finishes at once and no views are built,
            // though the window flags at the end are still set.
            if (activityState.c == null) {
                activityState.a.finish();
            } else {
                // Flag f of the config chooses between two fixed window background colors.
                int backgroundColor = activityState.c.f
                        ? -1442840576
                        : -16777216;
                activityState.a.getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));

                // requestWindowFeature must run before setContentView, so it is called here, ahead
                // of building any views.
                activityState.a.requestWindowFeature(Window.FEATURE_NO_TITLE);
                activityState.a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Values 0 and 1 of field h are left alone; any other value is passed to f4.a
                // along with the activity.
                if (activityState.c.h != 0 && activityState.c.h != 1) {
                    f4.a(activityState.a, activityState.c.h);
                }

                // The ad markup comes either inline in the intent or as a key into the shared cache.
                Bundle intentExtras = activityState.a.getIntent().getExtras();
                String body;
                if (intentExtras.containsKey("ipc_aavc_bkN4RpcYmIsYuf4eZQOt")) {
                    body = intentExtras.getString("ipc_aavc_bkN4RpcYmIsYuf4eZQOt");
                } else {
                    body = (String) r7.a.get(intentExtras.getInt("aavc_5orHkZouKDEIkayJNWLC"));
                }
                View view;
                // Missing markup finishes the activity but still creates a blank placeholder view,
                // so the layout code below runs unchanged.
                if (body == null) {
                    activityState.a.finish();
                    view = new View(activityState.a);
                } else {
                    // Once markup is found, the entry for this activity's id is removed from zl.a.
                    zl.a.remove(Integer.valueOf(activityState.f));
                    y6 adapter;
                    // Markup that mentions mraid.js gets the d7 adapter and anything else gets a7;
                    // after this both are handled only through the y6 type.
                    if (body.contains("mraid.js")) {
                        adapter = new d7(activityState.a);
                    } else {
                        adapter = new a7(activityState.a);
                    }

                    // The adapter is called twice with mode 2, the same body and a fresh w6 each
                    // time. The first result is dropped; the second call, made after field d is
                    // set and j's listener is attached, returns the view that goes into the
                    // layout.
                    w6 adapterConfig = new w6();
                    adapterConfig.a = activityState.c.g;
                    adapter.a(2, body, adapterConfig);
                    activityState.d = adapter;
                    adapter.a(activityState.j);
                    w6 adapterConfig2 = new w6();
                    adapterConfig2.a = activityState.c.g;
                    view = activityState.d.a(2, body, adapterConfig2);
                }
                activityState.e = new b(activityState.a);
                activityState.e.setListener(new h(activityState));
                Display defaultDisplay = activityState.a.getWindowManager().getDefaultDisplay();
                // Requested sizes are scaled by display density and rounded, so 320 at density 2.0
                // gives 320*2.0+0.5 = 640.5, truncated to 640 px. Zero, a negative value or a
                // result larger than the display becomes -1, which is MATCH_PARENT.
                int width = activityState.c.d;
                if (width > 0) {
                    width = (int) ((width * activityState.a.getResources().getDisplayMetrics().density) + 0.5f);
                    if (width > defaultDisplay.getWidth()) {
                        width = -1;
                    }
                } else {
                    width = -1;
                }
                int height = activityState.c.e;
                if (height > 0) {
                    height = (int) ((height * activityState.a.getResources().getDisplayMetrics().density) + 0.5f);
                    if (height > defaultDisplay.getHeight()) {
                        height = -1;
                    }
                } else {
                    height = -1;
                }
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                // In addRule, -1 is RelativeLayout's TRUE, so the view is centered both
                // horizontally and vertically.
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                view.setLayoutParams(layoutParams);
                g adLayout = activityState.e.a;
                // Any view already held in g.b is replaced, so the container keeps a single ad
                // view at index 0, drawn below the children added later.
                if (adLayout.b != null) {
                    adLayout.a.removeView(adLayout.b);
                }
                adLayout.b = view;
                adLayout.a.addView(view, 0, layoutParams);
                // The overlay config from field i is stored on g and on its y7, whose two
                // collections are cleared first.
                e7 overlayConfig = activityState.c != null ? activityState.c.i : null;
                g controls = activityState.e.a;
                controls.m = overlayConfig;
                y7 controlState = controls.l;
                controlState.a.clear();
                controlState.b.clear();
                controlState.c = overlayConfig;
                e7 currentConfig = controls.m;
                // Without an overlay config or its d field, only control d is made visible.
                // Otherwise the notice is hidden, then configured and placed, controls d and e are
                // set up from the config, and the timer restarts from zero.
                if (currentConfig == null || currentConfig.d == null) {
                    controls.d.setVisible(true);
                } else {
                    controls.j.setVisible(false);
                    v3 notice = controls.m.e;
                    if (notice != null) {
                        controls.j.setHexColor(notice.g);
                        controls.j.setMessage(notice.h);
                        ok noticeView = controls.j;
                        // Fields c, d and b of the notice are in seconds and are multiplied by
                        // 1000. When c gives zero or less the notice stays hidden; otherwise its f
                        // flag and b delay are set and b(delay) schedules it.
                        long delayMillis = notice.c * 1000L;
                        if (delayMillis <= 0) {
                            noticeView.setVisible(false);
                        } else {
                            noticeView.f = true;
                            noticeView.b = delayMillis;
                            noticeView.b(delayMillis);
                        }
                        controls.j.setTimeToHide(notice.d * 1000L);
                        controls.j.setTimeToShow(notice.b * 1000L);
                        ok noticeView2 = controls.j;
                        // Picks one of four containers: notice.e equal to 1 chooses between f and
                        // h, otherwise between g and i; notice.f equal to 3 picks the first of the
                        // pair.
                        ViewGroup corner = notice.e == 1 ? notice.f == 3 ? controls.f : controls.h : notice.f == 3 ? controls.g : controls.i;
                        uk.a(noticeView2);
                        corner.addView(noticeView2);
                    }
                    controls.a(controls.m.d, controls.d);
                    controls.a(controls.m.c, controls.e);
                    mg timer = controls.k;
                    // Clearing b before a() restarts the timer's count; e is then set true and a()
                    // is called again.
                    timer.b = 0;
                    timer.a();
                    controls.k.e = true;
                    controls.k.a();
                }
                view = activityState.e;
                // p0.a turns field c of the config into an entry animation; a null result means
                // the layout appears without one.
                TranslateAnimation animation = p0.a(activityState.c.c);
                if (animation != null) {
                    view.startAnimation(animation);
                }
                b adView = activityState.e;
                // The adapter receives the layout's d, e and j controls, the same ones configured
                // above. Without markup no adapter was made.
                if (activityState.d != null) {
                    activityState.d.a(adView.a.d);
                    activityState.d.a(adView.a.e);
                    activityState.d.a(adView.a.j);
                }
                vk.a(activityState.e);
                // setContentView comes last, after the layout is sized, filled and wired.
                activityState.a.setContentView(activityState.e);
            }
        } else {
            // Without the config bundle there is nothing to show either.
            activityState.a.finish();
        }
        // These window flags are applied on every path, including when the activity is already
        // finishing.
        getWindow().setFlags(16777216, 16777216);
    }

    @Override
    public final void onBackPressed() {
        // Back works only while control d is VISIBLE (0); while it is hidden the press is
        // swallowed.
        if (a.e.a.d.getVisibility() == 0) {
            super.onBackPressed();
        }
    }

    @Override
    final public void onResume() {
        super.onResume();
        j activityState = a;
        g adLayout = activityState.e.a;
        // Setting the timer's d flag before a() lets it run again; onPause clears the flag.
        adLayout.k.d = true;
        mg timer = adLayout.k;
        timer.a();
        y6 adapter = activityState.d;
        if (adapter != null) {
            adapter.a();
        }
        // If flag g was set on j, the activity finishes as soon as it resumes.
        if (activityState.g) {
            activityState.a.finish();
        }
    }

    @Override
    final public void onPause() {
        super.onPause();

        mg timer = a.e.a.k;
        timer.d = false;
        // Paused time is excluded by adding the run since c to b. For example, c at 10000 ms and
        // now at 13500 ms adds 3500. A negative c adds nothing, and the pending runnable g is then
        // removed.
        if (timer.c >= 0) {
            long runSinceStart = SystemClock.elapsedRealtime() - timer.c;
            timer.b += runSinceStart;
        }
        timer.a.removeCallbacks(timer.g);

        y6 adapter = a.d;
        if (adapter != null) {
            j activityState = a;
            // The adapter is told whether the activity is finishing, so a final teardown can be
            // told apart from a temporary pause.
            boolean isFinishing = activityState.a.isFinishing();
            adapter.a(isFinishing);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the int that onCreate restores, so it survives recreation.
        outState.putInt("aavc_CkCC3G3Dcxtc2r4dkIPQ", a.i);
    }

    @Override
    final public void onDestroy() {
        super.onDestroy();

        j activityState = a;
        y6 adapter = activityState.d;
        if (adapter != null) {
            adapter.destroy();
        }
        b adView = activityState.e;
        // The adapter is destroyed before its views are removed, if onCreate built them. The
        // listener from a8.a is then notified and field b cleared.
        if (adView != null) {
            adView.removeAllViews();
        }
        w9 listener = activityState.b;
        if (listener != null) {
            ((u6) listener).a.a.a.a();
        }
        activityState.b = null;
    }
}
