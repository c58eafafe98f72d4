package com.dalbenix.mate;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** A headset's advert, through the prompt, to its bond and pair.json. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private static final String HEADSET = "11:22:33:44:55:66";
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() {
        BleReceiver.lock = false;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        Robolectric.buildService(MyService.class).create();
    }

    /** Flags, then the manufacturer structure: company 0x1234, vendor type 7, product 0x5678, the headset's address. */
    private static byte[] advert(int length) {
        byte[] bytes = {2, 1, 6, 12, (byte) 0xFF, 0x34, 0x12, 7, 0x78, 0x56, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < 6; i++)
            bytes[10 + i] = (byte) (0xAD ^ 0x11 * (i + 1));
        return Arrays.copyOf(bytes, length);
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private ScanResult result(String address, String name, byte[] record) {
        return new ScanResult(device(address, name), ScanRecord.parseFromBytes(record), -50, 0);
    }

    /** Sends a batch of results as the Bluetooth stack does: through the scan's PendingIntent. */
    private void deliver(ScanResult... results) throws Exception {
        Intent fillIn = new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, new ArrayList<>(Arrays.asList(results)));
        shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).pendingIntent().send(app, 0, fillIn);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(String action, BluetoothDevice device, int bondState) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondState));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void headsetAdvertIsDecodedIntoOnePairBroadcast() throws Exception {
        deliver(result("AA:BB:CC:DD:EE:01", "XY1", advert(16)),
                result("AA:BB:CC:DD:EE:02", "AB2", advert(3)),
                result("AA:BB:CC:DD:EE:03", "AB3", advert(12)),
                result("AA:BB:CC:DD:EE:04", "AB4", advert(16)),
                result("AA:BB:CC:DD:EE:05", "BT5", advert(16)));
        List<Intent> pairs = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> MyService.PAIR_ACTION.equals(i.getAction())).collect(Collectors.toList());
        assertEquals(1, pairs.size());
        Intent pair = pairs.get(0);
        assertEquals("AB4", pair.getStringExtra("name"));
        assertEquals("AA:BB:CC:DD:EE:04", pair.getStringExtra("ble"));
        assertEquals(0x1234, pair.getIntExtra("company", 0));
        assertEquals(7, pair.getIntExtra("vid", 0));
        assertEquals(0x5678, pair.getIntExtra("pid", 0));
        assertEquals(HEADSET, pair.<BluetoothDevice>getParcelableExtra("device").getAddress());
    }

    @Test
    public void headsetAdvertPromptsAtTheBottomOverOtherApps() throws Exception {
        deliver(result("AA:BB:CC:DD:EE:04", "AB4", advert(16)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("AB4", ((TextView) dialog.findViewById(R.id.tv_name)).getText().toString());
        assertNotNull(((ImageView) dialog.findViewById(R.id.iv_image)).getDrawable());
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertEquals(Gravity.BOTTOM, params.gravity);
    }

    @Test
    public void classicHeadsetPromptsOncePerService() {
        broadcast(BluetoothDevice.ACTION_FOUND, device("AA:BB:CC:DD:EE:06", "BT6"), 0);
        assertNull(ShadowDialog.getLatestDialog());
        broadcast(BluetoothDevice.ACTION_FOUND, device("AA:BB:CC:DD:EE:07", "BT7-AB"), 0);
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        broadcast(BluetoothDevice.ACTION_FOUND, device("AA:BB:CC:DD:EE:08", "BT8-AB"), 0);
        assertSame(first, ShadowDialog.getLatestDialog());
    }

    @Test
    public void closeOnlyDismissesAndConnectBonds() {
        BluetoothDevice device = device("AA:BB:CC:DD:EE:07", "BT7-AB");
        shadowOf(device).setCreatedBond(true);
        broadcast(BluetoothDevice.ACTION_FOUND, device, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.v_close).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());

        Robolectric.buildService(MyService.class).create();
        broadcast(BluetoothDevice.ACTION_FOUND, device, 0);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_connect).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
    }

    @Test
    public void onlyTheOfferedHeadsetIsSavedAndRebondedOnce() throws Exception {
        deliver(result("AA:BB:CC:DD:EE:04", "AB4", advert(16)));
        BluetoothDevice headset = adapter.getRemoteDevice(HEADSET);
        BluetoothDevice other = device("AA:BB:CC:DD:EE:09", "Car");
        shadowOf(headset).setCreatedBond(true);
        shadowOf(other).setCreatedBond(true);
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, other, BluetoothDevice.BOND_NONE);
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, other, BluetoothDevice.BOND_BONDED);
        assertEquals(BluetoothDevice.BOND_NONE, other.getBondState());
        File pairJson = new File(app.getExternalCacheDir(), "pair.json");
        assertFalse(pairJson.exists());

        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, headset, BluetoothDevice.BOND_NONE);
        assertEquals(BluetoothDevice.BOND_BONDED, headset.getBondState());
        shadowOf(headset).setBondState(BluetoothDevice.BOND_NONE);
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, headset, BluetoothDevice.BOND_NONE);
        assertEquals(BluetoothDevice.BOND_NONE, headset.getBondState());

        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, headset, BluetoothDevice.BOND_BONDED);
        assertFalse(BleReceiver.lock);
        assertEquals("{\"headset\":\"" + HEADSET + "\",\"company\":4660,\"pid\":22136,\"address\":\"AA:BB:CC:DD:EE:04\",\"safety\":false,"
                + "\"id\":\"AA:BB:CC:DD:EE:04\",\"name\":\"AB4\",\"vid\":7}",
                new String(Files.readAllBytes(pairJson.toPath()), UTF_8));
    }
}
