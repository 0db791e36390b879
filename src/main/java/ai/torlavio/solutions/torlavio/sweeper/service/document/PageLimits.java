package ai.torlavio.solutions.torlavio.sweeper.service.document;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.SaveNotices;

import java.util.Optional;
import java.util.OptionalInt;

/**
 * Limits a PDF is measured against: its file size, checked before it is loaded, and its page
 * count, checked once it is open. An empty limit means no limit.
 */
public record PageLimits(OptionalInt maxBytes, OptionalInt maxPages) {

    public static final PageLimits UNLIMITED = new PageLimits(OptionalInt.empty(), OptionalInt.empty());

    public PageLimits {
        // Zero or a negative number is refused here, so an empty limit is the only way to say "no
        // limit".
        if ((maxBytes.isPresent() && maxBytes.getAsInt() <= 0)
                || (maxPages.isPresent() && maxPages.getAsInt() <= 0)) {
            throw new IllegalArgumentException("A PDF limit is a positive number: " + maxBytes + ", " + maxPages);
        }
    }

    /** The refusal message when the file is past the size limit. */
    Optional<String> checkBytes(final String fileName, final long actual) {
        if (maxBytes.isEmpty()) {
            return Optional.empty();
        }
        // maxBytes is counted in megabytes, not bytes: a value of 5 allows a file of five
        // megabytes.
        return FileSizeLimit.ofMegabytes(maxBytes.getAsInt()).checkSize(fileName, actual);
    }

    Optional<String> checkPages(final String fileName, final int actual) {
        // A page count equal to the limit still passes; only a count above it is refused.
        if (maxPages.isEmpty() || actual <= maxPages.getAsInt()) {
            return Optional.empty();
        }
        return Optional.of(SaveNotices.tooLargeMessage(fileName, maxPages.getAsInt() + " stron"));
    }

    public OptionalInt getBytes() {
        return maxBytes;
    }

    public OptionalInt getPages() {
        return maxPages;
    }
}
