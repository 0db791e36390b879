/*
 * Unchecked exception for configuration file problems, with a message and an optional cause.
 */
package com.torlavio.cerber.scanner.exptions;

public class ConfigurationFileProblemException extends RuntimeException {

	public ConfigurationFileProblemException(String message, Throwable e) {
		super(message, e);
	}
	public ConfigurationFileProblemException(String message) {
		super(message);
	}

}
