/*
 * Checked exception that checkPin throws for a wrong or blocked PIN.
 */
package com.valrevia.exception;

public class PinException extends Exception {

    public PinException(String message) {
        super(message);
    }
}
