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

    static native int quarters(String text);

    static native String defaultEnding(String today);

    static native boolean validEnding(String ending, String today);

    static native boolean validName(String name);

    static native String nameKey(String name);

    static native int pageCount(int rowCount);

    static native String format(int quarters);

    static native String total(int[] quarters);

    static native void drawPage(
            String ending,
            String job,
            String customer,
            String notes,
            String[] names,
            int[] quarters,
            int page,
            int pageCount,
            TimesheetPdf pdf);
}
