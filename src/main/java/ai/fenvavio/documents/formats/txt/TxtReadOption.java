package ai.fenvavio.documents.formats.txt;

import ai.fenvavio.documents.model.ModelOption;

import java.util.Arrays;
import java.util.Optional;

/**
 * The encodings a caller may choose for reading a txt document.
 */
public enum TxtReadOption implements ModelOption {
    /** UTF-8. */
    UTF_8(TxtEncoding.UTF_8),

    /** The Windows-1250 code page. */
    WINDOWS_1250(TxtEncoding.WINDOWS_1250),

    /** ISO-8859-2. */
    ISO_8859_2(TxtEncoding.ISO_8859_2);

    /**
     * The UTF-16 encodings have no option, so they can be recorded on a model but never chosen
     * through this enum.
     */
    private final TxtEncoding encoding;

    TxtReadOption(TxtEncoding encoding) {
        this.encoding = encoding;
    }

    /**
     * Returns the encoding this option chooses.
     *
     * @return the encoding
     */
    public TxtEncoding encoding() {
        return encoding;
    }

    /**
     * Returns the option for an encoding, when one exists.
     *
     * @param encoding the encoding to look up
     * @return the matching option, or empty when none
     */
    public static Optional<TxtReadOption> of(TxtEncoding encoding) {
        // Returns empty for UTF_16_LITTLE_ENDIAN and UTF_16_BIG_ENDIAN, and for null.
        return Arrays.stream(values())
                .filter(option -> option.encoding == encoding)
                .findFirst();
    }
}
