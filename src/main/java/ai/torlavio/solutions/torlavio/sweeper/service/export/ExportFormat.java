/*
 * Lists the supported export formats, each with the title of its save dialog, its file extension
 * and the label for its file-type filter.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.export;

public enum ExportFormat {

    /**
     * The dialog title and extension description are user-facing strings in Polish. The middle
     * value is the bare extension.
     */
    JSON("Zapisz jako JSON", "json", "JSON Files"),
    TXT("Zapisz jako TXT", "txt", "Pliki tekstowe");

    private final String dialogTitle;

    private final String extension;

    private final String extensionDescription;

    ExportFormat(String dialogTitle, String extension, String extensionDescription) {
        this.dialogTitle = dialogTitle;
        this.extension = extension;
        this.extensionDescription = extensionDescription;
    }

    public String dialogTitle() {
        return dialogTitle;
    }

    /**
     * File extension without the leading dot (e.g. {@code txt}).
     *
     * @return file extension without leading dot
     */
    public String extension() {
        return extension;
    }

    public String extensionDescription() {
        return extensionDescription;
    }
}
