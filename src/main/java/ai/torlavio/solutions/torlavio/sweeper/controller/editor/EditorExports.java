package ai.torlavio.solutions.torlavio.sweeper.controller.editor;

import ai.torlavio.solutions.torlavio.sweeper.pdf.PdfPageRenderer;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.EditorNotices;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.SaveRefusals;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.OutputNaming;
import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;
import ai.torlavio.solutions.torlavio.sweeper.service.export.ExportFormat;
import ai.torlavio.solutions.torlavio.sweeper.service.export.ExporterRegistry;
import ai.torlavio.solutions.torlavio.sweeper.service.export.ExportRequest;
import ai.torlavio.solutions.torlavio.sweeper.ui.export.FileChooserExportTarget;
import ai.torlavio.solutions.torlavio.sweeper.ui.export.TxtExportOptionsCard;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;
import ai.torlavio.solutions.torlavio.sweeper.ui.settings.ExportActions;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.SaveNotices;

import java.io.File;
import java.util.function.Supplier;

import javafx.stage.Window;

import lombok.extern.slf4j.Slf4j;

/**
 * The export actions that write document data as JSON or TXT.
 *
 * A chosen target inside a folder whose name ends in a space is refused with a notice instead of
 * being written.
 */
@Slf4j
public class EditorExports {

    private final PdfPageRenderer session;
    private final EditorNotices notices;

    private final ExporterRegistry exportService;
    private final Supplier<Edition> edition;

    /**
     * @param exportOverlaySupplier the overlay the export card floats on, supplied lazily.
     */
    public EditorExports(
            PdfPageRenderer session,
            Supplier<Window> ownerSupplier,
            Supplier<File> lastDirectorySupplier,
            EditorNotices notices,
            Supplier<ModalOverlay> exportOverlaySupplier,
            Supplier<OutputNaming> naming,
            Supplier<Edition> edition
    ) {

        this.session = session;
        this.notices = notices;

        this.edition = edition;
        FileChooserExportTarget target = new FileChooserExportTarget(ownerSupplier, lastDirectorySupplier);
        // Every target the chooser returns passes through writableOrNone, which turns a refused
        // target into null after its notice.
        this.exportService = new ExporterRegistry(
                new TxtExportOptionsCard(exportOverlaySupplier),
                (format, suggestedFileName) -> writableOrNone(target.chooseTarget(format, suggestedFileName)),
                naming);
    }

    private File writableOrNone(File target) {
        return SaveRefusals.whenTargetInFolderEndingInSpace(target, notices) ? null : target;
    }

    /**
     * Both export buttons, each with whether its format can be exported.
     */
    public ExportActions toExportActions() {
        // canExport is evaluated once, when this is called, so each action carries the state of
        // that moment. Call it again after the document changes.
        return new ExportActions(
                new ExportActions.ExportAction(this::exportJson, canExport(ExportFormat.JSON)),
                new ExportActions.ExportAction(this::exportTxt, canExport(ExportFormat.TXT)));
    }

    private boolean canExport(ExportFormat format) {
        return exportService.canExport(format, context());
    }

    /** Exports as JSON through {@link #export}. */
    private void exportJson() {
        export(ExportFormat.JSON);
    }

    /** Exports as TXT through {@link #export}. */
    private void exportTxt() {
        export(ExportFormat.TXT);
    }

    /**
     * The shared body of both exports. The Demo edition writes no file; the click is refused with a
     * notice instead.
     */
    private void export(ExportFormat format) {
        // Demo is checked at click time, not in canExport, so the buttons stay enabled in Demo and
        // the click explains the refusal. The edition supplier is read on every click.
        if (edition.get() == Edition.DEMO) {
            log.info("Refused an export: Demo writes no {} file.", format.name());
            SaveRefusals.tellDemoWritesNo(format.name(), notices);
            return;
        }
        exportService.export(format, context());
    }

    /**
     * The request is built fresh for each call, so it carries the file and entity current at that
     * moment. A failure is reported under the target's file name.
     */
    private ExportRequest context() {
        return new ExportRequest(
                session.getFile(),
                session.getEntity(),
                notices::line,
                (target, cause) -> notices.failure(null, SaveNotices.saveFailure(target.getName(), cause)));
    }
}
