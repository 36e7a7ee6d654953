/*
 * Builds reader commands as hex strings and wraps each exchange with an ACS smart-card reader in
 * an RxJava Observable. The reader I/O runs only when the Observable is subscribed, and again on
 * each new subscription. clear, print, initBackLight and initBuzzer send control commands to slot
 * 0 under one fixed control code, while readCard powers a slot, sets its protocol and then sends a
 * command to the card. All of them go through transmitTask, which emits the reply as a hex string
 * or the reader's exception as an error.
 */
package com.lorrara.android.mct;

import android.text.TextUtils;

import com.acs.smartcard.Reader;
import com.acs.smartcard.ReaderException;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public final class AcsReaderUtil {

    public static final int LOC_TOP_LEFT = 0;
    public static final int LOC_TOP_RIGHT = 1;
    public static final int LOC_BOTTOM_LEFT = 2;
    public static final int LOC_BOTTOM_RIGHT = 3;

    private static final String APDU_ID = "FFCA000000";
    private static final String CTL_BUZZER_SILENCE = "E00000210100";
    private static final String CTL_LCD_BACK_LIGHT = "FF0064FF00";
    private static final String CTL_CLR_LCD = "FF00600000";
    private static final String CTL_LCD_A = "FF0068";
    private static final String CTL_LCD_GB = "FF0069";
    /**
     * Control code passed to reader.control for every display, backlight and buzzer command;
     * readCard sets -1 instead, so transmitTask calls transmit.
     */
    private static final int IOCTL = 3500;

    /**
     * Position bytes for the two display rows, one per column from 0 to 15; print takes entry 0
     * for left placement and 8 or 16 minus the text length for right placement.
     */
    private static final String[] HEX_LCD_LOCATION_1 = {"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "0A", "0B", "0C", "0D", "0E", "0F"};
    private static final String[] HEX_LCD_LOCATION_2 = {"40", "41", "42", "43", "44", "45", "46", "47", "48", "49", "4A", "4B", "4C", "4D", "4E", "4F"};

    /**
     * Holds either the power-up answer or the caught exception, so the readCard step can choose
     * between onError and onNext.
     */
    private static class PowerResult {
        byte atr[];
        Exception e;
    }

    private static class SetProtocolResult {
        int activeProtocol;
        Exception e;
    }

    private static class TransmitParams {
        int slotNum;
        String commandString;
        int controlCode;
    }

    /**
     * A negative controlCode sends the bytes to the card in slotNum with transmit; zero or more
     * sends them to the reader with control under that code.
     */
    private static Observable.OnSubscribe<String> transmitTask(final Reader reader,
                                                               final TransmitParams params) {
        return new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                byte ioCommand[] = Utils.toByteArray(params.commandString);
                int ioCommandLength = ioCommand.length;

                // Fixed 300-byte reply buffer, whose size is passed to the reader as the maximum
                // reply length.
                byte ioResponse[] = new byte[300];
                int ioResponseLength;
                String retString;

                try {
                    if (params.controlCode < 0) {
                        ioResponseLength = reader.transmit(params.slotNum, ioCommand, ioCommandLength, ioResponse, ioResponse.length);
                        // Only the first ioResponseLength bytes are turned into hex, so unused
                        // buffer space is never emitted.
                        retString = Utils.byteArrayToHexString(ioResponse, ioResponseLength);
                    } else {
                        ioResponseLength = reader.control(params.slotNum, params.controlCode, ioCommand, ioCommandLength, ioResponse, ioResponse.length);
                        retString = Utils.byteArrayToHexString(ioResponse, ioResponseLength);
                    }
                } catch (Exception e) {
                    subscriber.onError(e);
                    // Returning here keeps onNext from firing after onError.
                    return;
                }
                subscriber.onNext(retString);
            }
        };
    }

    public static Observable<String> clear(Reader reader) {
        TransmitParams params = new TransmitParams();
        params.slotNum = 0;
        params.controlCode = IOCTL;
        params.commandString = CTL_CLR_LCD;
        return Observable.unsafeCreate(transmitTask(reader, params));
    }

    public static Observable<String> print(Reader reader, String text, int location) {
        // Empty or null text emits an empty string and sends nothing to the reader.
        if (TextUtils.isEmpty(text)) {
            return Observable.just("");
        }
        String command;
        if (location == LOC_TOP_LEFT) {
            byte[] gb = text.getBytes(Charset.forName("GBK"));
            // The length field counts GBK bytes, so two Chinese characters give "04", not "02".
            command = CTL_LCD_GB +
                    HEX_LCD_LOCATION_1[0] +
                    String.format("%02X", gb.length) +
                    Utils.byteArrayToHexString(gb);
        } else if (location == LOC_BOTTOM_LEFT) {
            byte[] a = text.getBytes(StandardCharsets.US_ASCII);
            command = CTL_LCD_A +
                    HEX_LCD_LOCATION_2[0] +
                    String.format("%02X", a.length) +
                    Utils.byteArrayToHexString(a);
        } else if (location == LOC_TOP_RIGHT) {
            byte[] gb = text.getBytes(Charset.forName("GBK"));
            // The offset counts characters while the length field counts GBK bytes; text longer
            // than 8 characters makes the index negative, so callers must keep it to 8 or fewer.
            command = CTL_LCD_GB +
                    HEX_LCD_LOCATION_1[8 - text.length()] +
                    String.format("%02X", gb.length) +
                    Utils.byteArrayToHexString(gb);
        } else {
            byte[] a = text.getBytes(StandardCharsets.US_ASCII);
            // Right-aligns on the second row, e.g. "abc" gives index 16 - 3 = 13, position "4D",
            // length "03"; text longer than 16 characters makes the index negative.
            command = CTL_LCD_A +
                    HEX_LCD_LOCATION_2[16 - text.length()] +
                    String.format("%02X", a.length) +
                    Utils.byteArrayToHexString(a);
        }
        TransmitParams params = new TransmitParams();
        params.slotNum = 0;
        params.controlCode = IOCTL;
        params.commandString = command;
        return Observable.unsafeCreate(transmitTask(reader, params));
    }

    public static Observable<String> readCard(final Reader reader, final int slotNum) {
        // Chains three steps with flatMap: warm-reset power, protocol selection, then the card
        // command, and an error in any step skips the rest. The power answer and the chosen
        // protocol are not passed on; flatMap only fixes the order.
        return Observable.unsafeCreate(new Observable.OnSubscribe<PowerResult>() {
            @Override
            public void call(Subscriber<? super PowerResult> subscriber) {
                PowerResult result = new PowerResult();
                try {
                    result.atr = reader.power(slotNum, Reader.CARD_WARM_RESET);
                } catch (Exception e) {
                    result.e = e;
                }
                if (result.e != null) {
                    subscriber.onError(result.e);
                } else {
                    subscriber.onNext(result);
                }
            }
        }).flatMap(new Func1<PowerResult, Observable<SetProtocolResult>>() {
            @Override
            public Observable<SetProtocolResult> call(PowerResult powerResult) {
                return Observable.unsafeCreate(new Observable.OnSubscribe<SetProtocolResult>() {

                    @Override
                    public void call(Subscriber<? super SetProtocolResult> subscriber) {
                        SetProtocolResult result = new SetProtocolResult();
                        try {
                            // Allows either T=0 or T=1 and stores the protocol the reader reports
                            // as active.
                            result.activeProtocol = reader.setProtocol(slotNum, Reader.PROTOCOL_T0 | Reader.PROTOCOL_T1);
                        } catch (ReaderException e) {
                            result.e = e;
                        }
                        if (result.e != null) {
                            subscriber.onError(result.e);
                        } else {
                            subscriber.onNext(result);
                        }
                    }
                });
            }
        }).flatMap(new Func1<SetProtocolResult, Observable<String>>() {
            @Override
            public Observable<String> call(SetProtocolResult setProtocolResult) {
                TransmitParams params = new TransmitParams();
                params.slotNum = slotNum;
                // -1 routes transmitTask to transmit, so this command goes to the card in slotNum
                // rather than to the reader.
                params.controlCode = -1;
                params.commandString = APDU_ID;
                return Observable.unsafeCreate(transmitTask(reader, params));
            }
        });
    }

    public static Observable<String> initBackLight(Reader reader) {
        TransmitParams params = new TransmitParams();
        params.slotNum = 0;
        params.controlCode = IOCTL;
        params.commandString = CTL_LCD_BACK_LIGHT;
        return Observable.unsafeCreate(transmitTask(reader, params));
    }

    public static Observable<String> initBuzzer(Reader reader) {
        TransmitParams params = new TransmitParams();
        params.slotNum = 0;
        params.controlCode = IOCTL;
        params.commandString = CTL_BUZZER_SILENCE;
        return Observable.unsafeCreate(transmitTask(reader, params));
    }
}
