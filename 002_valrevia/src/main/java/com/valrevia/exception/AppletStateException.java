/*
 * Checked exception that EcdsaApplet throws for short answers or unaccepted status words.
 */
package com.valrevia.exception;

public class AppletStateException extends Exception {

    public AppletStateException(String message) {
        super(message);
    }
}
