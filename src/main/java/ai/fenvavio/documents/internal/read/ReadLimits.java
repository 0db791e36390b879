/*
 * Groups fixed read limits as constants on a class that cannot be instantiated; MAX_TEXT_LENGTH
 * evaluates to 102400 and MAX_BYTES to 1073741824.
 */
package ai.fenvavio.documents.internal.read;

/** Fixed limits used while reading documents. */
public final class ReadLimits {
	public static final int MAX_NODES = 1000;

	public static final int MAX_NAME_LENGTH = 256;

	public static final int MAX_TEXT_LENGTH = 100 * 1024;

	public static final double TOLERANCE = 0.001d;

	public static final long MAX_BYTES = 1024L * 1024L * 1024L;

	private ReadLimits() {
	}
}
