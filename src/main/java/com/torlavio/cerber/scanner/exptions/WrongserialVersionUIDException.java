/*
 * Unchecked exception, named for a serialVersionUID mismatch, that wraps a message and a cause.
 */
package com.torlavio.cerber.scanner.exptions;

public class WrongserialVersionUIDException extends RuntimeException{
    public WrongserialVersionUIDException( String message, Throwable cause) {
        super(message, cause);
    }
}
