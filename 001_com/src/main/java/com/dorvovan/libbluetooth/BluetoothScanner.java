/*
 * Discovers nearby Bluetooth devices and republishes each one found on the EventBus as an
 * Event.BackScanResult. start registers the broadcast receiver and begins discovery,
 * startDiscovery restarts discovery, and stop unregisters the receiver. The static scanning flag
 * records whether the receiver is registered, and SppConnectMain also reads and writes it.
 */
package com.dorvovan.libbluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.greenrobot.event.EventBus;

import org.fenvivio.Event;

public class BluetoothScanner {
    private Context context;
    private BluetoothAdapter adapter;
    /**
     * Shared by all instances; stop unregisters only while this is true, because unregistering a
     * receiver that is not registered throws.
     */
    public static boolean scanning = false;
    public BluetoothScanner(Context mContext){
        context = mContext;
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void start(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.device.action.FOUND");
        context.registerReceiver(receiver, filter);
        scanning = true;
        startDiscovery();
    }

    public void startDiscovery(){
        // Cancelling first means a call made during an active discovery starts a fresh one rather
        // than leaving the old one running.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }

        adapter.startDiscovery();
    }

    public void stop(){
        if(scanning){
            context.unregisterReceiver(receiver);
            scanning = false;
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context mContext, Intent mIntent) {
            String action = mIntent.getAction();
            if ("android.bluetooth.device.action.FOUND".equals(action)) {
                BluetoothDevice bd = (BluetoothDevice) mIntent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                if (bd != null) {
                    EventBus.getDefault().post(new Event.BackScanResult(bd));
                }
            }
        }
    };
}
