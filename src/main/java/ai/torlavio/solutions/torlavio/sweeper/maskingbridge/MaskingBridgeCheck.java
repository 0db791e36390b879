package ai.torlavio.solutions.torlavio.sweeper.maskingbridge;

import ai.torlavio.solutions.commons.mapper.data.Hit;
import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;
import ai.fenvavio.documents.DocumentFacade;
import ai.fenvavio.documents.formats.DocumentFormats;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.HitAddress;
import ai.fenvavio.documents.model.Sha256Digest;
import ai.fenvavio.documents.plan.MaskPlan;
import ai.fenvavio.documents.plan.PlanOutcome;
import ai.fenvavio.documents.plan.PlanRequest;
import ai.fenvavio.documents.read.ReadOutcome;
import ai.fenvavio.documents.read.ReadRequest;
import ai.fenvavio.documents.save.MetadataChoice;
import ai.fenvavio.documents.save.SaveRequest;
import ai.fenvavio.documents.save.SaveResult;
import ai.fenvavio.documents.scan.MappingResult;

import com.torlavio.cerbers.scanner.AiContentScanner;
import com.torlavio.cerbers.scanner.ScanProgressListener;
import com.torlavio.cerbers.scanner.Settings;
import com.torlavio.filescanner.filescan.FileSystemScanner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Dev check of the masking bridge against known sample files. It reads the file,
 * scans it, saves a masked copy to a temporary file, and writes the sorted findings
 * and the saved copy's digest to the report.
 *
 * <p>Refuses any file whose digest is not one of the known samples.
 */
public final class MaskingBridgeCheck {

    private static final int REQUIRED_ARG_COUNT = 3;
    // The mark every found word is blacked out with.
    private static final int MASK_CHAR = 0x2588;

    // Digests of the sample files this check accepts.
    private static final Set<Sha256Digest> SAMPLE_DIGESTS = Set.of(
            new Sha256Digest("4ef933dcff22d25dfcc8ccd6deb515a6ac1335a646469216494ca3df925c4162"),
            new Sha256Digest("b94b6bac162085da7f230136ee34f71c001e3c3cf841e00b0ea087386fe370d3"));

    private MaskingBridgeCheck() {
    }

    /**
     * Masks one sample file and writes the report.
     *
     * @param args the sample file, its format, and the report's path
     * @throws IOException if the file cannot be read or the report cannot be written
     */
    public static void main(final String[] args) throws IOException {
        if (args.length != REQUIRED_ARG_COUNT) {
            // The three arguments are, in order, the sample file, its format's name and the
            // report's path.
            throw new IllegalArgumentException("Expected: < file> <format> <report>");
        }
        // The whole file is read into memory once; the same bytes feed the digest check, the read
        // and the save.
        final byte[] source = Files.readAllBytes(Path.of(args[0]));
        // The digest is checked before any scanner setting is loaded, so a file that is not a
        // sample never reaches the engine.
        if (!isSample(source)) {
            throw new IllegalArgumentException("This check reads only its own sample files");
        }
        // The settings singleton must be initialised before its dictionary and scanner settings
        // are read for the scanner below.
        Settings.INSTANCE.initializeTest();
        final FileSystemScanner fileScanner = new FileSystemScanner(
                new AiContentScanner(Settings.INSTANCE.getWordDictionary(), Settings.INSTANCE.getScannerSettings()),
                new NoopProgress());
        final DocumentFacade facade = new DocumentFacade(DocumentFormats.defaultFormats());
        // The file scanner takes no cancellation, so it is not passed on.
        final DocumentMasker masker = new DocumentMasker(facade, (name, stream, settings, cancel) ->
                fileScanner.scanStreamWithSettings(name, stream, settings));

        // Each step throws on any outcome other than the one it expects, so a report is written
        // only when read, scan and save all went through.
        final DocumentModel model = readModel(masker, source, args[1]);
        final List<MappingResult.MappedHit<Hit>> hits = scanHits(masker, model);
        // Hits are described, then sorted as strings, so the report's order does not depend on the
        // order the engine found them in.
        final List<String> lines = new ArrayList<>(hits.stream().map(MaskingBridgeCheck::describeHit).sorted().toList());
        // The digest of the saved copy is the report's last line, after the sorted hits.
        lines.add("saved " + saveMasked(facade, model, source, hits));
        Files.write(Path.of(args[2]), lines, StandardCharsets.UTF_8);
    }

    /**
     * Tells whether the bytes are one of the known sample files.
     *
     * @param source the bytes about to enter the scan
     * @return {@code true} only when the digest is one of the known samples
     */
    static boolean isSample(final byte[] source) {
        // Only the digest is compared; a file with the same bytes under another name or path is
        // accepted.
        return SAMPLE_DIGESTS.contains(Sha256Digest.fromBytes(source));
    }

    private static DocumentModel readModel(final DocumentMasker masker, final byte[] source, final String format) {
        if (masker.read(new ReadRequest(source, format)) instanceof ReadOutcome.Decoded decoded) {
            return decoded.model();
        }
        throw new IllegalStateException("The file gave no model");
    }

    private static List<MappingResult.MappedHit<Hit>> scanHits(final DocumentMasker masker,
            final DocumentModel model) {
        // A fresh ScanSettings is passed because scanModel changes the settings it is given; the
        // supplier never cancels.
        if (masker.scanModel(model, new ScanSettings(), () -> false) instanceof ScanOutcome.Hits hits) {
            return hits.hits();
        }
        throw new IllegalStateException("The scan gave no hits");
    }

    private static String saveMasked(final DocumentFacade facade, final DocumentModel model, final byte[] source,
                                     final List<MappingResult.MappedHit<Hit>> hits) throws IOException {
        // Every address of every hit is planned for masking; a hit with no addresses adds nothing.
        final List<HitAddress> addresses = hits.stream()
                .flatMap(hit -> hit.addresses().stream())
                .toList();
        final MaskPlan plan;
        // The mask is a list holding the single mark 0x2588.
        if (facade.planRead(new PlanRequest(model, addresses, List.of(MASK_CHAR), () -> false))
                instanceof PlanOutcome.Planned planned) {
            plan = planned.plan();
        } else {
            throw new IllegalStateException("No plan");
        }
        // The saved copy lives only until its digest is taken; the finally block removes it even
        // when the save is refused or throws.
        final Path target = Files.createTempFile("masking-check", ".out");
        try {
            if (facade.saveDocument(new SaveRequest(model, source, plan, MetadataChoice.KEEP, target, () -> false))
                    instanceof SaveResult.Completed) {
                return Sha256Digest.fromBytes(Files.readAllBytes(target)).hex();
            }
            throw new IllegalStateException("The save was refused");
        } finally {
            Files.deleteIfExists(target);
        }
    }

    private static String describeHit(final MappingResult.MappedHit<Hit> hit) {
        return hit.type() + " " + hit.score() + " "
                + hit.addresses().stream()
                .map(address -> address.index() + ":" + address.range().start() + "-"
                        + address.range().end())
                .sorted()
                .toList();
    }

    /** The library's progress ticker has no reader here: a check has no one to tell. */
    private static final class NoopProgress implements ScanProgressListener {

        @Override
        public boolean isCancelled() {
            // Never cancelled, so the scanner always runs to its end.
            return false;
        }

        @Override
        public void reportProgress(final int currentFile, final int totalFiles) {
            // A check reports to nobody.
        }

        @Override
        public void reportCurrentFile(final String fileName) {
            // A check reports to nobody.
        }

        @Override
        public void cancel() {
            // Nothing runs to be stopped.
        }
    }
}
