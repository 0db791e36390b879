package ai.torlavio.solutions.torlavio.sweeper.maskingbridge;

import ai.torlavio.solutions.commons.mapper.data.Hit;
import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.commons.report.Status;
import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;
import ai.fenvavio.documents.DocumentFacade;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.SilentExit;
import ai.fenvavio.documents.model.SilentExitCounts;
import ai.fenvavio.documents.read.ReadOutcome;
import ai.fenvavio.documents.read.ReadRequest;
import ai.fenvavio.documents.scan.MappingResult;
import ai.fenvavio.documents.scan.RawHit;
import ai.fenvavio.documents.scan.ScanPosition;
import ai.fenvavio.documents.scan.ScanText;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * The bridge between the scanner gate and the document core: reads documents, scans
 * their text in memory and maps the hits back to the model. Nothing here writes to
 * disk.
 */
@Slf4j
@RequiredArgsConstructor
public final class DocumentMasker {

    static final String DOCUMENT_NAME = "document.txt";
    private static final int ONE = 1;
    private static final int NO_LIMIT = -1;

    private final DocumentFacade documents;
    private final FileScanner scanner;

    /**
     * Decodes a file and logs what the format could not carry.
     *
     * @param request the raw bytes and the format's name
     * @return the decoded model, or why decoding stopped
     */
    public ReadOutcome read(final ReadRequest request) {
        // Only a decoded model has its passed-over content logged; any other outcome is returned
        // unchanged.
        final ReadOutcome outcome = documents.read(request);
        if (outcome instanceof ReadOutcome.Decoded decoded) {
            logSilentExits(decoded.model().getSilentExits());
        }
        return outcome;
    }

    /**
     * Logs what the read passed over: elements handed to an ancestor as info, anything
     * else as a warning.
     *
     * @param counts what the read passed over
     */
    private static void logSilentExits(final SilentExitCounts counts) {
        counts.counts().forEach((exit, count) -> {
            // Handing an element to an ancestor still reads it, so it is logged as info; every
            // other kind of passed-over content is a warning.
            if (exit == SilentExit.ELEMENT_HANDED_TO_ANCESTOR) {
                log.info("The read gave {} element(s) to the nearest handled ancestor ({}).", count, exit);
            } else {
                log.warn("The read passed over {} of something no handler reads ({}).", count, exit);
            }
        });
    }

    /**
     * Runs the core scanner over the text of a decoded model, in memory, and maps
     * the hits back to the model's spans.
     *
     * @param model    the decoded document
     * @param settings the scan settings
     * @param cancel   tells whether the scan is cancelled
     * @return the hits mapped to the model, or why they cannot be taken
     */
    public ScanOutcome scanModel(final DocumentModel model, final ScanSettings settings,
                                 final BooleanSupplier cancel) {
        final ScanText text = documents.textOf(model);
        final TextStats.TextMeasure measure = TextStats.measure(text);
        // The size is checked before scanning; a document past either limit is never handed to the
        // engine.
        if (measure.exceedsLimit()) {
            log.warn("Not scanning: {} words and {} characters, past the {} and {} the engine is given.",
                    measure.words(), measure.characters(), TextStats.WORD_LIMIT, TextStats.CHAR_LIMIT);
            return new ScanOutcome.TooLarge(measure);
        }
        log.info("Scanning {} lines, {} words, from memory; the engine's \"Read attributes failed\" line "
                + "is expected, once.", text.lineCount(), measure.words());
        // The text is scanned from a stream under a fixed name, so the engine sees one plain-text
        // document and writes nothing to disk.
        final FileScanResult result = scanner.scan(
                DOCUMENT_NAME, text.openStream(), prepareSettings(settings), cancel);
        // Cancellation is checked after the scan returns, before the result, so a cancelled scan
        // is reported as cancelled even when it returned a result.
        if (cancel.getAsBoolean()) {
            return new ScanOutcome.Cancelled();
        }
        // No result counts as a failure, not as a document without hits.
        if (result == null) {
            log.warn("The engine gave no result for the document.");
            return new ScanOutcome.Failed(Optional.empty());
        }
        final Status status = result.getStatus();
        // A status of CANCEL from the engine counts as a cancellation, not a failure.
        if (status == Status.CANCEL) {
            return new ScanOutcome.Cancelled();
        }
        // Hits from a scan that did not finish are not the document's hits.
        if (status != Status.OK) {
            log.warn("The engine did not read the document to the end: status {}.", status);
            return new ScanOutcome.Failed(Optional.ofNullable(status));
        }
        // Only a result with status OK reaches the mapping.
        return toOutcome(text, hitsOf(result));
    }

    /**
     * Prepares the settings for an in-memory scan: images are not scanned, the minimum
     * file size is one byte, and there is no iteration limit.
     *
     * @param settings the settings of the scan
     * @return the same settings, prepared for an in-memory scan
     */
    private static ScanSettings prepareSettings(final ScanSettings settings) {
        // These settings change the caller's object in place and return it, so the caller sees the
        // changes afterwards.
        settings.setScanImages(false);
        // A minimum of one byte keeps a short text from being skipped as too small.
        settings.setMinFileSizeInBytes(ONE);
        settings.setMaxIterationToStop(NO_LIMIT);
        return settings;
    }

    private static Collection<Hit> hitsOf(final FileScanResult result) {
        // A result with no sensitive data search counts as a document without hits, unlike a
        // missing result.
        return result.getSensitiveDataSearch() == null
                ? List.of()
                : result.getSensitiveDataSearch().getHits();
    }

    /**
     * Maps raw hits to the model; if the mapping is refused, no hits are kept.
     *
     * @param text the text the scan read
     * @param hits the core's raw hits
     * @return the mapped hits, or the mapping's refusal
     */
    private ScanOutcome toOutcome(final ScanText text, final Collection<Hit> hits) {
        final List<RawHit<Hit>> rawHits = hits.stream()
                .map(DocumentMasker::toScanHit)
                .toList();
        // One refused hit turns the whole scan into Unmappable; no partial list of hits is
        // returned.
        return switch (documents.findHits(text, rawHits)) {
            case MappingResult.MappingSuccess success -> new ScanOutcome.Hits(success.hits());
            case MappingResult.MappingFailure failure -> {
                log.warn("The engine's hits cannot be taken to the model: {}.", failure.reason());
                yield new ScanOutcome.Unmappable(failure.reason());
            }
        };
    }

    /**
     * Converts the core's hit to the library's raw hit, keeping the core hit as its
     * payload.
     *
     * @param hit the core hit
     * @return the core's content type, score and spans, with the core hit
     */
    private static RawHit<Hit> toScanHit(final Hit hit) {
        // A hit without positions is kept with an empty span list rather than dropped.
        final List<TextPosition> positions = hit.getPositions() == null
                ? List.of()
                : hit.getPositions();
        return new RawHit<>(
                String.valueOf(hit.getType()),
                hit.getScore(),
                positions.stream().map(DocumentMasker::toScanPosition).toList(),
                hit);
    }

    /**
     * Converts the core's position to the library's, field by field.
     *
     * @param position the core position
     * @return the library's position value
     */
    private static ScanPosition toScanPosition(final TextPosition position) {
        return new ScanPosition(
                position.getContainerIdx(),
                position.getStartOffset(),
                position.getEndOffset(),
                position.getText());
    }
}
