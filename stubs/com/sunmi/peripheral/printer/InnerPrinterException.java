// Stand-in for Sunmi's printer library, which no registry serves: see InnerPrinterManager.
package com.sunmi.peripheral.printer;

public class InnerPrinterException extends Exception {
}
