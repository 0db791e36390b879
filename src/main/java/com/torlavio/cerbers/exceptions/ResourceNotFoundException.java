/*
 * Unchecked exception, carrying only a message, for a resource that was not found.
 */
package com.torlavio.cerbers.exceptions;

public class ResourceNotFoundException extends RuntimeException{
    public ResourceNotFoundException(String msg) {
        super(msg);
    }
}
