package ai.torlavio.solutions.torlavio.sweeper.service.scan;

import ai.torlavio.solutions.commons.report.Status;

import lombok.Getter;

/**
 * The scanning engine did not complete the file: it reported the given {@linkplain Status}, or it returned no result at all ({@code null}).
 */
public class ScanFailedException extends RuntimeException {

	@Getter
	private final transient Status status;

	/**
	 * A null status is allowed and means the engine returned no result; getStatus then returns
	 * null.
	 */
	public ScanFailedException(final Status status) {
		super(messageFor(status));
		this.status = status;
	}

	private static String messageFor(final Status status) {

		return status == null ? "The scanning engine returned no result for the file"
				: "The scanning engine did not finish the file. It reported " + status;
	}
}
