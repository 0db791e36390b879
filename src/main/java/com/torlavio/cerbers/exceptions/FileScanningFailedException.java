/*
 * Checked exception that wraps a file scanning failure and its cause.
 */
package com.torlavio.cerbers.exceptions;

public class FileScanningFailedException extends Exception {
    public FileScanningFailedException(String message, Exception e) {
        super(message, e);
    }


}
