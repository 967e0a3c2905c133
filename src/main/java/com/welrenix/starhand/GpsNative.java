/*
 * Declares the native receiver interface backed by the starhand_rules library. A handle returned
 * by open or openConfigured is passed to feed, snapshot and satelliteStatus, and is then released
 * with close.
 */
package com.welrenix.starhand;

/** Small JNI bridge into the native receiver code. */
final class GpsNative {
    static {
        // Loaded once when the class initializes, so a missing library fails on first use of any
        // member.
        System.loadLibrary("starhand_rules");
    }

    private GpsNative() {}

    /** Starts a stream parser with no stationary speed threshold. */
    static long open(boolean mainTalker, boolean qzss) {
        return openConfigured(mainTalker, qzss, 0.0);
    }
    static native long openConfigured(boolean mainTalker, boolean qzss, double stationarySpeedThresholdKph);
    static native int feed(long handle, byte[] bytes, int count);
    static native String[] snapshot(long handle);

    static native void satelliteStatus(long handle, float[] values);
    static native void close(long handle);
    static native boolean likelyReceiver(String name);

    static native double[] freshCoordinates(String older, String intermediate, String newer);
}
