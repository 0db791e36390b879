package com.torlavio.ai.contract;

/**
 * The vocabulary a contract names, identified by its name and version.
 */
public interface Vocabulary {

	String name();

	String version();

	/** Whether this vocabulary produces the given token type. */
	boolean produces(String type);
}
