package com.dorvovan.oaf.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.dorvovan.oaf.SdkProxy;
import com.dorvovan.oaf.api.communication.Communication;
import com.dorvovan.oaf.api.communication.OnDeviceConnectListener;
import com.dorvovan.stubs.mposreader.MposReader;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.fenvivio.Event;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** Test support: an app's connection to the stand-in card reader over SPP. */
public final class MposLink implements OnDeviceConnectListener {
    static final String MAC = "00:11:22:33:44:55";
    final MposReader reader = new MposReader();
    final AtomicInteger connected = new AtomicInteger();
    final AtomicInteger disconnected = new AtomicInteger();
    final Communication comm;

    /** Opens the SDK as an app does and connects it to a fresh stand-in reader. */
    MposLink() {
        // The SPP read loop of a connection closed before (by another test) stops on a flag all
        // connections share: let it end before this connection clears the flag.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        attachSpp();
        comm = SdkProxy.getCommunication();
        comm.open(Event.ConnectType.SPP, app);
        comm.startConnect(MAC, this);
        waitFor(() -> connected.get() > 0);
    }

    /**
     * Serves the RFCOMM socket the SDK's SPP transport opens (Robolectric hands out one socket per
     * address). Its host-to-device pipe gets a 64 KB buffer: the default 1 KB one makes every frame
     * of a firmware packet wait a second for the pipe's writer to wake up.
     */
    private void attachSpp() {
        try {
            BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                    .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            PipedInputStream sink = new PipedInputStream(1 << 16);
            shadow.setOutputStream(new PipedOutputStream(sink));
            reader.attach(sink, shadow.getInputStreamFeeder());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void onDeviceConnected() {
        connected.incrementAndGet();
    }

    @Override
    public void onDeviceDisConnected() {
        disconnected.incrementAndGet();
    }

    void close() {
        // A 2 s ACK timer the session left running can still give up on the current exchange
        // and advance the pid: let it run out on this link, not on the next test's connect.
        long end = System.currentTimeMillis() + 2100;
        waitFor(() -> System.currentTimeMillis() >= end);
        comm.close();
        reader.close();
    }

    /** Runs the main looper (where the SDK's results arrive) until cond holds, at most 10 s. */
    public static void waitFor(Callable<Boolean> cond) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (cond.call()) return;
                Thread.sleep(5);
            }
            assertTrue("timed out", cond.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Records the calls an SDK makes on listeners created by of(). */
    public static final class Calls {
        private final List<Object[]> calls = new ArrayList<>();

        @SuppressWarnings("unchecked")
        public <T> T of(Class<T> type) {
            return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
                if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
                synchronized (calls) {
                    Object[] c = new Object[1 + (args == null ? 0 : args.length)];
                    c[0] = m.getName();
                    if (args != null) System.arraycopy(args, 0, c, 1, args.length);
                    calls.add(c);
                }
                return null;
            });
        }

        /** Waits for the next call of that name, removes it and returns its arguments. */
        Object[] await(String method) {
            waitFor(() -> take(method, false) != null);
            Object[] c = take(method, true);
            return Arrays.copyOfRange(c, 1, c.length);
        }

        /** The only argument of the next call of that name. */
        public Object one(String method) {
            return await(method)[0];
        }

        public List<String> names() {
            List<String> n = new ArrayList<>();
            synchronized (calls) {
                for (Object[] c : calls) n.add((String) c[0]);
            }
            return n;
        }

        private Object[] take(String method, boolean remove) {
            synchronized (calls) {
                for (int i = 0; i < calls.size(); i++) {
                    if (calls.get(i)[0].equals(method)) return remove ? calls.remove(i) : calls.get(i);
                }
            }
            return null;
        }
    }
}
