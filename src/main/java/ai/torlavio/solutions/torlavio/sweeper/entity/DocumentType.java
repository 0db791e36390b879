/*
 * Lists the document formats, each with the label its units are shown under, and marks which
 * formats are text-based.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity;

import lombok.Getter;

@Getter
public enum DocumentType {
    PDF("Strona"), IMAGE("Obraz"), TXT("Wiersz"), CSV("Wiersz"), DOCX("Dokument"), XLSX("Arkusz"), UNKNOWN("Strona");

    private final String pageLabel;

    DocumentType(String pageLabel) {
        this.pageLabel = pageLabel;
    }

    /** Whether the format is text-based. */
    public boolean isTextBased() {
        // PDF, IMAGE and UNKNOWN are not text-based.
        return this == TXT || this == CSV || this == DOCX || this == XLSX;
    }
}
