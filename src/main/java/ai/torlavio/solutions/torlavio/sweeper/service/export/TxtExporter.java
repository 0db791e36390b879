/*
 * Exports a document as plain text. It first asks the options provider for layout options through
 * a callback, and everything else runs inside that callback. After that it picks a target file and
 * writes UTF-8 text with LayoutTextExporter through SafeFiles.writeAtomically. Unlike the JSON
 * export, it writes the entity's pages without reducing them to approved content.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.export;

import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.OutputNaming;
import ai.torlavio.solutions.torlavio.sweeper.service.project.SafeFiles;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TxtExporter extends BaseExporter {

    private final OptionsProvider optionsProvider;

    private final LayoutTextExporter layoutExporter;

    public TxtExporter(OptionsProvider optionsProvider, TargetChooser targetChooser,
                       Supplier<OutputNaming> namingSupplier) {
        this(optionsProvider, targetChooser, new LayoutTextExporter(), namingSupplier);
    }

    public TxtExporter(OptionsProvider optionsProvider, TargetChooser targetChooser,
                       LayoutTextExporter layoutExporter, Supplier<OutputNaming> namingSupplier) {
        super(ExportFormat.TXT, targetChooser, namingSupplier);
        this.optionsProvider = optionsProvider;
        this.layoutExporter = layoutExporter;
    }

    @Override
    public boolean accepts(ExportRequest request) {
        return request != null && request.entity() != null
                && request.entity().getPages().stream().anyMatch(PageGroup::hasBoxContent);
    }

    @Override
    public void export(ExportRequest request) {
        // Whether the export runs, and when, depends on when and whether the provider invokes this
        // callback. Null options end it without choosing a file.
        optionsProvider.requestOptions(options -> {
            if (options == null) {
                return;
            }
            File output = chooseFile(request);
            if (output == null) {
                return;
            }
            try {
                SafeFiles.writeAtomically(output.toPath(), path -> {
                    // The writer is closed by try-with-resources before the callback returns, so
                    // the whole text is written before writeAtomically continues.
                    try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                        layoutExporter.write(request.entity().getPages(), writer, options);
                    }
                    return true;
                });
            } catch (IOException e) {
                log.error("Could not export {} to TXT as {}.", baseName(request), output.getName(), e);
                request.log("Błąd zapisu TXT");
                request.reportFailure(output, e);
                // Returning here keeps the success messages below limited to writes that raised no
                // IOException.
                return;
            }
            log.info("Exported {} to TXT as {}.", baseName(request), output.getName());
            request.log("Zapisano do pliku TXT: " + output.getName());
        });
    }
}
