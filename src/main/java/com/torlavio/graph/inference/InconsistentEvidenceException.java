/*
 * Unchecked exception for inconsistent evidence; handlers catching IllegalStateException also
 * catch it.
 */
package com.torlavio.graph.inference;

import java.io.Serial;

public class InconsistentEvidenceException extends IllegalStateException {

	@Serial
	private static final long serialVersionUID = 3244912284561055902L;

	public InconsistentEvidenceException(String s) {
		super(s);
	}

}
