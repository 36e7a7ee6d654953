// Stand-in for ACS's smart card reader library, which no registry serves: see Reader.
package com.acs.smartcard;

public class ReaderException extends Exception {

    public ReaderException(String message) {
        super(message);
    }
}
