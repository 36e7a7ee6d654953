// Stand-in for Sunmi's printer library, which no registry serves: see InnerPrinterManager.
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {

    public abstract void onConnected(SunmiPrinterService service);

    public abstract void onDisconnected();
}
