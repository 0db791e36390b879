/*
 * Checked exception for zip failures that carries a message and the causing exception.
 */
package com.torlavio.cerber.scanner.exptions;

public class ZipException extends Exception{
    public ZipException( String message, Exception e) {
        super(message, e);
    }
}
