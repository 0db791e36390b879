package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;

import java.lang.ref.WeakReference;

/**
 * The name and description the save card suggests when it opens, offered only on the document
 * they were made for.
 */
class MaskSheetSuggestion {

    private static final String COPY_SUFFIX = " (poprawiona)";

    private String name = "";
    private String description = "";
    /**
     * The weak reference lets the document be collected; once it is gone, the suggestion matches
     * no document.
     */
    private WeakReference<DocumentEntity> madeOn;

    // Suggests the original's name and description for a copy made on the document.
    void rememberCopyOf(MaskSheet original, DocumentEntity document) {
        // The copy's name is the original's with the correction suffix added.
        this.name = original.name() + COPY_SUFFIX;
        this.description = original.description();
        this.madeOn = new WeakReference<>(document);
    }

    // Drops the suggestion once it has been used.
    void forget() {
        this.name = "";
        this.description = "";
        this.madeOn = null;
    }

    String nameFor(DocumentEntity document) {
        return madeOnThe(document) ? name : "";
    }

    String descriptionFor(DocumentEntity document) {
        return madeOnThe(document) ? description : "";
    }

    private boolean madeOnThe(DocumentEntity document) {
        // The match is by identity, so an equal but different document gets no suggestion.
        return madeOn != null && madeOn.get() == document;
    }
}
