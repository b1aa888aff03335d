/*
 * Base type for virtual devices, holding a public IoChannel, name and device type that the shown
 * subclasses set in their constructors. By default the serial is empty, and open and hwModuleQuery
 * return null until overridden.
 */
package com.dorvovan.oaf.datahub.device;

import com.dorvovan.oaf.datahub.io.IoChannel;

public abstract class VirtualDevice {

    public IoChannel ioChannel;
    public String devName;
    public VirtualDeviceType type;

    public void setDevName(String devName) {
        this.devName = devName;
    }


    public String getDevSN(){
        return "";
    }

    public VirtualDeviceType open() {
        return null;
    }

    public java.util.List<VirtualDevice> hwModuleQuery() {
        return null;
    }


}
