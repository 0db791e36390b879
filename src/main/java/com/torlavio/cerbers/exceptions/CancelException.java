/*
 * Unchecked exception, carrying only a message, that signals a cancelled operation.
 */
package com.torlavio.cerbers.exceptions;

public class CancelException extends RuntimeException{
    public CancelException(String msg){super(msg);}

}
