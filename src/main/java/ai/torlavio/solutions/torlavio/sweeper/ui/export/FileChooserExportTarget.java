/*
 * Builds a JavaFX save dialog for one export. The title, suggested file name and a single
 * extension filter come from the format, and the start folder is set only when LastFolderMemory
 * yields a directory. The dialog is shown through ChooserDialog under the "export" key, which
 * returns the picked file. Both suppliers are read on each call, so every dialog sees the current
 * owner window and last folder.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.export;

import ai.torlavio.solutions.torlavio.sweeper.service.export.ExportFormat;
import ai.torlavio.solutions.torlavio.sweeper.service.export.TargetChooser;
import ai.torlavio.solutions.torlavio.sweeper.service.setting.LastFolderMemory;
import ai.torlavio.solutions.torlavio.sweeper.ui.dialog.ChooserDialog;

import java.io.File;
import java.util.function.Supplier;

import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * The save dialog behind an export, opened in the last directory when there is one.
 */
public class FileChooserExportTarget implements TargetChooser {

    private final Supplier<Window> ownerSupplier;
    private final Supplier<File> lastDirectorySupplier;

    /**
     * @param ownerSupplier        the window the dialog is attached to
     * @param lastDirectorySupplier the folder to start in
     */
    public FileChooserExportTarget(Supplier<Window> ownerSupplier, Supplier<File> lastDirectorySupplier) {
        this.ownerSupplier = ownerSupplier;
        this.lastDirectorySupplier = lastDirectorySupplier;
    }

    @Override
    public File chooseTarget(ExportFormat format, String suggestedFileName) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(format.dialogTitle());
        fileChooser.setInitialFileName(suggestedFileName);
        // The filter pattern is "*." plus the format's extension, so an extension of "txt" gives
        // "*.txt".
        fileChooser.getExtensionFilters()
                .add(new FileChooser.ExtensionFilter(format.extensionDescription(), "*." + format.extension()));
        startInLastDirectory(fileChooser);
        return ChooserDialog.show(fileChooser, "export", dialog -> dialog.showSaveDialog(ownerSupplier.get()));
    }

    void startInLastDirectory(FileChooser fileChooser) {
        // An empty result sets no initial directory, so the chooser keeps its default start
        // folder.
        LastFolderMemory.existingDirectory(lastDirectorySupplier.get()).ifPresent(fileChooser::setInitialDirectory);
    }

}
