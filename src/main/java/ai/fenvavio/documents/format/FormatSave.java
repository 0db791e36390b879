package ai.fenvavio.documents.format;

import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.Sha256Digest;
import ai.fenvavio.documents.plan.MaskPlan;
import ai.fenvavio.documents.save.MetadataChoice;
import ai.fenvavio.documents.save.SaveRefusal;
import ai.fenvavio.documents.save.SaveRequest;

import java.nio.file.Path;
import java.util.Objects;

/**
 * The request {@link DocumentFormat#save} acts on, wrapping a checked {@link SaveRequest}.
 *
 * <p>{@link #attempt} is the only way a {@link FormatSave} exists. It refuses when the save was
 * cancelled, when the source bytes do not match the model, when the plan's key does not match
 * the model, or when the plan refused any addresses.
 *
 * @see DocumentFormat#save(FormatSave)
 */
public final class FormatSave {

    private final SaveRequest request;

    /**
     * Private so every instance has passed the checks in attempt.
     */
    private FormatSave(final SaveRequest request) {
        this.request = request;
    }

    /** The outcome of an attempt: a save, or the reason it was refused. */
    public sealed interface FormatOutcome permits SavedOutcome, RefusedOutcome {
    }

    /** A request to save. */
    public record SavedOutcome(FormatSave save) implements FormatOutcome {

        public SavedOutcome {
            Objects.requireNonNull(save, "save");
        }
    }

    /** Why a save was refused. */
    public record RefusedOutcome(SaveRefusal reason) implements FormatOutcome {

        public RefusedOutcome {
            Objects.requireNonNull(reason, "reason");
        }
    }

    /**
     * Checks the request and builds a save from it, or names the reason it is refused.
     */
    public static FormatOutcome attempt(final SaveRequest request) {
        // Checked first so a cancelled save does no hashing.
        if (request.cancel().getAsBoolean()) {
            return new RefusedOutcome(SaveRefusal.CANCELLED);
        }

        final DocumentModel document = request.model();
        // Rehashes the source so bytes changed since the model was built are refused rather than
        // rewritten.
        if (!Sha256Digest.fromBytes(request.source()).equals(document.getSourceDigest())) {
            return new RefusedOutcome(SaveRefusal.SOURCE_CHANGED);
        }

        // A plan built for another model key is refused even when the source matches.
        if (!request.plan().key().equals(document.getInfo())) {
            return new RefusedOutcome(SaveRefusal.PLAN_MISMATCH);
        }

        // Any refused address refuses the whole save.
        if (!request.plan().refused().isEmpty()) {
            return new RefusedOutcome(SaveRefusal.ADDRESSES_REFUSED);
        }

        // Reached only when all four checks pass.
        return new SavedOutcome(new FormatSave(request));
    }

    /** The model the outputs are built from. */
    public DocumentModel document() {
        return request.model();
    }

    /** The plan carrying the settled changes. */
    public MaskPlan plan() {
        return request.plan();
    }

    /** The metadata choice made for the save. */
    public MetadataChoice metadata() {
        return request.metadata();
    }

    /** The source bytes being rewritten. */
    public byte[] bytes() {
        // Returns the request's array as held, not a copy.
        return request.source();
    }

    /** The file being written. */
    public Path outputPath() {
        return request.target();
    }

    /**
     * Whether the save has been cancelled.
     */
    public boolean cancelRequested() {
        // Reads the supplier again on each call, so a cancel after attempt is still seen.
        return request.cancel().getAsBoolean();
    }

    @Override
    public String toString() {
        return "FormatSave[" + request + "]";
    }
}
