package com.dalbenix.mate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();

    @Before
    public void setUp() {
        MainActivity.background = false;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter).setEnabled(true);
    }

    private MyService create() {
        return Robolectric.buildService(MyService.class).create().get();
    }

    @Test
    public void createRegistersReceiverAndScansIntoBleReceiver() {
        MyService service = create();
        ShadowApplication.Wrapper registered = shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver == service.receiver).findFirst().get();
        assertEquals(6, registered.intentFilter.countActions());
        assertEquals(1, shadowOf(scanner).getActiveScans().size());
        Intent target = shadowOf(shadowOf(scanner).getActiveScans().get(0).pendingIntent()).getSavedIntent();
        assertEquals(BleReceiver.class.getName(), target.getComponent().getClassName());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopsItselfWithoutBluetoothOrScanPermission() {
        shadowOf(adapter).setEnabled(false);
        assertTrue(shadowOf(create()).isStoppedBySelf());

        shadowOf(adapter).setEnabled(true);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertTrue(shadowOf(create()).isStoppedBySelf());
        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
    }

    @Test
    public void discoveryFinishedScansAgain() {
        MyService service = create();
        scanner.stopScan(service.pendingIntent);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(scanner).getActiveScans().size());
    }

    @Test
    public void destroyStopsScanAndInBackgroundStartsServiceAgain() {
        MyService service = create();
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        MainActivity.background = true;
        shadowOf(app).clearStartedServices();
        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver == service.receiver));
        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
