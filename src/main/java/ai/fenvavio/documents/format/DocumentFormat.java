package ai.fenvavio.documents.format;

import ai.fenvavio.documents.model.BlockRules;
import ai.fenvavio.documents.model.ModelOption;
import ai.fenvavio.documents.plan.PlanPolicy;
import ai.fenvavio.documents.read.ReadOutcome;
import ai.fenvavio.documents.save.SaveResult;

import java.io.IOException;
import java.util.Set;

/**
 * One document format: its identity, the containers it is carried in, and how to read and
 * save it.
 *
 * <ul>
 * <li>{@link #formatName()} is the format identifier.</li>
 * <li>{@link #versionNumber()} is the model version of this reader.</li>
 * <li>{@link #containerKinds()} lists the container kinds the format is carried in.</li>
 * <li>{@link #read(FormatInput)} converts a container into the reader outcome.</li>
 * <li>{@link #save(FormatSave)} returns the writer outcome for this format.</li>
 * </ul>
 *
 * @see ReadOutcome
 */
public interface DocumentFormat extends PlanPolicy {

    /**
     * The format identifier.
     */
    String formatName();

    /**
     * The model version of this reader.
     */
    int versionNumber();

    /**
     * The container kinds this format is carried in.
     */
    Set<ContainerKind> containerKinds();

    /**
     * Reads the container bytes into the reader outcome.
     *
     * @see FormatInput
     * @see ReadOutcome
     */
    ReadOutcome read(FormatInput input);

    /**
     * Saves the document described by the request.
     *
     * @see FormatSave
     */
    SaveResult save(FormatSave format) throws IOException;

    /**
     * The block rules for this format; {@link BlockRules#STANDARD} by default.
     */
    default BlockRules contentHandling() {
        // Formats that handle blocks differently override this; the result is passed to the model
        // builder by FormatInput.toReadRequest.
        return BlockRules.STANDARD;
    }

    /**
     * Whether this format's reader allows a partial read. False by default.
     */
    default boolean allowsPartialRead() {
        // Formats that do not override this refuse partial reads.
        return false;
    }

    /**
     * Whether a part may be addressed for the given model option. False by default.
     */
    default boolean acceptsPart(final ModelOption origin) {
        // Formats that do not override this accept no part for any option.
        return false;
    }
}
