/*
 * Names what the open document is doing, each value with a Polish label; the two failure values
 * share one label. caption adds a colon to the label and subject adds an ellipsis after the file
 * name, both only for ARCHIVING. isWorking is true for the five in-progress activities.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import lombok.Getter;

@Getter
public enum DocumentActivity {

    IDLE("Gotowy"),
    PREPARING("Przygotowywanie"),
    LOADING("Wczytywanie"),
    SCANNING("Skanowanie"),
    SAVING("Zapisywanie"),
    ARCHIVING("Zapisywanie w historii"),
    FAILED("Błąd"),
    SCAN_FAILED("Błąd");

    private final String label;

    DocumentActivity(String label) {
        this.label = label;
    }

    public String caption() {
        return this == ARCHIVING ? label + ":" : label;
    }

    public String subject(String fileName) {
        return this == ARCHIVING ? fileName + '…' : fileName;
    }

    public boolean isWorking() {
        return this == PREPARING || this == LOADING || this == SCANNING || this == SAVING || this == ARCHIVING;
    }

}
