/*
 * Turns the platform's NMEA callbacks into a blocking byte stream. Callbacks on the given handler
 * queue each sentence as one ASCII line, and readers take lines from the queue and copy them out,
 * possibly in several pieces. Two empty marker arrays, told apart only by identity, stand for end
 * of stream and for a satellite status update. The constructor registers the listeners; close
 * removes them and wakes any waiting reader.
 */
package com.welrenix.starhand;

import android.location.GnssStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;

/** Exposes the built-in GNSS receiver's NMEA sentences as an input stream. */
final class InternalGnssStream extends InputStream {
    /**
     * Data lines always end in "\n" and so are never empty, which keeps the two empty markers
     * apart from real data.
     */
    private static final byte[] END = {};
    private static final byte[] STATUS = {};
    private final LocationManager manager;
    /**
     * The queue holds at most 128 lines; offer drops new sentences when it is full instead of
     * blocking the callback thread.
     */
    private final ArrayBlockingQueue<byte[]> messages = new ArrayBlockingQueue<>(128);
    /**
     * Starting as END with offset 0 makes the first read take a line from the queue.
     */
    private byte[] current = END;
    private int offset;
    private volatile GnssStatus status;
    private volatile boolean closed;
    private volatile boolean receivingFailed;

    private final LocationListener activate = location -> {
        // Requesting location updates keeps the GPS provider active; only NMEA output is read.
    };
    private final OnNmeaMessageListener nmea = (sentence, timestamp) -> {
        // Sentences longer than 4096 characters are dropped, as are any that arrive after close.
        if (closed || sentence == null || sentence.length() > 4096) return;
        try {
            messages.offer((sentence + "\n").getBytes(StandardCharsets.US_ASCII));
        } catch (OutOfMemoryError error) {
            // The queue is emptied and END offered so that a waiting reader wakes up and then sees
            // the failure flag.
            receivingFailed = true;
            messages.clear();
            messages.offer(END);
        }
    };
    private final GnssStatus.Callback satellites = new GnssStatus.Callback() {
        @Override public void onSatelliteStatusChanged(GnssStatus latest) {
            if (closed) return;
            status = latest;
            // The marker is queued only when the queue is empty, so status updates never crowd out
            // sentences.
            if (messages.isEmpty()) messages.offer(STATUS);
        }
    };

    InternalGnssStream(LocationManager manager, Handler handler, boolean needsStatus)
            throws IOException {
        this.manager = manager;
        if (manager == null || !manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            throw new IOException("Enable Location in Android Settings to use built-in GNSS.");
        try {
            if (needsStatus) {
                // Status is optional: if registration fails, satelliteStatus keeps returning null
                // and the stream still works.
                try { manager.registerGnssStatusCallback(satellites, handler); }
                catch (RuntimeException ignored) { }
            }
            manager.addNmeaListener(nmea, handler);
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0F,
                    activate, handler.getLooper());
        } catch (RuntimeException | OutOfMemoryError error) {
            // Any failure inside close is swallowed so that the original error is the one thrown.
            try { close(); } catch (RuntimeException | OutOfMemoryError ignored) { }
            throw error;
        }
    }

    GnssStatus satelliteStatus() { return status; }

    @Override public int read() throws IOException {
        byte[] one = new byte[1];
        // The mask returns the byte as 0 to 255, so only end of stream gives -1.
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override public int read(byte[] target, int start, int length) throws IOException {
        int read;
        // A status wake-up makes readChunk return 0; looping hides it, because InputStream callers
        // expect 0 only for a zero length.
        do read = readChunk(target, start, length); while (length > 0 && read == 0);
        return read;
    }

    int readDiagnostics(byte[] target) throws IOException {
        // Unlike read, this returns 0 on a status update so the caller can check satelliteStatus
        // without waiting for the next sentence.
        return readChunk(target, 0, target.length);
    }

    private int readChunk(byte[] target, int start, int length) throws IOException {
        if (length == 0) return 0;
        // The failure flag is checked before closed, so a memory failure is reported instead of a
        // plain end of stream.
        if (receivingFailed) throw new IOException("Not enough memory to receive GPS data.");
        if (closed) return -1;
        if (offset == current.length) {
            try {
                current = messages.take();
            } catch (InterruptedException error) {
                // The interrupt flag is set again so the caller can still see it.
                Thread.currentThread().interrupt();
                throw new IOException("GNSS read interrupted.", error);
            }
            offset = 0;
            if (receivingFailed) throw new IOException("Not enough memory to receive GPS data.");
            // After close, whatever was taken is discarded and the stream ends.
            if (closed || current == END) return -1;
            if (current == STATUS) return 0;
        }
        int copied = Math.min(length, current.length - offset);
        System.arraycopy(current, offset, target, start, copied);
        offset += copied;
        return copied;
    }

    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        // Drop queued data and wake a blocked reader with the end marker.
        messages.clear();
        messages.offer(END);
        try {
            // The nested finally blocks make sure each remaining removal is still attempted when
            // an earlier one throws.
            manager.unregisterGnssStatusCallback(satellites);
        } finally {
            try {
                manager.removeNmeaListener(nmea);
            } finally {
                manager.removeUpdates(activate);
            }
        }
    }
}
