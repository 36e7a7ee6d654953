// Stand-in for the terminal's inner printer (Sunmi's printer library is served by no registry):
// it prints to the log, so that a run can read what was printed.
package com.sunmi.peripheral.printer;

import android.os.RemoteException;
import android.util.Log;

public class SunmiPrinterService {

    static final String TAG = "SunmiPrinter";

    public void printTextWithFont(String text, String typeface, float fontSize, Object callback)
            throws RemoteException {
        // Never calls the callback, so no print result arrives.
        Log.i(TAG, "print [font " + typeface + ", size " + fontSize + "]\n" + text);
    }
}
