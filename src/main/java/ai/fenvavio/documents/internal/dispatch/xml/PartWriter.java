package ai.fenvavio.documents.internal.dispatch.xml;

import ai.fenvavio.documents.format.ContainerKind;
import ai.fenvavio.documents.format.DocumentFormat;
import ai.fenvavio.documents.format.FormatInput;
import ai.fenvavio.documents.format.handler.PartInitializer;
import ai.fenvavio.documents.internal.dispatch.ReaderSettings;
import ai.fenvavio.documents.internal.readguard.ExceptionTranslator;
import ai.fenvavio.documents.internal.readguard.ReadGuard;
import ai.fenvavio.documents.internal.scan.PackageReader;
import ai.fenvavio.documents.internal.scan.PackageScanner;
import ai.fenvavio.documents.internal.scan.PartNames;
import ai.fenvavio.documents.internal.read.ReadStop;
import ai.fenvavio.documents.internal.zip.ZipArchiveContents;
import ai.fenvavio.documents.model.ModelBuilder;
import ai.fenvavio.documents.model.ModelOption;
import ai.fenvavio.documents.read.ReadOutcome;
import ai.fenvavio.documents.read.ReadRefusal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Reads one document package into a model, or into the refusal that
 * stopped the read.
 */
public final class PartWriter {

    /** The format the model is built for. */
    private final DocumentFormat format;

    /** The settings of the read. */
    private final ReaderSettings options;

    /** The input being read. */
    private final FormatInput descriptor;

    /** The guard recording budget stops of the package reads. */
    private final ReadGuard copyGuard = new ReadGuard();

    /**
     * Creates a package reader.
     *
     * @param format the format the model is built for
     * @param options the settings of the read
     * @param descriptor the input being read
     */
    public PartWriter(DocumentFormat format, ReaderSettings options,
            FormatInput descriptor) {
        this.format = format;
        this.options = options;
        this.descriptor = descriptor;
    }

    /**
     * Reads the input.
     *
     * @return the read outcome, or the refusal of a recorded budget stop
     */
    public ReadOutcome write() {
        try {
            // Containers other than OLE2 are read as OPC packages.
            ReadOutcome outcome = descriptor.container() == ContainerKind.OLE2
                    ? writeOle2()
                    : writeOpc();
            // A recorded budget stop wins over the outcome of the read
            return findRefusal().orElse(outcome);
        } catch (ReadStop stop) {
            // The recorded first refusal wins over the stop that happened to reach here.
            return findRefusal().orElse(new ReadOutcome.Failed(stop.getReason()));
        } catch (RuntimeException failure) {
            // A failure after a recorded budget stop still reports the stop
            return findRefusal()
                    .orElseThrow(() -> ExceptionTranslator.translate("A package read", failure));
        }
    }

    /**
     * A binary OLE2 package is not read: the configured refusal hook decides
     * the refusal for it.
     *
     * @return the refusal of the hook
     */
    private ReadOutcome writeOle2() {
        // A throwing hook is translated under its own label instead of ending as a package read
        // failure.
        return new ReadOutcome.Failed(ExceptionTranslator.call("The OLE2 refusal hook",
                () -> options.resources().converters().refusalOf()
                        .apply(descriptor.bytes())));
    }

    /**
     * Returns the budget stop condition recorded by the guard, if any.
     */
    private Optional<ReadOutcome> findRefusal() {
        return copyGuard.getRefusal()
                .map(ReadOutcome.Failed::new);
    }

    /**
     * Reads an OPC package: scans it, runs the package check and the
     * rewrites, and dispatches the parts of each configured content type.
     *
     * @return the read outcome
     */
    private ReadOutcome writeOpc() {
        PackageReader reader = new PackageReader(ZipArchiveContents.open(descriptor.bytes()),
                this.options, descriptor.cancel(), copyGuard);
        PackageScanner scanner = new PackageScanner(reader, descriptor.cancel(),
                options.timeLimit());
        // The package is scanned before the check, so the check sees the scanned contents.
        scanner.run();
        Optional<ReadRefusal> verdict = options.resources()
                .refusalLookup()
                .flatMap(check -> ExceptionTranslator
                        .call("A package check", () -> check.refusalOf(reader)));
        // A check verdict ends the read before any rewrite or dispatch.
        if (verdict.isPresent()) {
            return new ReadOutcome.Failed(verdict.get());
        }
        if (PartWriter.rewriteParts(options, reader, this.descriptor.options())) {
            // Rewrites changed the package, so scan it again
            scanner.run();
        }
        ModelBuilder result = descriptor.toReadRequest(format);
        if (options.resources().hints().enabled()) {
            result.markTrusted();
        }
        XmlDispatcher factory = new XmlDispatcher(options.handlers(), result, reader, copyGuard);
        for (String contentType : options.contentTypes()) {
            for (String partName : reader.relationshipIds(contentType)) {
                // Each part starts a fresh dispatcher state, so per-part handler state does not
                // leak between parts.
                factory.markConsumed();
                factory.read(partName, contentType);
            }
        }
        // Dispatch must finish before metadata parts are copied and the model is finished.
        factory.closeSession();
        writeMetadata(reader, result);
        return ReadOutcome.outcomeOf(result.finish());
    }

    /**
     * Copies the parts that leave with the metadata into the model, each
     * together with its relationship part.
     *
     * @param reader the package the parts come from
     * @param result the builder receiving the copied parts
     */
    private void writeMetadata(PackageReader reader, ModelBuilder result) {
        Optional<Function<ai.fenvavio.documents.format.handler.PackageReader, Set<String>>> metadata = options.resources()
                .hints()
                .partsFilter();
        if (metadata.isEmpty()) {
            return;
        }
        Set<String> targets = ExceptionTranslator.call("The parts leaving with metadata",
                () -> Set.copyOf(metadata.get().apply(reader)));
        Set<String> names = new HashSet<>();
        // Targets without a matching entry are skipped silently.
        targets.forEach(target -> reader.findEntryName(target).ifPresent(entry -> {
            names.add(entry);
            reader.findEntryName(PartNames.relationshipPartOf(entry))
                    .ifPresent(names::add);
        }));
        // Parts are added in package listing order rather than the hook's order.
        reader.listPartNames()
                .stream()
                .filter(names::contains)
                .forEach(result::addPart);
    }

    /**
     * Applies the rewrites selected for this read, then the configured
     * defaults. Before each rewrite the reader finishes and resets its
     * staging area.
     *
     * @param options the settings holding the rewrites
     * @param reader the staging area the rewrites write into
     * @param selected the options selected for this read
     * @return whether any rewrite ran
     */
    public static boolean rewriteParts(ReaderSettings options,
            PackageReader reader, Iterable<ModelOption> selected) {
        List<PartInitializer> pending = new ArrayList<>();
        // Selected options come before the defaults; an option without a mapped rewrite adds a
        // null entry.
        selected.forEach(option -> pending.add(options.resources().initializersByOption().get(option)));
        pending.addAll(options.resources().initializers());
        for (PartInitializer initializer : pending) {
            // Each rewrite starts from a finished, freshly reset staging area, so it sees the
            // earlier rewrites' results.
            reader.finish();
            reader.resetStaging();
            ExceptionTranslator.run("A package rewrite", () -> initializer.initialize(reader));
        }
        // Any pending rewrite counts as a change, even one that left the package unchanged.
        return !pending.isEmpty();
    }
}
