/*
 * Declares the entry points of the starhand_rules native library, which is loaded once when the
 * class is first initialised, plus one Java helper. The native methods take strings, arrays or a
 * handle directly; the decay methods share a long handle that openDecay returns and the other
 * decay calls take.
 */
package com.welrenix.starhand;

import java.util.Map;

/** Static bridge to the native inspection rules library. */
final class InspectionRules {
    static { System.loadLibrary("starhand_rules"); }

    private InspectionRules() {
        // Static native bridge class.
    }

    static native String[] errors(String[] flat);
    static native boolean validMeasurement(String key, String value, String original);
    static native int renderReports(String[][] rows, boolean lppd, boolean rejects,
                                    InspectionPdf exporter, String filename);
    static native long openDecay(int original, String csv);
    static native void closeDecay(long handle);
    static native void updateDecay(long handle, String action, int value);
    static native String diagram(String input);
    static native String notes(String data);
    /**
     * Flattens the map into alternating key and value slots in the map's iteration order, so {a=1,
     * b=2} becomes [a, 1, b, 2]; an empty map gives an empty array.
     */
    static String[] fields(java.util.Map<String, String> values) {
        String[] flat = new String[values.size() * 2];
        int next = 0;
        for (var entry : values.entrySet()) {
            flat[next++] = entry.getKey();
            flat[next++] = entry.getValue();
        }
        return flat;
    }
    static native String[] commitDecay(long handle, String[] values);
    static native String[] cadastral(String[] flat, double[] latLon, String[][] features,
                                     boolean check, double tolerance);
    static native String[] warnings(String[] flat, String csv, int percent);
    static native String[] copyLastEdits(String[] previous);
    static native boolean copyLastWouldOverwrite(String[] current);
    static native String[] decayState(long handle);
}
