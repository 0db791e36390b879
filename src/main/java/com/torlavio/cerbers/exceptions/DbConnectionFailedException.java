/*
 * Checked exception that wraps a failed database connection and its cause.
 */
package com.torlavio.cerbers.exceptions;

public class DbConnectionFailedException extends Exception{
    public DbConnectionFailedException(String message, Exception e) {
        super(message, e);
    }
}
