package ai.torlavio.solutions.torlavio.sweeper.service.scan;

import ai.torlavio.solutions.commons.mapper.data.Hit;
import ai.torlavio.solutions.commons.mapper.data.OcrTextEntry;
import ai.torlavio.solutions.commons.mapper.data.category.ManualAnonymization;
import ai.torlavio.solutions.commons.mapper.data.origin.ManualOrigin;
import ai.torlavio.solutions.commons.report.Status;
import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.file.scanner.result.exception.ExceptionInfo;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;
import ai.torlavio.solutions.torlavio.sweeper.config.RuntimeDetectionSettings;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxBounds;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxOrigin;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.FailedPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.FailedPage.FailureReason;
import ai.torlavio.solutions.torlavio.sweeper.entity.HitGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.SharedBoxes;
import ai.torlavio.solutions.torlavio.sweeper.entity.UncertainPage;
import ai.torlavio.solutions.torlavio.sweeper.profile.InstallLocation;
import ai.torlavio.solutions.torlavio.sweeper.service.detection.OcrPageScanner;

import com.torlavio.filescanner.ocr.DocumentTemplatePage;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.ITesseract;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;

import org.jetbrains.annotations.NotNull;

/// Turns one rendered page image into a [PageGroup] by chaining OCR and sensitive-data detection.
///
/// OCR and detection run one after the other on the calling thread.
@Slf4j
@RequiredArgsConstructor
public class PageScanner {

    /// A scanner error: a short summary for the log and the detail kept on the failed page.
    private record ScanError(String summary, String detail) {}

    private final OcrPageScanner sensitiveScanner;

    private final RuntimeDetectionSettings config;

    /// Reads the words on the page, then runs sensitive-data detection over them.
    ///
    /// @param image     rendered page image
    /// @param fileName  source file name, passed to the scanner and used in log messages
    /// @param pageIndex 0-based page index
    /// @return a [FailedPage] if either tool returns nothing or fails, a [UncertainPage] if OCR succeeded but
    ///     found no text, otherwise the [PageGroup] covering the OCR words paired with the sensitive-data
    ///     detections. Per-page tool failures return [FailedPage] rather than throwing; an engine out-of-memory
    ///     is thrown as [EngineOutOfMemoryException].
    public PageGroup scanPage(BufferedImage image, String fileName, int pageIndex) {
        List<Word> words;
        try {
            words = recognizeWords(image);
        } catch (Exception e) {
            log.error("OCR failed for page {} of {} ({}).", pageIndex + 1, fileName, e.getClass().getSimpleName(), e);
            return failedPage(pageIndex, FailureReason.OCR, e);
        }
        // Null words count as an OCR failure, while an empty list is handled separately as an
        // uncertain page.
        if (words == null) {
            log.error("OCR returned no words for page {}", pageIndex + 1);
            return new FailedPage(pageIndex, FailureReason.OCR);
        }
        if (words.isEmpty()) {
            // nothing read is not an OCR failure: skip detection and mark the page uncertain
            log.info("OCR read no text on page {} — marking it uncertain", pageIndex + 1);
            return new UncertainPage(pageIndex);
        }
        try {
            FileScanResult result = sensitiveScanner.scan(
                fileName,
                words,
                new PageCanvas(pageIndex, image.getWidth(), image.getHeight()),
                config.toScanSettings()
            );
            if (result == null) {
                log.error("Sensitive-data scanner returned no result for page {}", pageIndex + 1);
                return new FailedPage(pageIndex, FailureReason.SCANNER);
            }
            // Out-of-memory is thrown rather than returned, so it stops the whole document instead
            // of marking one page failed.
            if (result.getStatus() == Status.ERROR_OUT_OF_MEMORY) {
                throw new EngineOutOfMemoryException(pageIndex);
            }
            Optional<ScanError> scannerError = findScannerError(result);
            if (scannerError.isPresent()) {
                log.error(
                    "Sensitive-data scanner reported an error for page {} of {} ({}).",
                    pageIndex + 1, fileName, scannerError.get().summary()
                );
                return new FailedPage(pageIndex, FailureReason.SCANNER, scannerError.get().detail());
            }
            PageGroup group = buildPageGroup(pageIndex, words, result);
            group.setTemplatePage(templatePageFor(result, pageIndex).orElse(null));
            return group;
        } catch (EngineOutOfMemoryException e) {
            throw e;
        } catch (Exception e) {
            // a page-level failure is returned as a failed page, not thrown
            log.error(
                "Sensitive-data scanner failed for page {} of {} ({}).",
                pageIndex + 1, fileName, e.getClass().getSimpleName(), e
            );
            return failedPage(pageIndex, FailureReason.SCANNER, e);
        }
    }

