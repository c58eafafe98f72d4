/*
 * Runs MyService while the Flutter UI is paused and stops it on resume.
 */
package com.dalbenix.mate;

import android.content.Intent;

import io.flutter.embedding.android.FlutterActivity;

public class MainActivity extends FlutterActivity {
    public static boolean background = false;

    @Override
    public void onPause() {
        super.onPause();
        background = true;
        startService(new Intent(this, MyService.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        background = false;
        // With background now false, stopping here ends the service without onDestroy restarting
        // it.
        startService(new Intent(this, MyService.class));
        stopService(new Intent(this, MyService.class));
    }
}
