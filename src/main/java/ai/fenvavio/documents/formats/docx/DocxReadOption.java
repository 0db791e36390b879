package ai.fenvavio.documents.formats.docx;

import ai.fenvavio.documents.model.ModelOption;

/**
 * Choices a caller makes for how a Word document is read.
 */
public enum DocxReadOption implements ModelOption {
    /**
     * Read the document as it would read once every tracked change is accepted.
     */
    ACCEPT_TRACKED_CHANGES
}
