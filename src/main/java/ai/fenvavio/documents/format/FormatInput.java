package ai.fenvavio.documents.format;

import ai.fenvavio.documents.model.ModelBuilder;
import ai.fenvavio.documents.model.ModelKey;
import ai.fenvavio.documents.model.ModelOption;
import ai.fenvavio.documents.model.Sha256Digest;

import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The input handed to a format once its container is known; {@link DocumentFormat#read} runs
 * on it.
 *
 * <ul>
 * <li>{@link #bytes()} is the container's full byte array, and {@link #cancel()} a
 * cancellation check.</li>
 * <li>{@link #container()} is the container kind established from the bytes.</li>
 * <li>{@link #options()} are the conversion options - see {@link ModelOption}.</li>
 * </ul>
 */
public record FormatInput(byte[] bytes, ContainerKind container, Set<ModelOption> options, BooleanSupplier cancel) {

    /**
     * Rejects nulls up front so later reads and digests never hit a null field.
     */
    public FormatInput {
        Objects.requireNonNull(bytes, "bytes");
        Objects.requireNonNull(container, "container");
        Objects.requireNonNull(options, "options");
        Objects.requireNonNull(cancel, "cancel");
    }

    /**
     * A model builder keyed by the given format's name and version, this input's digest and
     * options, using the format's block rules.
     */
    public ModelBuilder toReadRequest(final DocumentFormat format) {
        // The key ties the model to the exact bytes: a SHA-256 over the whole array plus the
        // format name, version and options, so a change to any of them yields a different key.
        final ModelKey modelKey = new ModelKey(format.formatName(), format.versionNumber(), Sha256Digest.fromBytes(bytes), options);
        return new ModelBuilder(modelKey, format.contentHandling());
    }

    @Override
    public String toString() {
        // Reports only the kind and length so the document bytes never appear in logs.
        return "FormatInput[" + container + ", " + bytes.length + " bytes]";
    }
}
