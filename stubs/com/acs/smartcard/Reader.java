// Stand-in for ACS's USB smart card reader (com.acs.smartcard, served by no registry): a reader
// with one slot that answers GET DATA (FF CA 00 00 00) with the present card's UID and 90 00, and
// accepts LCD, backlight and buzzer control commands, logging them as hex. putCard puts a card on
// the opened reader, for runs and tests.
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Arrays;

/**
 * Opening records this reader in a static field so putCard can reach it; unlike the ACS library,
 * nothing here talks to USB, and card state changes only through putCard and close.
 */
public class Reader {

    public static final int CARD_ABSENT = 1;
    public static final int CARD_PRESENT = 2;
    public static final int CARD_WARM_RESET = 2;
    public static final int PROTOCOL_T0 = 1;
    public static final int PROTOCOL_T1 = 2;

    private static final String TAG = "AcsReader";
    private static final int VENDOR_ACS = 0x072F;
    private static final byte[] GET_UID = {(byte) 0xFF, (byte) 0xCA, 0, 0, 0};
    private static final byte[] ATR = {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    private static final byte[] SW_NOT_SUPPORTED = {0x6A, (byte) 0x81};

    private static Reader opened;

    private UsbDevice device;
    private OnStateChangeListener listener;
    private byte[] cardUid;
    private boolean powered;

    public interface OnStateChangeListener {
        void onStateChange(int slotNum, int prevState, int currState);
    }

    public Reader(UsbManager manager) {
    }

    /**
     * Puts a card with this UID on the opened reader and tells its listener, as a tap would.
     */
    public static void putCard(byte[] uid) {
        if (opened == null) {
            throw new IllegalStateException("no reader is open");
        }
        opened.cardUid = uid.clone();
        opened.powered = false;
        if (opened.listener != null) {
            opened.listener.onStateChange(0, CARD_ABSENT, CARD_PRESENT);
        }
    }

    public boolean isSupported(UsbDevice device) {
        return device.getVendorId() == VENDOR_ACS;
    }

    public void open(UsbDevice device) {
        this.device = device;
        opened = this;
        Log.i(TAG, "open " + device.getDeviceName());
    }

    public void close() {
        Log.i(TAG, "close " + (device == null ? "" : device.getDeviceName()));
        device = null;
        cardUid = null;
        if (opened == this) {
            opened = null;
        }
    }

    public UsbDevice getDevice() {
        return device;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The slot and action are ignored, so every call powers the card and returns the same ATR; in
     * the ACS library a power-down action turns the card off instead.
     */
    public byte[] power(int slotNum, int action) throws ReaderException {
        checkCard();
        powered = true;
        return ATR.clone();
    }

    public int setProtocol(int slotNum, int preferredProtocols) throws ReaderException {
        checkCard();
        if (!powered) {
            throw new ReaderException("card is not powered");
        }
        return (preferredProtocols & PROTOCOL_T1) != 0 ? PROTOCOL_T1 : PROTOCOL_T0;
    }

    public int transmit(int slotNum, byte[] sendBuffer, int sendBufferLength,
                        byte[] recvBuffer, int recvBufferLength) throws ReaderException {
        checkCard();
        byte[] command = Arrays.copyOf(sendBuffer, sendBufferLength);
        if (!Arrays.equals(command, GET_UID)) {
            return answer(recvBuffer, SW_NOT_SUPPORTED);
        }
        byte[] response = Arrays.copyOf(cardUid, cardUid.length + SW_OK.length);
        System.arraycopy(SW_OK, 0, response, cardUid.length, SW_OK.length);
        return answer(recvBuffer, response);
    }

    public int control(int slotNum, int controlCode, byte[] inBuffer, int inBufferLength,
                       byte[] outBuffer, int outBufferLength) throws ReaderException {
        if (device == null) {
            throw new ReaderException("reader is not open");
        }
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < inBufferLength; i++) {
            hex.append(String.format("%02X", inBuffer[i]));
        }
        Log.i(TAG, "control " + controlCode + " " + hex);
        return answer(outBuffer, SW_OK);
    }

    private void checkCard() throws ReaderException {
        if (device == null) {
            throw new ReaderException("reader is not open");
        }
        if (cardUid == null) {
            throw new ReaderException("no card");
        }
    }

    private static int answer(byte[] buffer, byte[] response) {
        System.arraycopy(response, 0, buffer, 0, response.length);
        return response.length;
    }
}
