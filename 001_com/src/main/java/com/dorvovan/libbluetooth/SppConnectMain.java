/*
 * Singleton bridge that turns EventBus commands into scanner and SPP connection calls. init must
 * run first: it stores the Context the scanner needs, registers the instance for onEvent delivery
 * and creates the ConnectionManager once. Scan start and stop go to a lazily created
 * BluetoothScanner. Connect and DisConnect events reach the ConnectionManager only when their type
 * is SPP.
 */
package com.dorvovan.libbluetooth;

import android.content.Context;

import de.greenrobot.event.EventBus;

import org.fenvivio.Event;

public class SppConnectMain {
    private BluetoothScanner scanner;
    private Context context;

    private ConnectionManager connection;

    private static SppConnectMain instance = new SppConnectMain();

    private SppConnectMain(){
    }

    public static SppConnectMain getInstance(){
        return instance;
    }

    public void onEvent(Event.StartScanner startScanner){
        if(null == scanner){
            scanner = new BluetoothScanner(context);
        }
        // Only the first start registers the receiver; later StartScanner events while scanning
        // just restart discovery.
        if(!BluetoothScanner.scanning){
            scanner.start();
            BluetoothScanner.scanning = true;
        }else{
            scanner.startDiscovery();
        }
    }

    /**
     * Needs an earlier StartScanner to have created scanner.
     */
    public void onEvent(Event.StopScanner stopScanner){
        scanner.stop();
        BluetoothScanner.scanning = false;
    }

    public void onEvent(Event.Connect mFrontCommand){
        if(mFrontCommand.getType() == Event.ConnectType.SPP){
            connection.connect(mFrontCommand.getMac(), mFrontCommand.isSecure());
        }
    }

    public void onEvent(Event.DisConnect mDisconnectCommand){
        if(mDisconnectCommand.getType() == Event.ConnectType.SPP){
            connection.stop();
        }
    }

    public void init(Context mContext){
        context = mContext;

        if(!EventBus.getDefault().isRegistered(instance))
            EventBus.getDefault().register(instance);

        if(null == connection)
            connection = new ConnectionManager();
    }

    public void unRegister(){
        if(EventBus.getDefault().isRegistered(instance))
            EventBus.getDefault().unregister(instance);
    }
}
