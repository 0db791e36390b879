/*
 * Unchecked exception, carrying only a message, for a scene that failed to load.
 */
package com.torlavio.cerbers.exceptions;

public class LoadingSceneFailedException extends RuntimeException {
    public LoadingSceneFailedException(String msg) {
        super(msg);
    }

}
