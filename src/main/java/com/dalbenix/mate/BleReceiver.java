/*
 * Takes batches of BLE scan results from a pending intent, keeps advertisements whose device name
 * starts with "AB" or "BT", and reads a manufacturer block and a six-byte address from each raw
 * record. The values go out as a PAIR_ACTION broadcast for MyService.
 */
package com.dalbenix.mate;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class BleReceiver extends BroadcastReceiver {
    /**
     * Set after a result is forwarded. MyService clears it once the offered headset bonds, so
     * results that arrive in between are skipped.
     */
    static boolean lock = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        List<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        if(results != null && !results.isEmpty()) {
            for (ScanResult result: results) {
                BluetoothDevice device = result.getDevice();
                String shName = device.getName();
                if(!lock)
                    if(shName != null && (shName.startsWith("AB") || shName.startsWith("BT"))){
                        parseRawData(context, result.getScanRecord().getBytes(), device, shName);
                    }
            }
        }
    }

    private void parseRawData(Context context, byte[] bytes, BluetoothDevice device, String shName) {
        int i;
        // Walk the advertising structures until the manufacturer-specific one (type 0xFF)
        for(i = 0; i < bytes.length - 1; ){
            // Each structure is a length byte followed by that many bytes, starting with the type.
            // In 02 01 06 05 FF, i jumps from 0 to 3 and stops there.
            int length = bytes[i] & 0xFF;
            int type = bytes[i + 1] & 0xFF;
            if(type == 0xFF)
                break;
            else
                i += length + 1;
        }
        // No 0xFF block was found, so the record is dropped.
        if(i >= (bytes.length - 1))
            return;
        // Manufacturer fields up to index i + 6 and six address bytes from index 10 must be present
        if(i + 6 >= bytes.length || bytes.length < 16)
            return;

        // Little-endian: 0x34 then 0x12 give 0x1234.
        int company = bytes[i + 3] << 8 & 0xFF00;
        company |= bytes[i + 2] & 0xFF;
        byte vendorType = bytes[i + 4];
        int product = bytes[i + 6] << 8 & 0xFF00;
        product |= bytes[i + 5] & 0xFF;
        // Six bytes make 12 hex digits and five colons, which are the first 17 characters.
        String headset = byteToHex(bytes, 10).substring(0, 17);
        Log.d("BleReceiver()", shName + " " +  device.getAddress() + " headset: " + headset);
        // vendorType is widened with sign, so 0xF0 arrives as vid -16.
        pair(context, shName, headset, device.getAddress(), company, vendorType, product);
        lock = true;
    }

    private String byteToHex(byte []bytes, int index){
        StringBuffer stringBuffer = new StringBuffer();
        for(int i = index; i < bytes.length ; i++) {
            // XOR with a fixed constant, then padding, so a result of 0x0D is written "0D".
            String h = Integer.toHexString(0xAD ^ (bytes[i] & 0xFF));
            if(h.length() < 2)
                stringBuffer.append("0");
            stringBuffer.append(h);
            if(i < (bytes.length - 1))
                stringBuffer.append(":");
        }
        return stringBuffer.toString().toUpperCase();
    }

    private void pair(Context context, String name, String headset, String bleAddress, int company, int vid, int pid) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(headset);
        Intent intent = new Intent(MyService.PAIR_ACTION);
        intent.putExtra("device", device);
        intent.putExtra("name", name);
        intent.putExtra("ble", bleAddress);
        intent.putExtra("company", company);
        intent.putExtra("vid", vid);
        intent.putExtra("pid", pid);
        context.sendBroadcast(intent);
    }
}
