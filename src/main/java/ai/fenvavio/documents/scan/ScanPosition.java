package ai.fenvavio.documents.scan;

import java.util.Objects;

/**
 * A position of a hit in the scan text.
 *
 * @param line    the scan-text line this position is found on
 * @param column  the character column of this position
 * @param offset  the scan-text character offset of this position
 * @param text    the text at this position
 */
public record ScanPosition(int line, int column, int offset, String text) {

    public ScanPosition {
        // Line, column and offset are not range-checked here.
        Objects.requireNonNull(text, "text");
    }

    @Override
    public String toString() {
        return ScanPosition.class.getSimpleName() + "[" + line + ", " + column + ", " + offset + "]";
    }
}
