/*
 * Holds a model-assisted read as a JSON record and converts it to and from ModelSource. The of
 * method copies a source's fields and turns its optional encoding into the enum name, or null. The
 * toSource method reverses that, taking the SHA-256 digest as an argument because it is not stored
 * here. The olderVersionsReadOtherwise flag is written only when true.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity.session;

import ai.torlavio.solutions.torlavio.sweeper.entity.ModelSource;
import ai.fenvavio.documents.formats.txt.TxtEncoding;
import ai.fenvavio.documents.model.Sha256Digest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Arrays;
import java.util.Optional;

/**
 * The optional model-assisted read saved with a session; the encoding is stored by name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SavedModelRead(
        int readerModelVersion,
        String encoding,
        boolean encodingChosen,
        boolean encodingUncertain,
        boolean changesAccepted,
        @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean olderVersionsReadOtherwise) {

    public static SavedModelRead of(final ModelSource source) {
        // Stores the encoding as its enum name, or null when the source has none.
        return new SavedModelRead(
                source.readerModelVersion(),
                source.encoding().map(TxtEncoding::name).orElse(null),
                source.encodingChosen(),
                source.encodingUncertain(),
                source.changesAccepted(),
                source.olderVersionsReadOtherwise());
    }

    public Optional<ModelSource> toSource(final String sha256) {
        // Without a digest no ModelSource is built, so a null hash gives an empty result rather
        // than a partial source.
        if (sha256 == null) {
            return Optional.empty();
        }
        // Finds the stored name among the TxtEncoding constants. A null name, or one that no
        // current constant has, gives an empty encoding instead of the exception that valueOf
        // would throw.
        final Optional<TxtEncoding> saved = encoding == null ? Optional.empty()
                : Arrays.stream(TxtEncoding.values())
                        .filter(e -> e.name().equals(encoding))
                        .findFirst();
        return Optional.of(new ModelSource(
                readerModelVersion,
                new Sha256Digest(sha256),
                saved,
                encodingUncertain,
                encodingChosen,
                changesAccepted,
                olderVersionsReadOtherwise));
    }
}
