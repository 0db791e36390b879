/*
 * Lists the screen modes, each with a Polish display label, and answers what each mode permits.
 * forOpenedDocument picks the mode for a newly opened document: text-based types get NON_VISUAL
 * whatever the read-only flag, and other types get PREVIEW when read-only and EDIT otherwise.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;

import lombok.Getter;

@Getter
public enum AppMode {

    SCAN("Skanowanie"),
    NON_VISUAL("Tekstowy"),
    EDIT("Edycja"),
    DRAW("Rysowanie"),
    PREVIEW("Podgląd");

    private final String label;

    AppMode(String label) {
        this.label = label;
    }

    public static AppMode forOpenedDocument(DocumentType documentType, boolean isReadOnly) {
        if (documentType.isTextBased()) {
            return NON_VISUAL;
        }
        return isReadOnly ? PREVIEW : EDIT;
    }

    public boolean isReviewable() {
        return this == EDIT || this == PREVIEW;
    }

    public boolean isDrawing() {
        return this == DRAW;
    }

    public boolean isPreviewing() {
        return this == PREVIEW;
    }

    public boolean allowsNavigation() {
        return this != SCAN && this != NON_VISUAL;
    }
}
