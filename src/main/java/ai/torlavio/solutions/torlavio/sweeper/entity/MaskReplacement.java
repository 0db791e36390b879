package ai.torlavio.solutions.torlavio.sweeper.entity;

import ai.fenvavio.documents.formats.txt.TxtEncoding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.Optional;

/**
 * How many mask replacements a save asked for and how many it used, with the
 * text encoding involved.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record MaskReplacement(
        int requested,
        int used,
        /**
         * The encoding's enum name, kept as a string so that a name this
         * version does not know still reads; {@code null} when there is none.
         */
        String encoding
) {

    public static MaskReplacement of(int requested, int used, Optional<TxtEncoding> encoding) {
        // An empty encoding is stored as null, which is what knownEncoding() reads back as empty.
        return new MaskReplacement(requested, used, encoding.map(Enum::name).orElse(null));
    }

    /**
     * The encoding, if this version knows it — a file a later version wrote
     * may name one this one does not know.
     */
    public Optional<TxtEncoding> knownEncoding() {
        // Matches by exact enum name; a null or unknown name gives empty rather than an error.
        return Arrays.stream(TxtEncoding.values()).filter(known -> known.name().equals(encoding)).findFirst();
    }
}
