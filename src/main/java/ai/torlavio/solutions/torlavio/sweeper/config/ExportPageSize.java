package ai.torlavio.solutions.torlavio.sweeper.config;

/**
 * Paper size of exported pages. {@link #SOURCE} keeps each page's own size and orientation; the named
 * sheets fit and center every page on one fixed sheet.
 */
public enum ExportPageSize {
    /**
     * SOURCE is the only size with no fixed sheet, so each exported page keeps its own size and
     * orientation.
     */
    SOURCE("Rozmiar oryginalnej strony",
            "Każda eksportowana strona ma dokładnie taki rozmiar i orientację, jak strona źródłowa."),
    /**
     * The named sizes below fit and center every page on one fixed sheet, as their descriptions
     * state.
     */
    A4("A4", "Każda eksportowana strona jest dopasowana i wyśrodkowana na stałym arkuszu A4."),
    A3("A3", "Każda eksportowana strona jest dopasowana i wyśrodkowana na stałym arkuszu A3."),
    LETTER("Letter (US)",
            "Każda eksportowana strona jest dopasowana i wyśrodkowana na stałym arkuszu Letter (amerykańskim)."),
    LEGAL("Legal (US)",
            "Każda eksportowana strona jest dopasowana i wyśrodkowana na stałym arkuszu Legal (amerykańskim).");

    private final String displayName;
    private final String description;

    /**
     * The label and the description are returned unchanged by the accessors below.
     */
    ExportPageSize(String displayName, String description) {
        this.displayName = displayName;
        this.description = description;
    }

    /** Polish user-facing label. */
    public String displayName() {
        return displayName;
    }

    /** Polish description of how pages are sized. */
    public String description() {
        return description;
    }

}