    private static FailedPage failedPage(int pageIndex, FailureReason reason, Exception cause) {
        // The failed page keeps the exception message, which may be null.
        return new FailedPage(pageIndex, reason, cause.getMessage());
    }

    /// Classifies the scan result by its exception list first, then the status: an exception recorded in the
    /// result counts as an error even when the status is `OK`.
    ///
    /// @return the first recorded exception, or the status when nothing was recorded and it is not `OK`
    private static Optional<ScanError> findScannerError(FileScanResult result) {
        List<ExceptionInfo> exceptions = result.getExceptionInfos();
        if (exceptions != null && !exceptions.isEmpty()) {
            ExceptionInfo first = exceptions.get(0);
            String exceptionClass = first.getExceptionClass() == null
                ? "an unnamed exception"
                : first.getExceptionClass().substring(first.getExceptionClass().lastIndexOf('.') + 1);
            return Optional.of(new ScanError(exceptionClass, describeError(first)));
        }
        Status status = result.getStatus();
        // A non-OK status with no recorded exception uses the status text for both summary and
        // detail.
        return status == Status.OK
            ? Optional.empty()
            : Optional.of(new ScanError("status " + status, "status " + status));
    }

    /// Exception class and message joined with a colon; a null side is left out.
    ///
    /// @return a single-line `class: message` description, whichever sides are present
    private static String describeError(ExceptionInfo info) {
        // With both sides null the result is an empty string.
        return Stream.of(info.getExceptionClass(), info.getExceptionMessage())
            .filter(Objects::nonNull)
            .collect(Collectors.joining(": "));
    }

    private static Optional<DocumentTemplatePage> templatePageFor(FileScanResult result, int pageIndex) {
        List<DocumentTemplatePage> pages = result.getDocumentTemplatePages();
        if (pages == null) {
            return Optional.empty();
        }
        // Takes the first template page whose index matches; none found leaves the page's template
        // as null.
        return pages.stream().filter(page -> page.page() == pageIndex).findFirst();
    }

    /**
     * Protected so tests can supply words without running Tesseract.
     */
    protected List<Word> recognizeWords(BufferedImage image) {
        // A new Tesseract instance is built for every page, so the data path check and its warning
        // repeat per page.
        return createTesseract().getWords(ImagePreprocessor.preprocess(image), ITessAPI.TessPageIteratorLevel.RIL_WORD);
    }

    private static final String OCR_DATA_PATH = "config/pl";

    /// Tesseract receives the data path as bytes in the machine's code page, so a fallback path that is not plain
    /// ASCII is likely to fail; the warning says so.
    ///
    /// @return the traineddata directory: the packaged relative path when present, otherwise an absolute fallback
    private String ocrDataPath() {
        // The relative path resolves against the working directory, so it is tried first and the
        // install location only when it is missing.
        if (Files.isDirectory(Path.of(OCR_DATA_PATH))) {
            return OCR_DATA_PATH;
        }
        Path fallback = InstallLocation.locate().resolve(OCR_DATA_PATH);
        // Any character at or above 128 marks the path as not plain ASCII and adds the warning
        // text.
        boolean representable = fallback.toString().chars().allMatch(c -> c < 128);
        log.warn(
            "OCR data is not at the relative path {} — falling back to {}.{}",
            OCR_DATA_PATH, fallback,
            representable ? "" : " That path is not plain ASCII, so OCR is likely to fail: Tesseract receives it as bytes and cannot read a name outside the machine's code page."
        );
        return fallback.toString();
    }

