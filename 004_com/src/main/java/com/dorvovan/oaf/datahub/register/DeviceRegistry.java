/*
 * Keeps registered virtual devices in six maps by kind. They are filled from an MPos device and
 * its hwModuleQuery result, emptied per IO channel and read per device type. Each key is the
 * device name followed by the decimal hashCode of its ioChannel, so removal can find a channel's
 * devices by that number alone. getDevices picks a map by type and then filters by the exact type,
 * because displays and paymentMediums each hold more than one type.
 */
package com.dorvovan.oaf.datahub.register;

import com.dorvovan.oaf.datahub.device.VirtualDevice;
import com.dorvovan.oaf.datahub.device.VirtualDeviceType;
import com.dorvovan.oaf.datahub.device.cashbox.Cashbox;
import com.dorvovan.oaf.datahub.device.display.Display;
import com.dorvovan.oaf.datahub.device.mpos.MPos;
import com.dorvovan.oaf.datahub.device.mpos.MPosDorvovan;
import com.dorvovan.oaf.datahub.device.paymentmedium.PaymentMedium;
import com.dorvovan.oaf.datahub.device.pin.PIN;
import com.dorvovan.oaf.datahub.device.printer.Printer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Description: 用于管理虚拟设备
 * 所有的虚拟设备 全部通过register接口来注册 所有的虚拟设备 全部通过getDevices接口来查询
 * 这是一个单例 全局唯一 可以全局管理
 *
 */
public class DeviceRegistry {
    /**
     * Holds the IC_CARD and MAG_CARD devices from register. getDevices also reads it for
     * FINGERPRINT through NFC, which register never adds.
     */
    private HashMap<String, PaymentMedium> paymentMediums = new HashMap<String, PaymentMedium>();
    private HashMap<String, PIN> pinPads = new HashMap<String, PIN>();
    /**
     * Holds both POS_LCD and PAD_LCD devices in one key space.
     */
    private HashMap<String, Display> displays = new HashMap<String, Display>();
    private HashMap<String, Printer> printers = new HashMap<String, Printer>();
    /**
     * MPos devices, keyed the same way as the module maps.
     */
    private HashMap<String, MPos> mposDevices = new HashMap<>();
    private HashMap<String, Cashbox> cashboxes =  new HashMap<>();

    private DeviceRegistry() {
    }

    /**
     * The JVM initialises this holder once, on the first getInstance call, so the registry is
     * built lazily without explicit locking.
     */
    private static class InstanceHolder {
        private static DeviceRegistry instance = new DeviceRegistry();
    }

    public static DeviceRegistry getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 注册MPos设备及其上报的虚拟设备
     * 以【devName + ioChannel.hashCode()】作为设备K-V的key
     *
     * @param mPosDorvovan 要注册的MPos设备
     */
    public void register(MPosDorvovan mPosDorvovan) {
        // Each reported device goes into the map for its type tag, and the cast assumes the
        // object's class matches that tag, else ClassCastException. A type with no case here, such
        // as FINGERPRINT, is skipped.
        for (VirtualDevice virtualDevice : mPosDorvovan.hwModuleQuery()) {
            switch (virtualDevice.type) {
                case POS_LCD:
                case PAD_LCD:
                    // Key example: devName "LCD1" on a channel whose hashCode is -42 gives
                    // "LCD1-42". A second device with the same name on the same channel replaces
                    // the first.
                    displays.put(virtualDevice.devName+virtualDevice.ioChannel.hashCode(), (Display) virtualDevice);
                    break;
                case PINPAD:
                    pinPads.put(virtualDevice.devName+virtualDevice.ioChannel.hashCode(), (PIN) virtualDevice);
                    break;
                case POS_PRINTER:
                    printers.put(virtualDevice.devName+virtualDevice.ioChannel.hashCode(), (Printer) virtualDevice);
                    break;
                case CASHBOX:
                    cashboxes.put(virtualDevice.devName+virtualDevice.ioChannel.hashCode(), (Cashbox) virtualDevice);
                    break;
                case IC_CARD:
                    paymentMediums.put(virtualDevice.devName+virtualDevice.ioChannel.hashCode(), (PaymentMedium) virtualDevice);
                    break;
                case MAG_CARD:
                    paymentMediums.put(virtualDevice.devName+virtualDevice.ioChannel.hashCode(), (PaymentMedium) virtualDevice);
                    break;
            }
        }

        // The MPos itself is stored after its modules, under the same key scheme.
        mposDevices.put(mPosDorvovan.devName+mPosDorvovan.ioChannel.hashCode(), mPosDorvovan);
    }


