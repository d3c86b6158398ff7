package com.jalravia.enduro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

// Starts one activity or service of the app and shows what it puts on the screen; a tool, not a test
// (surefire runs it only when named):
// mvn -B -q test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false -Dstart=.MapsActivity
//     [-Dextras="name=text;flag:b=true;count:i=3;id:l=5;ratio:d=0.5;items:sa=a|b|c"]
//     [-Dlocations="lat,lon,speed;lat,lon,speed"] [-Dstep=5] [-Dprefs="map_base=1;gpsdatainfogpx:b=true"]
// -Dprefs pre-sets SharedPreferences values, typed like the extras (no :d); file/key goes to that file, not the default.
// Every permission the manifest declares is granted, and permission requests are answered as Allow would be.
// The start and each GPS fix are followed by -Dstep seconds of the main looper's clock, which the app's own
// System.currentTimeMillis follows too (its package is instrumented). Then it prints the texts
// of every window and the notifications, and draws the windows into target/screens/SimpleName.png.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = {StartScreen.RealTabHost.class, StartScreen.RealTabSpec.class},
        instrumentedPackages = "com.jalravia.enduro")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    // Robolectric's own TabHost shadows keep the tabs in a list and make no tab views; these empty ones let
    // the real TabHost run (tests of screens with tabs name them too).
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    private static final Duration STEP = Duration.ofSeconds(Long.getLong("step", 5));
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start");
        Assume.assumeTrue("give -Dstart=.ActivityOrService", name != null);
        Application app = RuntimeEnvironment.getApplication();
        Class<?> cls = Class.forName(name.startsWith(".") ? app.getPackageName() + name : name);
        String[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (declared != null) shadowOf(app).grantPermissions(declared);
        ShadowEnvironment.addExternalDir("external"); // a phone has shared storage; Robolectric starts with none
        Bundle prefs = PutExtras(new Intent(), System.getProperty("prefs", "")).getExtras();
        for (String key : prefs != null ? prefs.keySet() : Collections.<String>emptySet()) {
            int slash = key.indexOf('/');
            SharedPreferences.Editor editor = app.getSharedPreferences(
                    slash < 0 ? app.getPackageName() + "_preferences" : key.substring(0, slash), 0).edit();
            String pref = key.substring(slash + 1);
            Object value = prefs.get(key);
            if (value instanceof Boolean) editor.putBoolean(pref, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(pref, (Integer) value);
            else if (value instanceof Long) editor.putLong(pref, (Long) value);
            else editor.putString(pref, (String) value);
            editor.commit();
        }
        Intent intent = new Intent(app, cls);
        PutExtras(intent, System.getProperty("extras", ""));
        Activity activity = Activity.class.isAssignableFrom(cls)
                ? Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get() : null;
        if (activity == null) Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1);
        Step(activity);
        LocationManager lm = app.getSystemService(LocationManager.class);
        for (String fix : System.getProperty("locations", "").split(";")) {
            if (fix.isEmpty()) continue;
            String[] f = fix.split(",");
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLatitude(Double.parseDouble(f[0]));
            loc.setLongitude(Double.parseDouble(f[1]));
            if (f.length > 2) loc.setSpeed(Float.parseFloat(f[2]));
            loc.setAccuracy(5);
            loc.setTime(System.currentTimeMillis());
            loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(loc);
            Step(activity);
        }
        View decor = activity != null ? activity.getWindow().getDecorView() : null;
        for (View root : Windows()) {
            System.out.println(root == decor ? "-- screen" : "-- window");
            PrintTexts(root);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("toast: " + toast);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            System.out.println(((n.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0 ? "foreground " : "")
                    + "notification " + sbn.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) System.out.println("started: " + i);
        if (decor != null) SaveScreen(decor, new File("target/screens/" + cls.getSimpleName() + ".png"));
    }

    // Runs a step of posted work, then answers the permission requests made meanwhile: what the manifest
    // declares was granted at the start, so Allow gives exactly what checkSelfPermission says.
    private void Step(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(STEP);
        for (int n = 0; activity != null && n < 10; n++) {
            ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
            if (req == null || req == answered) break;
            answered = req;
            int[] results = Arrays.stream(req.requestedPermissions).mapToInt(activity::checkSelfPermission).toArray();
            activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // The shown windows bottom to top: stacked by type (activity, dialog, panel...), then by age.
    private static View[] Windows() {
        return WindowManagerGlobal.getInstance().getWindowViews().stream()
                .filter(v -> v.getVisibility() == View.VISIBLE)
                .sorted(Comparator.comparingInt(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type))
                .toArray(View[]::new);
    }

    // key=value is a String; key:b, :i, :l, :d, :sa (values split at |) give the other types.
    private static Intent PutExtras(Intent intent, String spec) {
        for (String item : spec.split(";")) {
            int eq = item.indexOf('=');
            if (eq < 0) continue;
            String[] key = item.substring(0, eq).split(":");
            String value = item.substring(eq + 1);
            switch (key.length > 1 ? key[1] : "") {
                case "": intent.putExtra(key[0], value); break;
                case "b": intent.putExtra(key[0], Boolean.parseBoolean(value)); break;
                case "i": intent.putExtra(key[0], Integer.parseInt(value)); break;
                case "l": intent.putExtra(key[0], Long.parseLong(value)); break;
                case "d": intent.putExtra(key[0], Double.parseDouble(value)); break;
                case "sa": intent.putExtra(key[0], value.split("\\|")); break;
                default: throw new IllegalArgumentException("extra type " + key[1]);
            }
        }
        return intent;
    }

    private static void PrintTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().length() > 0 ? t.getText().toString()
                    : t.getHint() != null ? "(hint) " + t.getHint() : "";
            // ids made in code (View.generateViewId) are small and have no name
            String id = v.getId() > 0xffffff ? v.getResources().getResourceEntryName(v.getId()) + ": " : "";
            if (!text.isEmpty()) System.out.println(id + text.replace("\n", " | "));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) PrintTexts(((ViewGroup) v).getChildAt(i));
        }
    }

    // Draws the windows (activity, dialogs, popups) where they sit, dimming behind the ones that ask.
    private static void SaveScreen(View decor, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : Windows()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor((int) (255 * lp.dimAmount) << 24);
            // Robolectric leaves every window at 0,0; place it by its gravity as the window manager would.
            Rect at = new Rect();
            Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(),
                    new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), lp.x, lp.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            root.draw(canvas);
            canvas.restore();
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }
}