    private ITesseract createTesseract() {
        ITesseract tesseract = new Tesseract();
        // Both Polish and English traineddata must be present in the data path, or OCR fails.
        tesseract.setLanguage("pl+eng");
        tesseract.setDatapath(ocrDataPath());
        tesseract.setPageSegMode(ITessAPI.TessPageSegMode.PSM_SPARSE_TEXT_OSD);
        return tesseract;
    }

    /// Pairs OCR words with scan hits and collects sensitive-data features.
    private PageGroup buildPageGroup(int pageIndex, List<Word> words, FileScanResult result) {
        PageGroup group = new PageGroup(pageIndex);

        // Read before the hits are added; words whose indices appear here are left out of the
        // suggestions.
        Set<Integer> matchedIndices = result.getSensitiveDataSearch().getExternalIds();

        // The order matters only for the hit list: scanner hits come before the unmatched-word
        // suggestions.
        copyFeatures(result, group);
        addScannerHits(group, pageIndex, words, result);
        addUnmatchedWords(group, pageIndex, words, matchedIndices);

        return group;
    }

    private void copyFeatures(FileScanResult result, PageGroup group) {
        // copy the scan's features to the page
        group.getFeatures().putAll(result.getSensitiveDataSearch().getFeatures());
    }

    private void addScannerHits(PageGroup group, int pageIndex, List<Word> words, FileScanResult result) {
        // One SharedBoxes serves every hit on the page, so hits covering the same word can share
        // one box.
        SharedBoxes sharedBoxes = new SharedBoxes();
        for (Hit hit : result.getSensitiveDataSearch().getHits()) {
            String hitName = HitDescriber.describeHit(hit);
            Set<BoxAnnotation> shared = new LinkedHashSet<>();
            for (OcrTextEntry entry : hit.getEntries()) {
                int i = entry.getIndex();
                // Entries pointing outside the OCR word list are skipped silently rather than
                // failing the page.
                if (i < 0 || i >= words.size()) continue;
                Word word = words.get(i);
                // The state depends only on the hit, so it is the same for every entry of that
                // hit.
                BoxState state = config.classify(hit);
                shared.add(sharedBoxes.share(
                        toBoxAnnotation(word, pageIndex, BoxOrigin.OCR, state)
                ));
            }
            // A hit whose entries are all out of range still yields a HitGroup with no boxes.
            HitGroup hitGroup = HitGroup.builder()
                .type(hit.getType())
                .page(pageIndex)
                .name(hitName)
                .score(hit.getScore())
                .category(hit.getHitCategory())
                .content(new BoxHitContent(shared))
                .build();
            group.getHits().add(hitGroup);
        }
    }

    private void addUnmatchedWords(PageGroup group, int pageIndex, List<Word> words, Set<Integer> matchedIndices) {
        for (int i = 0; i < words.size(); i++) {
            if (matchedIndices.contains(i)) continue;
            Word word = words.get(i);
            // Every word no hit matched becomes a rejected suggestion, so a user can still select
            // it for manual masking.
            BoxAnnotation boxAnnotation = toBoxAnnotation(word, pageIndex, BoxOrigin.OCR_SUGGESTION, BoxState.REJECTED);
            // Wrapped in a HashSet because Set.of is immutable and the content may need to change
            // later.
            BoxHitContent ocrContent = new BoxHitContent(new HashSet<>(Set.of(boxAnnotation)));
            HitGroup hitGroup = HitGroup.builder()
                .type(PiType.WORD)
                .name(word.getText())
                .page(pageIndex)
                .content(ocrContent)
                .category(new ManualAnonymization(ManualOrigin.SELECTED))
                .build();

            group.getHits().add(hitGroup);
        }
    }

    @NotNull
    private static BoxAnnotation toBoxAnnotation(Word word, int pageIndex, BoxOrigin boxOrigin, BoxState state) {
        // inflate the word's box by 4 pixels on each side
        return new BoxAnnotation(
            word.getText(),
            pageIndex,
            new BoxBounds(
                word.getBoundingBox().x - 4,
                word.getBoundingBox().y - 4,
                word.getBoundingBox().width + 8,
                word.getBoundingBox().height + 8
            ),
            boxOrigin,
            state,
            word.getConfidence()
        );
    }

}
