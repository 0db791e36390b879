/*
 * Scans a text document by passing its model and the scan settings to the masking bridge, then
 * switches on the outcome. Hits become a new DocumentEntity, and each other outcome becomes a
 * cancel, refuse or fail exception. `buildEntity` counts duplicate addresses, picks each hit's
 * page through `PageIndexes.pageIndexFor` and builds a `HitGroup` from the hit's distinct
 * addresses. The groups are gathered per page in ascending page order. The `config` field serves
 * twice: it builds the scan settings and classifies every hit's box state.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.scan;

import ai.torlavio.solutions.commons.mapper.data.Hit;
import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.commons.mapper.data.TextType;
import ai.torlavio.solutions.commons.report.Status;
import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;
import ai.torlavio.solutions.torlavio.sweeper.config.RuntimeDetectionSettings;
import ai.torlavio.solutions.torlavio.sweeper.entity.AddressedTextPosition;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;
import ai.torlavio.solutions.torlavio.sweeper.entity.HitGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextPositionAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.maskingbridge.DocumentMasker;
import ai.torlavio.solutions.torlavio.sweeper.maskingbridge.ScanOutcome;
import ai.torlavio.solutions.torlavio.sweeper.service.document.TextDocument;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.SaveWarnings;
import ai.fenvavio.documents.limits.DocumentLimits;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.HitAddress;
import ai.fenvavio.documents.scan.MappingRefusal;
import ai.fenvavio.documents.scan.MappingResult;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/// Scans a text document through the masking bridge and turns the mapped hits into the UI model.
///
/// Each [MappingResult.MappedHit] carries its hit and the addresses the engine recorded for it; the first address
/// decides the page, and DOCX lands every hit on page 0.
///
/// A hit the engine reported twice for one address is kept once: `distinct()` collapses the duplicate positions, and
/// the log line names the count.
///
/// An out-of-memory reaches this class either as a `Failed` outcome carrying `ERROR_OUT_OF_MEMORY` or as an
/// [OutOfMemoryError] thrown by the engine; both end as `ScanRefusedException.outOfMemory`.
@Slf4j
@RequiredArgsConstructor
public class DocumentScanner {

    private static final Status OUT_OF_MEMORY_STATUS = Status.ERROR_OUT_OF_MEMORY;

    private final RuntimeDetectionSettings config;

    private final DocumentMasker maskingBridge;

    public DocumentEntity scan(TextDocument document, String sourceFileName, BooleanSupplier cancellationCondition) {
        DocumentModel model = document.model();
        try {
            // The guarded `Failed` case has to stay above the plain one, since the plain case
            // would otherwise match first and the out-of-memory branch would never run.
            return switch (maskingBridge.scanModel(model, scanSettings(), cancellationCondition)) {
                case ScanOutcome.Hits hits -> buildEntity(document, hits.hits());
                case ScanOutcome.Cancelled __ -> throw new ScanCancelledException();
                // `status()` is an Optional: an absent status or any other status leaves it empty
                // after the filter, so such results fall through to the generic failure case.
                case ScanOutcome.Failed failed when failed.status()
                    .filter(OUT_OF_MEMORY_STATUS::equals)
                    .isPresent() -> {
                    log.warn("The engine ran out of memory scanning {}; the file is let go.", sourceFileName);
                    throw ScanRefusedException.outOfMemory(sourceFileName);
                }
                // An absent status reaches the exception as null.
                case ScanOutcome.Failed failed -> throw new ScanFailedException(failed.status().orElse(null));
                // The size check stopped the file before the engine ran, so the refusal carries an
                // approximate-pages message instead of a status.
                case ScanOutcome.TooLarge __ ->
                    throw new ScanRefusedException(SaveWarnings.approxPagesText(sourceFileName),
                        ScanRefusedException.Stop.BEFORE_THE_ENGINE);
                case ScanOutcome.Unmappable unmappable -> throw refusalToException(unmappable.refusal());
            };
        } catch (OutOfMemoryError error) {
            log.warn("The scan of {} ran out of memory; the file is let go.", sourceFileName, error);
            throw ScanRefusedException.outOfMemory(sourceFileName);
        }
    }

    /// Maps a [MappingRefusal] to the exception the caller throws: `TOO_MANY_HITS` is a refusal telling the user to
    /// split the file; `ADDRESS_MISMATCH` is logged and becomes a [ScanFailedException].
    private static RuntimeException refusalToException(MappingRefusal refusal) {
        // A switch expression over the enum with no default must name every constant, so adding a
        // new refusal fails to compile until it is handled here.
        return switch (refusal) {
            case TOO_MANY_HITS -> new ScanRefusedException(
                "Plik ma za dużo danych do zamaskowania, żeby program obsłużył go w całości. Podziel go na mniejsze pliki i zeskanuj każdy osobno.",
                ScanRefusedException.Stop.AFTER_THE_ENGINE
            );
            case ADDRESS_MISMATCH -> {
                log.warn("The engine's hits do not fit the model's scan text; the scan failed.");
                // No engine status exists for a mismatch, so the failure carries null.
                yield new ScanFailedException(null);
            }
        };
    }

    private ScanSettings scanSettings() {
        ScanSettings scanSettings = config.toScanSettings();
        // Replaces whatever file-size ceiling the configuration produced with the archive ceiling
        // from `DocumentLimits`.
        scanSettings.setMaxFileSizeInBytes(DocumentLimits.getMaxArchiveBytes());
        return scanSettings;
    }

    private DocumentEntity buildEntity(TextDocument document, List<MappingResult.MappedHit<Hit>> hits) {
        // the flag applies only to addresses on the first page
        int firstPageMatchFlag = MatchFlag.matchFlag(document.model());
        // Per hit this is the address count minus the distinct count; for example, addresses [A,
        // B, A] give 3 - 2 = 1. The total is only logged.
        long droppedDuplicates = hits.stream()
            .mapToLong(mapped -> mapped.addresses().size() - mapped.addresses().stream().distinct().count())
            .sum();
        if (droppedDuplicates > 0) {
            log.info("The engine gave {} place(s) of its hits twice; each is kept once.", droppedDuplicates);
        }
        // Keyed by page so that every mapped hit on the same page joins one `PageGroup`, created
        // with that page number on first use.
        Map<Integer, PageGroup> pageGroups = new TreeMap<>();
        for (MappingResult.MappedHit<Hit> mapped : hits) {
            // The page falls back to the hit's own page index only when the hit has no addresses
            // and the type is not DOCX.
            HitGroup hitGroup = buildHitGroup(mapped, firstPageOf(document.documentType(), mapped), firstPageMatchFlag);
            pageGroups.computeIfAbsent(hitGroup.getPage(), PageGroup::new).getHits().add(hitGroup);
        }
        DocumentEntity document2 = new DocumentEntity();
        document2.getPages().addAll(
            pageGroups.values()
                .stream()
                .sorted(Comparator.comparingInt(PageGroup::getPage))
                .toList()
        );
        // Carries the document's model source onto the new entity so that the result stays tied to
        // the model it was scanned from.
        document2.setModelSource(document.modelSource());
        return document2;
    }

    private HitGroup buildHitGroup(MappingResult.MappedHit<Hit> mapped, int page, int firstPageMatchFlag) {
        Hit hit = mapped.payload();
        // The state is classified once per hit, and every annotation of that hit shares it.
        BoxState state = config.classify(hit);
        TextType textType = textTypeOf(hit);
        Set<TextPositionAnnotation> annotations = new HashSet<>();
        // Duplicates are removed before the annotations are built; the HashSet can also merge
        // annotations that compare equal.
        for (HitAddress address : mapped.addresses().stream().distinct().toList()) {
            // For example, an address with index 0 gets the first-page flag and the value 1 as its
            // second argument; an address with index 2 gets flag 0 and the value 3.
            int flag = address.index() == 0 ? firstPageMatchFlag : 0;
            annotations.add(new TextPositionAnnotation(
                new AddressedTextPosition(textType, address.index() + 1, flag, address),
                state
            ));
        }
        // Score, category and type come straight from the engine's hit, and the name comes from
        // `HitDescriber`.
        return HitGroup.builder()
            .type(hit.getType())
            .page(page)
            .name(HitDescriber.describeHit(hit))
            .score(hit.getScore())
            .category(hit.getHitCategory())
            .content(new TextHitContent(annotations))
            .build();
    }

    private static int firstPageOf(DocumentType type, MappingResult.MappedHit<Hit> mapped) {
        return PageIndexes.pageIndexFor(type, mapped.addresses(), mapped.payload().getPageIdx());
    }

    private static TextType textTypeOf(Hit hit) {
        List<TextPosition> positions = hit.getPositions();
        // Only the first position decides the text type; a null or empty position list yields
        // null.
        return positions == null || positions.isEmpty() ? null : positions.get(0).getTextType();
    }
}
