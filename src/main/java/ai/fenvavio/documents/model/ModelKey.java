package ai.fenvavio.documents.model;

import java.util.Objects;
import java.util.Set;

/**
 * What a {@link DocumentModel} is the model of.
 *
 * @param format the input format identifier
 * @param version the version
 * @param digest SHA-256 digest of the input bytes
 * @param options the options
 */
public record ModelKey(String format, int version, Sha256Digest digest, Set<ModelOption> options) {

    /** Rejects null components and copies the options. */
    public ModelKey {
        Objects.requireNonNull(format, "format");
        Objects.requireNonNull(digest, "sha256");
        // Copying makes the key's option set immutable and rejects a null option.
        options = Set.copyOf(Objects.requireNonNull(options, "options"));
    }
}
