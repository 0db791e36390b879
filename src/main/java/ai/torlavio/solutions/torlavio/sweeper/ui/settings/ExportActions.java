package ai.torlavio.solutions.torlavio.sweeper.ui.settings;

/**
 * What the two export rows ask of whoever owns them.
 */
public record ExportActions(ExportAction json, ExportAction txt) {

    /** One row: what it does, and whether it is available. */
    public record ExportAction(Runnable task, boolean available) {
    }
}
