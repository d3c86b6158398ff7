package com.jalravia.enduro;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;

/**
 * Per-screen setup run after setContentView: edge-to-edge drawing, as the other screens do it.
 */
public class ActivityInitializer {
    public static void init(ComponentActivity activity) {
        EdgeToEdge.enable(activity);
    }
}
