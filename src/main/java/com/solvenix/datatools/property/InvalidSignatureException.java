/*
 * Checked IOException subtype that PropertyData.verifySignatureThrow raises when the stored
 * signature does not match the data.
 */
package com.solvenix.datatools.property;

import java.io.IOException;

public class InvalidSignatureException extends IOException {
    /**
     * Constructor for a signature exception
     */
    public InvalidSignatureException() {
        super();
    }

    public InvalidSignatureException(String message) {
        super(message);
    }
}
