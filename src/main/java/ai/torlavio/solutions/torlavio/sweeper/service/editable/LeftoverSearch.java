package ai.torlavio.solutions.torlavio.sweeper.service.editable;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;
import ai.fenvavio.documents.DocumentFacade;
import ai.fenvavio.documents.exception.MaskingException;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.plan.MaskPlan;
import ai.fenvavio.documents.read.ReadOutcome;
import ai.fenvavio.documents.read.ReadRequest;
import ai.fenvavio.documents.save.LeftoverEntry;
import ai.fenvavio.documents.save.LeftoverOutcome;
import ai.fenvavio.documents.save.LeftoverRefusal;
import ai.fenvavio.documents.save.LeftoverRequest;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

/**
 * The leftover search: once the masked file is saved, it tells what of the masked text still
 * stands in it.
 */
@Slf4j
public final class LeftoverSearch {

    /**
     * A function stands in for the engine so a search can be built over anything that answers a
     * request.
     */
    private final Function<LeftoverRequest, LeftoverOutcome> search;

    /** The search over the document's own engine. */
    public LeftoverSearch(final DocumentFacade documentFacade) {
        // A null facade fails here, with the message "masking", before a method reference is made
        // from it.
        this(Objects.requireNonNull(documentFacade, "masking")::findLeftovers);
    }

    /** The search over any search function. */
    LeftoverSearch(final Function<LeftoverRequest, LeftoverOutcome> search) {
        this.search = Objects.requireNonNull(search, "search");
    }

    /**
     * A search that reads a {@code DOCX} save back once and reports no leftovers.
     */
    static LeftoverSearch create(final DocumentFacade documentFacade) {
        Objects.requireNonNull(documentFacade, "masking");
        return new LeftoverSearch(request -> {
            // Only a DOCX save is read back; every other type passes without a check.
            if (DocumentTypes.typeOfExtension(request.model().getInfo().format()) == DocumentType.DOCX)
                checkReadBack(documentFacade, request);
            // This search always reports no leftovers, whatever was read.
            return new LeftoverOutcome.Found(List.of());
        });
    }

    /** It opens, or the whole search fails here. */
    private static void checkReadBack(final DocumentFacade documentFacade, final LeftoverRequest request) {
        final DocumentModel model = request.model();
        final ReadOutcome read;
        try {
            // The read uses the original file and options but the saved bytes, so it tests that
            // the save opens as the same format.
            read = documentFacade.read(new ReadRequest(
                    request.saved(), model.getInfo().format(), model.getInfo().options(), request.cancel()));
        } catch (final RuntimeException e) {
            log.warn("The saved copy does not open: its read failed.", e);
            // The exception is rethrown after logging, so the caller sees the failure of the read
            // itself.
            throw e;
        }
        if (read instanceof ReadOutcome.Failed failed) {
            log.warn("The saved copy does not open: its read was refused ({}.{}).",
                    failed.reason().getClass().getSimpleName(), failed.reason().name());
            // A refused read becomes an exception, so the search never returns a result for a save
            // that fails to open.
            throw new MaskingException("The saved copy does not read back in its format");
        }
    }

    /**
     * What the saved output still keeps of the masked text. A refusal fails the search; a cancelled
     * one is a bug, since nothing cancels this search.
     */
    public List<LeftoverEntry> findLeftovers(final DocumentModel model, final MaskPlan plan,
                                             final byte[] saved) {
        // The request always carries a token that never cancels, so a CANCELLED refusal should not
        // occur.
        return switch (search.apply(new LeftoverRequest(model, plan, saved, MaskingPlans.NEVER_CANCELLED))) {
            case LeftoverOutcome.Found found -> found.leftovers();
            case LeftoverOutcome.Refused refused -> throw refusalError(refused.reason());
        };
    }

    /**
     * Built but not thrown here, so the switch above can throw it as an expression.
     */
    private static IllegalStateException refusalError(final LeftoverRefusal reason) {
        // The switch lists every refusal reason; a new reason fails to compile until it is handled
        // here.
        return switch (reason) {
            case CANCELLED -> new IllegalStateException("A leftover search that nothing cancels was cancelled.");
        };
    }

}
