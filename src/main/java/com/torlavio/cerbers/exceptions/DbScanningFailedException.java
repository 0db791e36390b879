/*
 * Checked exception that wraps a database scanning failure and its cause.
 */
package com.torlavio.cerbers.exceptions;

public class DbScanningFailedException extends Exception {
    public DbScanningFailedException(String message, Exception e) {
        super(message, e);
    }


}
