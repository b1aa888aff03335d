package com.dorvovan.libble;

import java.util.UUID;

/**
 * GATT services of the card reader: the primary service is looked for first, then the secondary.
 */
public class ServiceUuids {
    public static UUID[] primaryUuids = new UUID[]{UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")};
    public static UUID[] secondaryUuids = new UUID[]{UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")};
}
