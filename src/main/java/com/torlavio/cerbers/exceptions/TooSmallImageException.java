/*
 * Checked exception, carrying only a message, for an image that is too small.
 */
package com.torlavio.cerbers.exceptions;

public class TooSmallImageException extends Exception{
    public TooSmallImageException(String msg) {
        super(msg);
    }

}
