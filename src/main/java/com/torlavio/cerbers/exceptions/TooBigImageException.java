/*
 * Checked exception, carrying only a message, for an image that is too big.
 */
package com.torlavio.cerbers.exceptions;

public class TooBigImageException extends Exception{
    public TooBigImageException(String msg) {
        super(msg);
    }

}
