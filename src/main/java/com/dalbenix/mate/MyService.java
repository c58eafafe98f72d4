/*
 * Runs a background BLE scan whose results go to BleReceiver, offers a detected headset in an
 * overlay dialog, and bonds it on request. PAIR_ACTION fills the name, ble, company, pid and vid
 * fields, and alert records the headset address in filterList. The bond-state branch then retries
 * a failed bond once or, on success, releases BleReceiver.lock and writes those fields to a JSON
 * file. onDestroy restarts the service while MainActivity reports the app as backgrounded.
 */
package com.dalbenix.mate;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class MyService extends Service {
    private static final String TAG = "MyService";
    /**
     * Sent by BleReceiver and matched by the filter registered in onCreate. Its extras carry the
     * parsed advertisement.
     */
    static final String PAIR_ACTION = "com.dalbenix.mate.pair_device";
    /**
     * Set by the first alert and not cleared anywhere here. Each service instance therefore shows
     * at most one dialog and stops restarting the scan when discovery finishes.
     */
    private boolean lockAlert = false;
    /**
     * Limits the bond retry on BOND_NONE to one per service instance.
     */
    private boolean rebond = false;
    PendingIntent pendingIntent;
    /**
     * Addresses offered in a dialog. A bond event counts only for an address still in this list.
     */
    private List<String> filterList = new ArrayList<>();

    /**
     * Filled from the latest PAIR_ACTION and read by save when the bond completes, so a newer
     * broadcast before bonding replaces them.
     */
    private String name;
    private String ble;
    private int company;
    private int pid;
    private int vid;

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive() " + action);
            if(action.equals(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(device != null){
                    Log.d(TAG, "onReceive() " + device.getAddress() + " " + device.getName());
                    if (ActivityCompat.checkSelfPermission(MyService.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.e(TAG, "Permission bluetooth_connect");
                        return;
                    }
                    String shName = device.getName();
                    // Stricter than BleReceiver's test: a name must start with "BT" and also
                    // contain "AB". For example, "BT-AB1" passes but "AB1" does not.
                    if (shName != null && shName.startsWith("BT") && shName.contains("AB"))
                        alert(shName, device);
                }
            }
            else if(action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d(TAG, "bond state " + bondState);
                switch(bondState) {
                    case BluetoothDevice.BOND_BONDING:
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        // Only the headset that was offered; other devices' bonds are not the app's
                        if(!filterList.remove(device.getAddress()))
                            break;
                        // Releasing the lock lets BleReceiver forward the next matching
                        // advertisement.
                        BleReceiver.lock = false;
                        // The bonded address is the classic one. It is written together with the
                        // BLE fields kept from PAIR_ACTION.
                        save(device.getAddress());
                        break;
                    case BluetoothDevice.BOND_NONE:
                        // A failed or cancelled bond of the offered headset is tried once more
                        if(filterList.contains(device.getAddress()) && !rebond) {
                            // Set before createBond, so the BOND_NONE sent by a second failure
                            // does not start a third attempt.
                            rebond = true;
                            device.createBond();
                        }
                        break;
                }
            }
            else if(action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
            }
            else if(action.equals(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)){

            }
            else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)){
                // Scanning restarts after each discovery round only until a dialog has been shown.
                if(!lockAlert) startScan();
            }
            else if(action.equals(PAIR_ACTION)) {
                name = intent.getStringExtra("name");
                ble = intent.getStringExtra("ble");
                BluetoothDevice device = intent.getParcelableExtra("device");
                company = intent.getIntExtra("company", 0);
                pid = intent.getIntExtra("pid", 0);
                vid = intent.getIntExtra("vid", 0);

                // The device here is the one built from the parsed headset address, not the
                // advertiser.
                alert(name, device);
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(PAIR_ACTION);
        // Registered before startScan so that PAIR_ACTION broadcasts from the first scan results
        // reach this service. onDestroy unregisters it.
        registerReceiver(receiver, intentFilter);

        startScan();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        unregisterReceiver(receiver);
        stopScan();
        // Restart the service while the app is in the background
        if(MainActivity.background) {
            // The 1 ms delay posts the restart to the looper after onDestroy returns.
            new Handler(Looper.myLooper()).postDelayed(()->startService(new Intent(MyService.this, MyService.class)), 1);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky: the system may recreate the service after killing it. The start intent is never
        // read, so a null one makes no difference.
        return START_STICKY;
    }

    private void startScan() {
        Log.d(TAG, "startScan()");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an enabled adapter or BLUETOOTH_SCAN, the service stops itself instead of
        // scanning.
        if(!adapter.isEnabled()) {
            Log.e(TAG, "adapter.isEnabled() false");
            stopSelf();
            return;
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return;
        }

        scanBle();
    }

    private void stopScan(){
        Log.d(TAG, "stopScan()");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        adapter.cancelDiscovery();
        // pendingIntent is null when scanBle never ran. Below O no LE scan was started, so only
        // classic discovery is cancelled then.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (pendingIntent != null)
                adapter.getBluetoothLeScanner().stopScan(pendingIntent);
        }
    }

    private void scanBle() {
        Log.d(TAG, "scanBLE");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // Scan results are delivered to BleReceiver
        Intent intent = new Intent(this, BleReceiver.class);
        // Mutable so the system can add the scan-result extras that BleReceiver reads. Request
        // code 1 lets stopScan match the same pending intent.
        pendingIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_MUTABLE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Null filters and settings scan every advertiser with default settings. Below O the
            // pending intent is created but no scan starts.
            adapter.getBluetoothLeScanner().startScan(null, null, pendingIntent);
        }
    }

    private synchronized void alert(String deviceName, BluetoothDevice btDevice) {
        // A repeat address is only logged. The lockAlert check below is what blocks a second
        // dialog.
        if(filterList.contains(btDevice.getAddress())) {
            Log.d(TAG, "filter address: " + btDevice.getAddress());
        }
        if(lockAlert)
            return;
        lockAlert = true;
        playSound();
        filterList.add(btDevice.getAddress());
        View view = LayoutInflater.from(this).inflate(R.layout.alert_view, null, false);
        TextView tv = view.findViewById(R.id.tv_name);
        GifImageView imageView = view.findViewById(R.id.iv_image);
        imageView.setImageResource(R.drawable.alert_5292);
        View close_v = view.findViewById(R.id.v_close);
        Button btn = view.findViewById(R.id.btn_connect);
        tv.setText(deviceName);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // A dialog shown from a service has no activity window, so it needs a system overlay type:
        // TYPE_APPLICATION_OVERLAY from O on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        else
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        close_v.setOnClickListener((v)->{
            dialog.dismiss();
        });
        btn.setOnClickListener((v)->{
            dialog.dismiss();
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                return;
            // The outcome arrives later as ACTION_BOND_STATE_CHANGED in the receiver above.
            btDevice.createBond();
        });
        dialog.show();
    }

    private void playSound() {
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
        ringtone.play();
    }

    /**
     * Overwrites pair.json in the external cache directory each time. "address" and "id" both hold
     * the BLE address, and "safety" is always false.
     */
    private void save(String address) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("headset", address);
            jsonObject.put("company", company);
            jsonObject.put("pid", pid);
            jsonObject.put("address", ble);
            jsonObject.put("safety", false);
            jsonObject.put("id", ble);
            jsonObject.put("name", name);
            jsonObject.put("vid", vid);
            String path = getExternalCacheDir().getPath() + "/pair.json";
            FileOutputStream fileOutputStream = new FileOutputStream(path);
            fileOutputStream.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
