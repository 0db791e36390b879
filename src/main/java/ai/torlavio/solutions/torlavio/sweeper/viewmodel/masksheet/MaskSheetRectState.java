/*
 * Lists the states a mask-sheet rectangle can show in the summary table, each carrying the text
 * displayed for it.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet;

public enum MaskSheetRectState {
    UNCHANGED("włączona"),
    OFF("wyłączona"),
    CORRECTED("poprawiona"),
    OFF_PAGE("poza stroną"),
    OUTSIDE("poza plikiem");

    private final String displayName;

    MaskSheetRectState(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
