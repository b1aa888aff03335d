/*
 * Supplies a process-wide Communication object by loading the implementation class by name and
 * instantiating it through its no-argument constructor on first use. findImplementation resolves
 * the class with this class's loader, and getCommunication caches the resulting instance in a
 * static field.
 */
package com.dorvovan.oaf;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.api.communication.Communication;

import org.fenvivio.ConnSession;
import org.fenvivio.Event;

public class SdkProxy {

    /**
     * A class that cannot be loaded is printed as a stack trace and leaves impl null, so the
     * method returns the loaded class or null.
     */
    private static Class<?> findImplementation(String implClass, String mocKImplClass) {
        ClassLoader loader = SdkProxy.class.getClassLoader();
        Class<?> impl = null, mockImpl = null;
        try {
            impl = loader.loadClass(implClass);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if ((null != impl) && (null != mockImpl)) {
            LogUtils.debug("ConnectType", String.valueOf(ConnSession.getInstance().getType()));
            Event.ConnectType type = ConnSession.getInstance().getType();
            switch (type) {
                case SPP:
                case BLE:
                case USB:
                    return impl;
                case SPI:
                    return mockImpl;
            }
        }
        if (null != impl) return impl;
        if (null != mockImpl) return mockImpl;
        return null;
    }

    private static Communication communication = null;
    /**
     * The class is resolved on every call, even after an instance is cached. If instantiation
     * throws, the error is printed, null is returned and the next call tries again.
     */
    public static Communication getCommunication() {
        String implClass = "com.dorvovan.oaf.api.CommunicationImpl";
        String mockImplClass = null;
        Class<?> impl = findImplementation(implClass, mockImplClass);
        if (null == impl) throw new RuntimeException("CommunicationImpl not implemented.");

        if (null == communication) {
            try {
                communication = (Communication) impl.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return communication;
    }
}
