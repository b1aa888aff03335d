package oaf.datahub.core;

import oaf.datahub.aio.OtaManager;

/**
 * Starts a K100 firmware update over BLE. OtaManager is registered on EventBus only while an
 * update runs, so it is called directly rather than through an OtaUpdateEvent.
 */
public class CoreUpdater {
    private static CoreUpdater instance = new CoreUpdater();

    private CoreUpdater() {
    }

    public static CoreUpdater getInstance() {
        return instance;
    }

    public void update(String path) {
        OtaManager.getInstance().startUpdate(path);
    }
}
