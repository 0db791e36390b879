package ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;
import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;
import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.AnonymizationService;

/**
 * Whether a saved copy of the document exists at all: a copy is written only when
 * {@link AnonymizationService#isEditionAllowed} allows the edition to save the document type.
 */
public enum SavedCopy {
    SAVED, NOT_SAVED;

    /**
     * Decided by edition and document type together; the same edition can save one type and not
     * another.
     */
    public static SavedCopy of(Edition edition, DocumentType type) {
        return AnonymizationService.isEditionAllowed(edition, type) ? SAVED : NOT_SAVED;
    }
}
