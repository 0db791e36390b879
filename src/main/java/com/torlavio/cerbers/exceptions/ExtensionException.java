/*
 * Checked exception, carrying only a message, for a problem with a file extension.
 */
package com.torlavio.cerbers.exceptions;

public class ExtensionException extends Exception {

    public ExtensionException(String msg) {
        super(msg);
    }
}
