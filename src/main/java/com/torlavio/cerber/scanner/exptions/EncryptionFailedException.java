/*
 * Unchecked exception that wraps an encryption failure together with its cause.
 */
package com.torlavio.cerber.scanner.exptions;

public class EncryptionFailedException extends RuntimeException {

	public EncryptionFailedException( String message, Throwable e) {
		super(message, e);

	}

}
