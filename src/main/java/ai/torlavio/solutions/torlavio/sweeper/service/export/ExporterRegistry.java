/*
 * Keeps at most one exporter per format and routes export requests to it. It enforces uniqueness
 * by format at registration. The export entry points check the exporter's accepts before calling
 * export, so requests that fail that check are silently skipped.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.export;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.OutputNaming;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ExporterRegistry {

    private final List<Exporter> exporters = new ArrayList<>();

    public ExporterRegistry(OptionsProvider optionsProvider, TargetChooser targetChooser,
                            Supplier<OutputNaming> namingSupplier) {
        // The default setup registers the JSON and TXT exporters, which share one target chooser
        // and naming supplier.
        this(List.of(
                new JsonExporter(targetChooser, namingSupplier),
                new TxtExporter(optionsProvider, targetChooser, namingSupplier)));
    }

    public ExporterRegistry(List<Exporter> exporters) {
        exporters.forEach(this::register);
    }

    /**
     * Rejects a null exporter and any second exporter for a format that is already taken. This
     * keeps the first-match lookup in find unambiguous.
     */
    public void register(Exporter exporter) {
        if (exporter == null) {
            throw new IllegalArgumentException("exporter must not be null");
        }
        if (find(exporter.format()).isPresent()) {
            throw new IllegalArgumentException(
                    "An exporter for format '" + exporter.format() + "' is already registered");
        }
        exporters.add(exporter);
    }

    public Optional<Exporter> find(ExportFormat format) {
        return exporters.stream().filter(exporter -> exporter.format() == format).findFirst();
    }

    /**
     * Returns false both when no exporter exists for the format and when the exporter rejects the
     * request.
     */
    public boolean canExport(ExportFormat format, ExportRequest request) {
        return find(format).map(exporter -> exporter.accepts(request)).orElse(false);
    }

    /**
     * A format with no exporter is only logged as a warning. The caller gets no exception and no
     * result.
     */
    public void export(ExportFormat format, ExportRequest request) {
        Optional<Exporter> maybeExporter = find(format);
        if (maybeExporter.isEmpty()) {
            log.warn("No exporter registered for format '{}'; export request ignored", format);
            return;
        }
        exportIfSupported(maybeExporter.get(), request);
    }

    /**
     * True means export was invoked, not that a file was written, because exporters can return
     * early or handle I/O errors themselves.
     */
    public boolean exportIfSupported(Exporter exporter, ExportRequest request) {
        if (exporter == null || !exporter.accepts(request)) {
            return false;
        }
        exporter.export(request);
        return true;
    }
}