    /**
     * ### 注销虚拟设备
     *
     * @param channel ioChannel的hashCode
     */
    public void removeByChannel(int channel) {
        // All six iterators are created up front. This works because each walks a different map,
        // so removals from one map leave the others' iterators usable.
        Iterator<Map.Entry<String, PaymentMedium>> paymentMediumIterator = paymentMediums.entrySet().iterator();
        Iterator<Map.Entry<String, PIN>> pinIterator = pinPads.entrySet().iterator();
        Iterator<Map.Entry<String, Display>> displayIterator = displays.entrySet().iterator();
        Iterator<Map.Entry<String, Printer>> printerIterator = printers.entrySet().iterator();
        Iterator<Map.Entry<String, MPos>> mposIterator = mposDevices.entrySet().iterator();
        Iterator<Map.Entry<String, Cashbox>> cashboxIterator = cashboxes.entrySet().iterator();


        // Keys are gathered first and removed after each loop. Removing from a HashMap while its
        // entry iterator is still walking would make the next call to next throw
        // ConcurrentModificationException.
        List<String> tempDevName = new ArrayList<>();
        while(paymentMediumIterator.hasNext()) {
            Map.Entry<String, PaymentMedium> next = paymentMediumIterator.next();


            PaymentMedium paymentMedium = next.getValue();
            String key = next.getKey();
            // Matches by hash alone, so devices on distinct channels with equal hashCodes are
            // removed together. A channel with no devices leaves every map unchanged.
            if (paymentMedium.ioChannel.hashCode() == channel) {
                tempDevName.add(key);
            }
        }
        for (String devName : tempDevName) {
            if (paymentMediums.containsKey(devName)) {
                paymentMediums.remove(devName);
            }
        }


        // The one list is reused for every map, so it is cleared before each scan.
        tempDevName.clear();
        while(pinIterator.hasNext()) {
            Map.Entry<String, PIN> next = pinIterator.next();

            PIN pin = next.getValue();
            String key = next.getKey();
            if (pin.ioChannel.hashCode() == channel) {
                tempDevName.add(key);
            }
        }
        for (String devName : tempDevName) {
            if (pinPads.containsKey(devName)) {
                pinPads.remove(devName);
            }
        }


        tempDevName.clear();
        while(displayIterator.hasNext()) {
            Map.Entry<String, Display> next = displayIterator.next();

            Display display = next.getValue();
            String key = next.getKey();
            if (display.ioChannel.hashCode() == channel) {
                tempDevName.add(key);
            }
        }
        for (String devName : tempDevName) {
            if (displays.containsKey(devName)) {
                displays.remove(devName);
            }
        }



        tempDevName.clear();
        while(printerIterator.hasNext()) {
            Map.Entry<String, Printer> next = printerIterator.next();

            Printer printer = next.getValue();
            String key = next.getKey();
            if (printer.ioChannel.hashCode() == channel) {
                tempDevName.add(key);
            }
        }
        for (String devName : tempDevName) {
            if (printers.containsKey(devName)) {
                printers.remove(devName);
            }
        }



        // MPos entries are matched by their own ioChannel, whatever channels their reported
        // modules use.
        tempDevName.clear();
        while(mposIterator.hasNext()) {
            Map.Entry<String, MPos> next = mposIterator.next();

            MPos mPos = next.getValue();
            String key = next.getKey();
            if (mPos.ioChannel.hashCode() == channel) {
                tempDevName.add(key);
            }
        }
        for (String devName : tempDevName) {
            if (mposDevices.containsKey(devName)) {
                mposDevices.remove(devName);
            }
        }


        tempDevName.clear();
        while(cashboxIterator.hasNext()) {
            Map.Entry<String, Cashbox> next = cashboxIterator.next();

            Cashbox cashbox = next.getValue();
            String key = next.getKey();
            if (cashbox.ioChannel.hashCode() == channel) {
                tempDevName.add(key);
            }
        }
        for (String devName : tempDevName) {
            if (cashboxes.containsKey(devName)) {
                cashboxes.remove(devName);
            }
        }
    }


    /**
     * 根据VirtualDeviceType查询设备
     *
     * @param type 设备类型
     * @return 该类型的所有已注册设备
     */
    @SuppressWarnings("unchecked")
    public List<VirtualDevice> getDevices(VirtualDeviceType type) {
        Iterator iterator = null;
        List<VirtualDevice> devices = new ArrayList<>();
        switch (type) {
            case POS_LCD:
            case PAD_LCD:
                iterator = displays.entrySet().iterator();
                break;
            // Every payment-medium type reads the same map. For types register never stores, such
            // as NFC, the filter below leaves the list empty.
            case IC_CARD:
            case MAG_CARD:
            case FINGERPRINT:
            case IRIS:
            case FACIAL:
            case SPEECH:
            case BARCODE:
            case QRCODE:
            case NFC:
                iterator = paymentMediums.entrySet().iterator();
                break;
            case PINPAD:
                iterator = pinPads.entrySet().iterator();
                break;
            case POS_PRINTER:
                iterator = printers.entrySet().iterator();
                break;
            case MPOS_XGD:
                iterator = mposDevices.entrySet().iterator();
                break;
            case CASHBOX:
                iterator = cashboxes.entrySet().iterator();
                break;
        }
        while (iterator.hasNext()) {
            Map.Entry next = (Map.Entry) iterator.next();
            Object value = next.getValue();
            VirtualDevice virtualDevice = (VirtualDevice) value;
            // The exact-type filter keeps shared maps apart: asking for PAD_LCD returns no POS_LCD
            // displays, even though both live in displays.
            if (virtualDevice.type.equals(type)) {
                devices.add(virtualDevice);
            }
        }
        // A new list on each call, in HashMap iteration order, which is unspecified. It is empty
        // when nothing matches.
        return devices;
    }
}
