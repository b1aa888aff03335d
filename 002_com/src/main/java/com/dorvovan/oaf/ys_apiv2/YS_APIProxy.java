/*
 * Hands out card and key API objects whose classes are looked up by fully qualified name at run
 * time, so callers depend only on YS_RequestCardInterface and YS_RequestKeyInterface. Each getter
 * loads its class through loadImplClass, creates one instance on its first call and keeps it in a
 * static field, then reflectively calls that instance's setCallback with the callback passed in,
 * on every call. The card and key objects are cached in separate fields and share nothing else.
 */
package com.dorvovan.oaf.ys_apiv2;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv2.APIProxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.fenvivio.ConnSession;

public class YS_APIProxy extends APIProxy {
    /**
     * Created on the first successful getYSCard call and reused by every later call; nothing here
     * clears it.
     */
    private static YS_RequestCardInterface cardInterface = null;
    private static YS_RequestKeyInterface keyInterface = null;

    /**
     * 根据当前的解决方案共享库来加载对应的功能类
     * @param implClassName 功能类名称
     * @return 指向功能类Class类对象的引用
     */
    private static Class<?> loadImplClass(String implClassName) {
        Class<?> cls1 = null;
        Class<?> cls2 = null;

        // The name is resolved through the class loader that loaded this proxy; when it is not
        // found the trace is printed and null comes back, which the getters turn into a
        // RuntimeException.
        ClassLoader classLoader = YS_APIProxy.class.getClassLoader();
        try {
            cls1 = classLoader.loadClass(implClassName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }


        if (cls1 != null && cls2 != null) {
            LogUtils.debug("ConnectType", "" + ConnSession.getInstance().getType());
            switch (ConnSession.getInstance().getType()) {
                case SPP:
                case BLE:
                case USB:
                    return cls1;

                case SPI:
                    return cls2;

                default:
                    break;
            }
        }

        if (cls1 != null) {
            return cls1;
        } else if (cls2 != null) {
            return cls2;
        }

        return null;
    }

    /**
     * 调用指定类的setCallback()方法
     * @param cls 类对象
     * @param cardInterface 类实例的引用
     * @param cardCallbackInterface 回调接口
     * @param callback 回调的实例
     */
    private static void invokeSetCallback(
            Class<?> cls,
            Object cardInterface,
            Class<?> cardCallbackInterface,
            Object callback) {

        final String METHOD_SETCALLBACK = "setCallback";

        try {
            // getMethod finds only a public setCallback whose parameter type is exactly the given
            // interface class; if it is missing or throws, the error is printed and the getter
            // still returns the instance.
            Method method = cls.getMethod(
                    METHOD_SETCALLBACK,
                    cardCallbackInterface
            );

            method.invoke(cardInterface, callback);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public static YS_RequestCardInterface getYSCard() {
        // Same as getYSCard(callback) with null, so setCallback receives null.
        return getYSCard(null);
    }

    public static YS_RequestCardInterface getYSCard(YS_CallBackCardInterface callback) {
        final String YS_CARD_INTEFACE = "com.dorvovan.oaf.ys_mpos.YS_CardAPI";

        Class<?> cls = loadImplClass(YS_CARD_INTEFACE);
        if (cls == null) {
            throw new RuntimeException("YS_CardAPI not implemented.");
        }

        if (cardInterface == null) {
            try {
                // newInstance needs a public no-argument constructor, and the cast requires the
                // loaded class to implement YS_RequestCardInterface.
                cardInterface = (YS_RequestCardInterface) cls.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        LogUtils.debug("cardInterface={}", callback);

        // Runs even when the instance was cached, so each getYSCard call passes its own callback
        // to the same object.
        invokeSetCallback(cls, cardInterface, YS_CallBackCardInterface.class, callback);

        return cardInterface;
    }

    public static YS_RequestKeyInterface getYSKey(YS_CallBackKeyInterface callback) {
        final String YS_KEY_INTERFACE = "com.dorvovan.oaf.ys_mpos.YS_KeyAPI";

        Class<?> cls = loadImplClass(YS_KEY_INTERFACE);
        if (cls == null) {
            throw new RuntimeException("YS_KeyAPI not implemented.");
        }

        if (keyInterface == null) {
            try {
                keyInterface = (YS_RequestKeyInterface) cls.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        LogUtils.debug("keyInterface={}", callback);

        invokeSetCallback(cls, keyInterface, YS_CallBackKeyInterface.class, callback);

        return keyInterface;
    }

}
