package com.dorvovan.oaf.api.terminal;

/**
 * Receives results of both updateTerminalFirmware and updateTerminalCore. A completed core upgrade
 * restarts the system.
 */
public interface OnUpdateFirmwareListener {

    /**
     * 更新应用固件
     * @param result OnUpdateFirmwareResultEnum
     */
    void onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum result);

    /**
     * 升级操作系统，升级完成后系统将重启
     * @param result OnUpdateFirmwareResultEnum
     */
    void onUpdateCore(OnUpdateFirmwareResultEnum result);

    /**
     * 升级进度
     * @param data UpdateProgressEntity 升级进度
     */
    void onUpdateProcess(UpdateProgressEntity data);

}
