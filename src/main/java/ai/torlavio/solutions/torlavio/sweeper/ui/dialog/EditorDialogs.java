package ai.torlavio.solutions.torlavio.sweeper.ui.dialog;

import ai.torlavio.solutions.torlavio.sweeper.util.FileNames;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.OutputNaming;
import ai.torlavio.solutions.torlavio.sweeper.profile.ExtensionSet;
import ai.torlavio.solutions.torlavio.sweeper.service.setting.LastFolderMemory;

import java.io.File;
import java.util.function.Supplier;

import javafx.stage.FileChooser;
import javafx.stage.Window;

import lombok.extern.slf4j.Slf4j;

/**
 * The open-, save-as-PDF-, export-text- and error-dialogs for a document editor.
 *
 * <p>The owner window, last folder, supported formats and output naming are read from their
 * suppliers each time a dialog opens. Every method opens a JavaFX modal dialog and so must be
 * called on the FX thread.
 */
@Slf4j
public class EditorDialogs {

    private final Supplier<Window> owner;

    private final Supplier<File> lastDirectory;

    private final Supplier<ExtensionSet> supportedFormats;

    private final Supplier<OutputNaming> outputNaming;

    public EditorDialogs(
            Supplier<Window> owner,
            Supplier<File> lastDirectory,
            Supplier<ExtensionSet> supportedFormats,
            Supplier<OutputNaming> outputNaming
    ) {
        this.owner = owner;
        this.lastDirectory = lastDirectory;
        this.supportedFormats = supportedFormats;
        this.outputNaming = outputNaming;
    }

    /**
     * Lets the operator choose a PDF or image to open.
     *
     * <p>The filter offers every format the licence grants as one entry and then each of
     * them again on its own, so the operator can either take them all or narrow to a
     * single kind.
     *
     * <p>When the licence grants nothing, no chooser opens and a message explains why.
     *
     * @return the file, or null if the chooser was cancelled or no format is granted
     */
    public File chooseFileToOpen() {
        // An empty set of globs means nothing can be opened, so this is checked before any chooser
        // is built.
        final String[] formats = supportedFormats.get().toGlobs();
        if (formats.length == 0) {
            log.info("The licence grants no file format; the chooser was not opened.");
            SystemMessageWindow.ownedBy(
                    owner.get(),
                    "Otwieranie pliku",
                    "Licencja nie obejmuje żadnego formatu pliku",
                    "Nie ma czego otworzyć."
            );
            return null;
        }
        log.info("Opening a PDF or image file.");
        final FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Otwórz plik");
        fileChooser.getExtensionFilters()
                .add(new FileChooser.ExtensionFilter("Wszystkie obsługiwane", formats));
        // Each glob also gets a filter of its own after the combined one, so the combined filter
        // stays first and is the one selected at the start.
        for (String format : formats) {
            // "*.pdf" reads as "PDF"
            final String description = format.substring(format.indexOf('.') + 1).toUpperCase();
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(description, format));
        }
        startInLastDirectory(fileChooser);
        // The owner is read again when the dialog opens, so the chooser is parented to the current
        // window, not to the one there at construction.
        return ChooserDialog.show(fileChooser, "open file", shown -> shown.showOpenDialog(owner.get()));
    }

    /**
     * Asks where to write the finished masked PDF.
     *
     * @param sourceFileName the name of the file being opened, its extension included
     * @return the chosen file, or null if the chooser was cancelled
     */
    public File chooseAnonymizedPdfTarget(String sourceFileName) {
        final FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Zapisz jako PDF");
        // The proposed name drops the source's extension and takes "pdf" through the current
        // naming, so "scan.jpg" is offered under the naming's pattern with a PDF extension.
        fileChooser.setInitialFileName(proposedPdfName(outputNaming.get(), sourceFileName));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF Files", "*.pdf"));
        startInLastDirectory(fileChooser);
        return ChooserDialog.show(fileChooser, "save as PDF", shown -> shown.showSaveDialog(owner.get()));
    }

    /**
     * Asks where to export the masked text.
     *
     * @param baseName  the source file name without its extension
     * @param extension the text format's extension, also the default suffix
     * @return the chosen file, or null if the chooser was cancelled
     */
    public File chooseAnonymizedTextTarget(String baseName, String extension) {
        final FileChooser fileChooser = new FileChooser();
        // The same extension gives the title, the filter and the default name, so all three agree.
        fileChooser.setTitle("Zapisz jako " + extension.toUpperCase());
        fileChooser.setInitialFileName(outputNaming.get().fileName(baseName, extension));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                extension.toUpperCase() + " files",
                "*." + extension));
        startInLastDirectory(fileChooser);
        return ChooserDialog.show(fileChooser, "save as text", shown -> shown.showSaveDialog(owner.get()));
    }

    /**
     * Package-private and static so the proposed name can be worked out without opening a chooser.
     */
    static String proposedPdfName(OutputNaming naming, String sourceFileName) {
        return naming.fileName(FileNames.stripExtension(sourceFileName), "pdf");
    }

    public void showError(String headerText, Throwable cause) {
        // A null cause shows the header alone, because a null detail removes the detail line.
        showErrorWithDetail(headerText, cause == null ? null : cause.getMessage());
    }

    public void showErrorWithDetail(String headerText, String detail) {
        SystemMessageWindow.ownedBy(owner.get(), "Błąd", headerText, detail);
    }

    /**
     * Starts the chooser in the last used folder, when that folder still exists.
     */
    void startInLastDirectory(FileChooser fileChooser) {
        // A remembered folder that no longer exists is skipped, so the chooser opens where the
        // system puts it.
        LastFolderMemory.existingDirectory(lastDirectory.get())
                .ifPresent(fileChooser::setInitialDirectory);
    }

}
