/*
 * Checked exception that wraps a failed email connection and its cause.
 */
package com.torlavio.cerbers.exceptions;

public class EmailConnectionFailedException extends Exception{
    public EmailConnectionFailedException(String message, Exception e) {
        super(message, e);
    }
}
