package ai.torlavio.solutions.torlavio.sweeper.service.scan;

import ai.torlavio.solutions.commons.mapper.data.Hit;
import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.commons.report.Status;
import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;
import ai.torlavio.solutions.torlavio.sweeper.config.RuntimeDetectionSettings;
import ai.torlavio.solutions.torlavio.sweeper.scanning.ScannerManager;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.HitGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextPositionAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.service.document.TextDocumentLoader;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

/// Scans a text-family document through the `filescanner` engine and turns the hits into the UI model.
///
/// Embedded images are not scanned, files under one byte are skipped, and the size ceiling is the text
/// document loader's.
@Slf4j
@RequiredArgsConstructor
public class FileScanner {

    @Getter(AccessLevel.PACKAGE)
    private final RuntimeDetectionSettings config;

    public List<PageGroup> scan(Path sourceFile, BooleanSupplier cancellationCondition) {
        // run the engine's scan under the cancellation condition
        FileScanResult scanResult = ScannerManager.getCancellation().runWith(
            cancellationCondition,
            () -> ScannerManager.getScanner().scanFileWithSettings(sourceFile.toString(), scanSettings())
        );
        // Must run before any read of the result, since it is the only null check on scanResult.
        checkStatus(scanResult, sourceFile.getFileName().toString());
        if (scanResult.getSensitiveDataSearch() == null) {
            // no search result means no detections, not a failed scan
            return List.of();
        }

        // A HashMap gives no order, so the sort below fixes the page order by page index.
        Map<Integer, PageGroup> pageGroups = new HashMap<>();
        for (Hit hit : scanResult.getSensitiveDataSearch().getHits()) {
            // Pages are keyed by the engine's page index; for single-page text formats that is
            // usually one group.
            pageGroups.computeIfAbsent(hit.getPageIdx(), PageGroup::new)
                .getHits()
                .add(buildHitGroup(hit));
        }
        return pageGroups.values()
            .stream()
            .sorted(java.util.Comparator.comparingInt(PageGroup::getPage))
            .toList();
    }

    /**
     * Package-visible so other scanners here can share it; it returns only on OK and throws for
     * every other status, including a null result.
     */
    static void checkStatus(FileScanResult scanResult, String sourceFileName) {
        if (scanResult == null) {
            // no result means the engine did not answer: a failure, not a clean document
            throw new ScanFailedException(null);
        }
        Status status = scanResult.getStatus();
        if (status == Status.OK) {
            return;
        }
        if (status == Status.CANCEL) {
            throw new ScanCancelledException();
        }
        if (status == Status.ERROR_OUT_OF_MEMORY) {
            // out of memory refuses this file rather than failing the scan
            log.warn("The engine ran out of memory scanning {}; the file is let go.", sourceFileName);
            throw ScanRefusedException.outOfMemory(sourceFileName);
        }
        throw new ScanFailedException(status);
    }

    @NotNull
    ScanSettings scanSettings() {
        ScanSettings settings = config.toScanSettings();
        // Embedded images are left to the OCR path, so the engine reads text only.
        settings.setScanImages(false);
        // A one-byte minimum skips empty files before scanning.
        settings.setMinFileSizeInBytes(1L);
        // the same size ceiling the text document loader uses
        settings.setMaxFileSizeInBytes(TextDocumentLoader.limit.bytes());
        // Set to -1, so the engine gets no iteration limit to stop at.
        settings.setMaxIterationToStop(-1);
        return settings;
    }

    private HitGroup buildHitGroup(Hit hit) {
        String hitName = HitDescriber.describeHit(hit);
        Set<TextPositionAnnotation> positions = new HashSet<>();

        // A hit with null positions still yields a HitGroup, with empty content.
        if (hit.getPositions() != null) {
            BoxState state = config.classify(hit);
            for (TextPosition position : hit.getPositions()) {
                positions.add(new TextPositionAnnotation(position, state));
            }
        }
        return HitGroup.builder()
            .type(hit.getType())
            .page(hit.getPageIdx())
            .name(hitName)
            .score(hit.getScore())
            .category(hit.getHitCategory())
            .content(new TextHitContent(positions))
            .build();
    }
}
