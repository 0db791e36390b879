/*
 * Checked exception that wraps an encryption failure with its underlying cause.
 */
package com.torlavio.cerbers.exceptions;

public class EncryptionFailedException extends Exception{
    public EncryptionFailedException(String message, Exception e) {
        super(message, e);
    }
}
