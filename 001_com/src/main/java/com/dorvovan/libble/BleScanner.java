/*
 * Runs Bluetooth LE device scans on the default adapter and republishes each found device or scan
 * failure as an event on the default EventBus. Callers pair startScan2 with stopScan2, and both
 * choose the scanner API by SDK level: BluetoothLeScanner with a ScanCallback from API 21, the
 * adapter's older LeScan calls on API 18 to 20. The callback for the running SDK level is built
 * once per instance in the initializer and is shared by start and stop.
 */
package com.dorvovan.libble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import com.dorvovan.common.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.UUID;

import org.fenvivio.Event;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleScanner {

    private BluetoothAdapter bluetoothAdapter ;

    // 如果不为空，发现设备并与 deviceName 匹配，则停止扫描。
    private String deviceName = "";

    public BleScanner() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void startScan2() {
        if (Build.VERSION.SDK_INT >= 21) {
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            // getBluetoothLeScanner returns null while Bluetooth is off, so in that case the
            // attempt is only logged and no event is posted.
            if (scanner != null) {
                scanner.startScan(scanCallback);
            } else {
                LogUtils.error("startScan fail! BluetoothLeScanner is null.");
            }
        } else if (Build.VERSION.SDK_INT >= 18) {
            UUID[] uuids = new UUID[]{ServiceUuids.primaryUuids[0], ServiceUuids.secondaryUuids[0]};
            if (!bluetoothAdapter.startLeScan(leScanCallback)) {
                LogUtils.error("startLeScan fail!");
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        }
    }

    public void stopScan2() {
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                // With Bluetooth off the scanner is null and surfaces here as
                // NullPointerException; both catch paths cancel classic discovery and log instead.
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            } catch (NullPointerException npe) {
                bluetoothAdapter.cancelDiscovery();
                LogUtils.error("stopScan device -> NullPointerException.");
            } catch (Exception exp) {
                bluetoothAdapter.cancelDiscovery();
                LogUtils.error("stopScanner device -> Exception.");
            }
        } else if (Build.VERSION.SDK_INT >= 18) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    private ScanCallback scanCallback ;

    private BluetoothAdapter.LeScanCallback leScanCallback ;

    {
        // Runs before the constructor body and creates only the callback matching the SDK level,
        // so the other callback field stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    LogUtils.debug("onScanResult() callbackType:{}", callbackType);
                    // Every result is forwarded, including repeats of the same device; no name or
                    // service filtering happens on this path.
                    EventBus.getDefault().post(new Event.BackScanResult(result.getDevice()));
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    LogUtils.error("onScanFailed(), errorCode:{}", errorCode);
                    EventBus.getDefault().post(new Event.ScanFailed(errorCode));
                }
            };

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    LogUtils.info("onLeScan {} ", device.toString());
                    if (deviceName != null && !deviceName.isEmpty() && device.getName() != null && device.getName().equals(deviceName)) {
                        // Scanning stops on a name match, but the matching device is still posted
                        // below.
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }
                    EventBus.getDefault().post(new Event.BackScanResult(device));
                }
            };
        }
    }
}
