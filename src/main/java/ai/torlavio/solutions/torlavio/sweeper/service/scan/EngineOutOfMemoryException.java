package ai.torlavio.solutions.torlavio.sweeper.service.scan;

/**
 * The native engine ran out of memory scanning page {@code pageIndex}.
 *
 * <p>{@link HeadlessScanService} treats it like an {@link OutOfMemoryError}: the scan ends.
 */
public class EngineOutOfMemoryException extends RuntimeException {

    public EngineOutOfMemoryException(int pageIndex) {
        // The index is zero-based but the message counts from one, so page index 0 reads as page
        // 1.
        super("The engine ran out of memory on page " + (pageIndex + 1));
    }
}
