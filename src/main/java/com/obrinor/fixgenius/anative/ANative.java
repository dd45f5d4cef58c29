package com.obrinor.fixgenius.anative;

/**
 * Load the shared library and expose the get
 * parameter method.
 */

public class ANative {

    private static String TAG;
    static {
        System.loadLibrary("native-lib");
        TAG = "ANative";
    }

    /**
     * Implemented in native-lib, which the static block loads when the class is first initialized.
     */
    public native String getParameter(int index);
}
