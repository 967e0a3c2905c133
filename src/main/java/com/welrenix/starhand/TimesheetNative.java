/*
 * Declares the timesheet entry points implemented in the starhand_rules native library. The
 * library is loaded when the class is first used, and drawPage receives the TimesheetPdf instance
 * to render into.
 */
package com.welrenix.starhand;

final class TimesheetNative {
    static {
        System.loadLibrary("starhand_rules");
    }

    /**
     * The class only holds static natives, so it is never instantiated.
     */
    private TimesheetNative() {}

    static native int quarters(String ending);

    static native String defaultEnding(String ending);

    static native boolean validEnding(String name, String ending);

    static native boolean validName(String name);

    static native String nameKey(String name);

    static native int pageCount(int recordCount);

    static native String format(int seconds);

    static native String total(int[] records);

    static native void drawPage(
            String bid,
            String ending,
            String displayedEnding,
            String name,
            String[] fieldIds,
            int[] records,
            int startDay,
            int quarters,
            TimesheetPdf pdf);
}
