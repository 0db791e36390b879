/*
 * Lists the export page orientation choices, each with a fixed Polish label and description that
 * the two accessors return as stored. The constants carry no behaviour beyond these strings.
 */
package ai.torlavio.solutions.torlavio.sweeper.config;

/**
 * Orientation of exported pages.
 */
public enum ExportPageOrientation {
    /**
     * By its text, AUTO follows each source page's orientation, while PORTRAIT and LANDSCAPE force
     * one orientation on every page.
     */
    AUTO("Automatycznie (jak strona źródłowa)", "Pozioma strona źródłowa dostaje poziomy arkusz, pionowa — pionowy."),
    PORTRAIT("Pionowo", "Każda strona wymuszona jest na orientację pionową, niezależnie od źródła."),
    LANDSCAPE("Poziomo", "Każda strona wymuszona jest na orientację poziomą, niezależnie od źródła.");

    private final String displayName;
    private final String description;

    ExportPageOrientation(String displayName, String description) {
        this.displayName = displayName;
        this.description = description;
    }

    /** Polish user-facing label. */
    public String displayName() {
        return displayName;
    }

    /** Polish description of how the orientation is chosen. */
    public String description() {
        return description;
    }

}
