package ai.torlavio.solutions.torlavio.sweeper.service.scan;

/** Thrown when the user cancels a running scan; it unwinds the scan before it returns a result. */
public class ScanCancelledException extends RuntimeException {

	/**
	 * Fixed message; the exception carries no scan details.
	 */
	public ScanCancelledException() {
		super("Scan cancelled by the user");
	}
}
