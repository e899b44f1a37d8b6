/*
 * Checked exception that EcdsaApplet throws when wirteSync gives no answer.
 */
package com.valrevia.exception;

public class BleStateException extends Exception {

    public BleStateException(String message) {
        super(message);
    }
}
