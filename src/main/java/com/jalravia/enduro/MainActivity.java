package com.jalravia.enduro;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * The watch side's entry, with no screen of its own: starts (or refreshes) OngoingActivityService,
 * whose notification opens this activity again.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContextCompat.startForegroundService(this, new Intent(this, OngoingActivityService.class));
        finish();
    }
}
