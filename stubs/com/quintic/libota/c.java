/*
 * Stand-in for the closed Quintic BLE OTA library (com.quintic.libota): the updater. It writes the
 * firmware file in 20-byte blocks to the first writable characteristic of the OTA service, one
 * block per progress poll, and reports percent written, bytes per second and seconds elapsed.
 * Only the members OtaManager calls.
 */
package com.quintic.libota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class c {
    private static final int BLOCK_SIZE = 20;

    private byte[] image;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic target;
    private int sent;
    private long startTime;
    private boolean started = false;
    private int writesDone;
    private byte[] lastNotification;

    public c() {
    }

    /**
     * Reads the firmware file and starts the update on the callback's GATT.
     */
    public b.b_2 a(String path, a cb) {
        started = false;
        try {
            image = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            return b.b_2.OTA_RESULT_FAIL;
        }
        gatt = cb.gatt;
        BluetoothGattService service = null == gatt ? null : gatt.getService(b.a);
        if (null == service) {
            return b.b_2.OTA_RESULT_FAIL;
        }
        target = null;
        for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
            if ((ch.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                target = ch;
                break;
            }
        }
        if (null == target) {
            return b.b_2.OTA_RESULT_FAIL;
        }
        sent = 0;
        writesDone = 0;
        startTime = System.currentTimeMillis();
        started = true;
        return b.b_2.OTA_RESULT_SUCCESS;
    }

    /**
     * Writes the next block, then fills p[0] percent written, p[1] bytes per second, p[2] seconds
     * since the start.
     */
    public b.b_2 a(int[] p) {
        if (!started) {
            return b.b_2.OTA_RESULT_FAIL;
        }
        if (sent < image.length) {
            int len = Math.min(BLOCK_SIZE, image.length - sent);
            byte[] block = new byte[len];
            System.arraycopy(image, sent, block, 0, len);
            target.setValue(block);
            gatt.writeCharacteristic(target);
            sent += len;
        }
        long elapsedMs = Math.max(1, System.currentTimeMillis() - startTime);
        p[0] = image.length == 0 ? 100 : (int) (sent * 100L / image.length);
        p[1] = (int) (sent * 1000L / elapsedMs);
        p[2] = (int) (elapsedMs / 1000);
        return b.b_2.OTA_RESULT_SUCCESS;
    }

    /**
     * A GATT write has completed.
     */
    public void a() {
        writesDone++;
    }

    /**
     * A notification from the device.
     */
    public void a(byte[] notification) {
        lastNotification = notification;
    }

    /**
     * Stops the update.
     */
    public void b() {
        started = false;
    }
}
