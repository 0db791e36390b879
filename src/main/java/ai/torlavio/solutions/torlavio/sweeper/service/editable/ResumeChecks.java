package ai.torlavio.solutions.torlavio.sweeper.service.editable;

import ai.torlavio.solutions.torlavio.sweeper.entity.AddressedTextPosition;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;
import ai.torlavio.solutions.torlavio.sweeper.entity.ModelSource;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;
import ai.fenvavio.documents.limits.DocumentLimits;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.ModelOption;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

/**
 * Checks deciding whether a session's decisions may be resumed on the library's
 * addressed model: the recorded addresses, the reader model version and the
 * source's bytes.
 *
 * <p>The refusals are logged here, at the decision.
 */
@UtilityClass
@Slf4j
public class ResumeChecks {

    /**
     * A missing model source means no addresses, even when there are no decisions at all.
     */
    public boolean hasAddressedPositions(DocumentEntity entity) {
        return entity.getModelSource() != null
                && entity.textAnnotations()
                .allMatch(position -> position.getTextPosition() instanceof AddressedTextPosition);
    }

    /**
     * Whether this session's decisions cannot be resumed: the file is masked
     * through the masking library, yet its decisions name no library addresses
     * or were made on a reader model version other than the current one.
     */
    public boolean cannotResume(String path, DocumentEntity entity) {
        DocumentType type = DocumentTypes.typeOf(new File(path));
        // Types that are not maskable never block a resume. Their decisions do not depend on
        // library addresses.
        if (!MaskingFormats.isMaskable(type)) {
            return false;
        }
        if (!hasAddressedPositions(entity)) {
            log.info("The decisions on {} hold no masking library address; they cannot be resumed.", path);
            return true;
        }
        // getModelSource is known to be non-null here, because hasAddressedPositions checked it
        // above.
        int recorded = entity.getModelSource().readerModelVersion();
        int current = MaskingFormats.readerModelVersion(type);
        // Any version difference blocks the resume, whether older or newer, because addresses from
        // another model version are not trusted to point at the same places.
        if (recorded != current) {
            log.info("The decisions on {} were made on reader model version {}, and the library reads it"
                    + " with {} now; they cannot be resumed.", path, recorded, current);
            return true;
        }
        return false;
    }

    /**
     * Whether a fresh read of the file is the read the recorded addresses answer:
     * the same hash, read with the same reader model version.
     */
    public boolean matchesSource(DocumentEntity entity, DocumentModel model) {
        ModelSource stored = entity.getModelSource();
        // hasAddressedPositions runs first, so stored is non-null before it is dereferenced.
        return hasAddressedPositions(entity)
                && model.getSourceDigest().equals(stored.sha256())
                && stored.readerModelVersion() == model.getVersion();
    }

    /**
     * The read options recorded for the entity, or none when the entity or its
     * record is missing.
     */
    public Set<ModelOption> readOptionsOf(DocumentEntity entity) {
        // Accepts a null entity and returns an empty set, so a first read uses default options.
        ModelSource source = entity == null ? null : entity.getModelSource();
        return source == null ? Set.of() : source.readOptions();
    }

    /** Whether the file's bytes changed since the model was read from it. */
    public boolean sourceChanged(File source, ModelSource modelSource) throws IOException {
        // A file past the masking library's limit counts as changed, without
        // reading its bytes into memory.
        if (Files.size(source.toPath()) > DocumentLimits.getMaxArchiveBytes()) {
            // This returns early, so an oversized file is never read into memory. It matches the
            // save's size refusal.
            return true;
        }
        return !modelSource.isReadOf(Files.readAllBytes(source.toPath()));
    }
}
