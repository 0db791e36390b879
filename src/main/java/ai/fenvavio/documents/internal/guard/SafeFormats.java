package ai.fenvavio.documents.internal.guard;

import ai.fenvavio.documents.exception.MaskingException;
import ai.fenvavio.documents.format.DocumentFormat;
import ai.fenvavio.documents.format.FormatInput;
import ai.fenvavio.documents.format.FormatSave;
import ai.fenvavio.documents.internal.read.ReadStop;
import ai.fenvavio.documents.internal.read.TextlessFailure;
import ai.fenvavio.documents.internal.store.ModelFull;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.plan.NamedCode;
import ai.fenvavio.documents.plan.PartChanges;
import ai.fenvavio.documents.plan.PlanPolicy;
import ai.fenvavio.documents.read.ReadOutcome;
import ai.fenvavio.documents.save.SaveResult;

import java.io.IOException;

/**
 * Calls a {@link DocumentFormat}'s own code — its read, its save and the hooks of its plan — and
 * reports a failure the format raises as a {@link MaskingException} naming the format.
 * <p>
 * A {@link ReadStop} or a {@link ModelFull} during a read becomes a failed {@link ReadOutcome}
 * instead.
 */
public final class SafeFormats {

    /**
     * Holds only static helpers; never instantiated.
     */
    private SafeFormats() {}

    /**
     * Reads with the format, holding its failures to the format's own failures.
     *
     * @param format a format's reader
     * @param input  the file to read
     * @return what the reader made of the file
     * @throws MaskingException when the format's own code fails
     */
    public static ReadOutcome readGuarded(DocumentFormat format, FormatInput input) {
        // Order of catches matters: ReadStop and ModelFull must be caught before the general
        // RuntimeException, or a stop or an over-limit model would surface as a format failure
        // instead of a failed outcome.
        try {
            return format.read(input);
        } catch (ReadStop stop) {
            // A stop is an expected end of reading, so the caller gets a failed outcome, not an
            // exception.
            return new ReadOutcome.Failed(stop.getReason());
        } catch (ModelFull full) {
            // The limited model outgrew its limit (see ModelFull).
            return new ReadOutcome.Failed(ReadStop.forModel(full).getReason());
        } catch (RuntimeException e) {
            // Any other runtime failure of the format's reader is reported under the format's
            // name; checked exceptions are not caught here.
            throw wrapFailure(failureContext(format, "read"), e);
        }
    }

    /**
     * The format's hooks as a {@link PlanPolicy}, each call reporting a failure by the calling
     * format.
     *
     * @param format a format's reader
     * @return the hooks the plan asks its questions of
     */
    public static PlanPolicy planHooks(DocumentFormat format) {
        return new FormatPlanView(format);
    }

    /**
     * Saves with the format, holding its failures to the format's own failures.
     *
     * @param format  a format's reader
     * @param request what to save and where to put it
     * @return what the format reports it did
     * @throws IOException      when its file round trip fails
     * @throws MaskingException when its own code fails
     */
    public static SaveResult saveGuarded(DocumentFormat format, FormatSave request) throws IOException {
        // Unlike a read, a save has no expected stop: every runtime failure is the format's own,
        // while an IOException passes through unchanged.
        try {
            return format.save(request);
        } catch (RuntimeException e) {
            throw wrapFailure(failureContext(format, "save"), e);
        }
    }

    /**
     * Keeps a failure that already is a masking failure, and reports any other by the calling
     * format.
     *
     * @param context the caller to report the failure by
     * @param e       the failure raised
     * @return {@code e} itself when it already is a masking failure; otherwise a masking failure
     *         naming {@code context} and {@code e}'s kind
     */
    public static RuntimeException wrapFailure(String context, RuntimeException e) {
        // A masking failure raised deeper already names its source, so wrapping it again would
        // hide that name behind this caller's.
        if (e instanceof MaskingException) {
            // Already the failure to report.
            return e;
        }
        // The message carries only the failure's class name, for example "Format X's read failed:
        // java.lang.IllegalStateException", never e's message text.
        var wrapper = new MaskingException(context + " failed: " + e.getClass().getName());
        // The cause is kept without its message text.
        wrapper.initCause(TextlessFailure.of(e));
        return wrapper;
    }

    /**
     * Builds the prefix every wrapped failure starts with, naming the format and the step that
     * failed.
     */
    private static String failureContext(DocumentFormat format, String operation) {
        return "Format " + format.formatName() + "'s " + operation;
    }

    /**
     * The format's hooks held to the reports a format owes; see
     * {@link SafeFormats#planHooks(DocumentFormat)}.
     */
    private record FormatPlanView(DocumentFormat format) implements PlanPolicy {

        /**
         * Called per candidate mask character, so a failure here is reported as the character check
         * rather than the whole plan.
         */
        @Override
        public boolean acceptsMaskCharacter(DocumentModel document, int codePoint) {
            try {
                return format.acceptsMaskCharacter(document, codePoint);
            } catch (RuntimeException e) {
                throw wrapFailure(failureContext(format, "mask character check"), e);
            }
        }

        /**
         * Each hook below wraps failures with its own step name, so a report tells which hook of
         * the format failed.
         */
        @Override
        public PartChanges partsFor(DocumentModel document) {
            try {
                return format.partsFor(document);
            } catch (RuntimeException e) {
                throw wrapFailure(failureContext(format, "part changes"), e);
            }
        }

        /**
         * The kind is passed as given; what a format does with a kind it does not remove is up to
         * the format.
         */
        @Override
        public NamedCode removedBlocksCode(BlockKind kind) {
            try {
                return format.removedBlocksCode(kind);
            } catch (RuntimeException e) {
                throw wrapFailure(failureContext(format, "code of removed blocks"), e);
            }
        }

    }

}
