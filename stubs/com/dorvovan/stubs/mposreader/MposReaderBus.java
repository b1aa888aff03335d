package com.dorvovan.stubs.mposreader;

import de.greenrobot.event.EventBus;

import java.io.OutputStream;

import org.fenvivio.EventRead;

/**
 * Stand-in for the external mPOS card reader (device side of the frame protocol): its link to a
 * host that reads through the event bus. The device's chunks are posted from its own thread as
 * EventRead.L0ReadDone, as a transport's read loop does; the returned stream is what the host
 * writes to (e.g. in Event.SPPInitOutStream).
 */
public final class MposReaderBus {
    private MposReaderBus() {
    }

    public static OutputStream attach(MposReader reader) {
        reader.setSink(new MposReader.Sink() {
            @Override
            public void send(byte[] chunk) {
                EventBus.getDefault().post(new EventRead.L0ReadDone(chunk));
            }
        });
        return reader.hostOut();
    }
}
