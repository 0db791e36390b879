/*
 * Shared base for exporters that holds the format, the target chooser and the naming supplier. It
 * derives the suggested output name from the request's file name and the format's extension, then
 * asks the chooser for the final file. Subclasses call chooseFile and must handle a null result.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.export;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.OutputNaming;
import ai.torlavio.solutions.torlavio.sweeper.util.FileNames;

import java.io.File;
import java.util.function.Supplier;

public abstract class BaseExporter implements Exporter {

    private static final String DEFAULT_FILE_NAME = "document";

    private final ExportFormat format;

    private final TargetChooser targetChooser;

    private final Supplier<OutputNaming> namingSupplier;

    protected BaseExporter(ExportFormat format, TargetChooser targetChooser,
                           Supplier<OutputNaming> namingSupplier) {
        this.format = format;
        this.targetChooser = targetChooser;
        this.namingSupplier = namingSupplier;
    }

    @Override
    public ExportFormat format() {
        return format;
    }

    protected String buildFileName(String fileName) {
        // The supplier is queried on every call, so the current naming settings apply to each
        // export.
        return namingSupplier.get().fileName(fileName, format.extension());
    }

    protected File chooseFile(ExportRequest request) {
        // May return null when the chooser yields no file, and callers in this package then skip
        // the export.
        return targetChooser.chooseTarget(format, buildFileName(baseName(request)));
    }

    protected String baseName(ExportRequest request) {
        // DEFAULT_FILE_NAME is passed to FileNames as the fallback name.
        return FileNames.nameWithoutExtension(request.file(), DEFAULT_FILE_NAME);
    }
}
