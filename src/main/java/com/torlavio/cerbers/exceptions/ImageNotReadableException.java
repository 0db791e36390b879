/*
 * Checked exception, carrying only a message, for an image that cannot be read.
 */
package com.torlavio.cerbers.exceptions;

public class ImageNotReadableException extends Exception{
    public ImageNotReadableException(String msg) {
        super(msg);
    }
}
