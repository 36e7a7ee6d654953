// Stand-in for Sunmi's printer library (com.sunmi.peripheral.printer, served by no registry):
// binding connects the callback to a stand-in printer at once; unbinding disconnects it.
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.util.Log;

public class InnerPrinterManager {

    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public void bindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        Log.i(SunmiPrinterService.TAG, "printer bound");
        // Connects before bindService returns, whereas Sunmi's library connects later through an
        // Android service binding.
        callback.onConnected(new SunmiPrinterService());
    }

    public void unBindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        Log.i(SunmiPrinterService.TAG, "printer unbound");
        callback.onDisconnected();
    }
}
