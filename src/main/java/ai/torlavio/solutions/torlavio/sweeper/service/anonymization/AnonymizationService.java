package ai.torlavio.solutions.torlavio.sweeper.service.anonymization;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.masker.FileMasker;
import ai.torlavio.solutions.masker.MaskOptions;
import ai.torlavio.solutions.torlavio.sweeper.config.ExportPageOrientation;
import ai.torlavio.solutions.torlavio.sweeper.config.ExportPageSize;
import ai.torlavio.solutions.torlavio.sweeper.config.PdfQuality;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;
import ai.torlavio.solutions.torlavio.sweeper.entity.MaskReplacement;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextPositionAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.pdf.PdfPageRenderer;
import ai.torlavio.solutions.torlavio.sweeper.profile.DataDirectory;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;
import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;
import ai.torlavio.solutions.torlavio.sweeper.maskingbridge.SaveFolders;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.LeftoverKeeper;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.MaskedFileSaver;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.MaskingFormats;
import ai.torlavio.solutions.torlavio.sweeper.service.project.SafeFiles;
import ai.torlavio.solutions.torlavio.sweeper.service.scan.MaskingService;
import ai.torlavio.solutions.torlavio.sweeper.util.FileNames;
import ai.fenvavio.documents.save.MetadataChoice;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A file becomes a masked copy here. Text formats are written through the
 * editable saver or the masking library; PDFs and images are rendered by the
 * PDF mask renderer. Every write is checked against the licensed scope, and
 * Demo refuses copies of any format but PDF and image.
 */
public class AnonymizationService {

    private static final Logger logger = LoggerFactory.getLogger(AnonymizationService.class);

    /** The formats Demo may save a copy of — see {@link #demoSaveName}. */
    private static final Set<DocumentType> demoPermittedTypes =
            EnumSet.of(DocumentType.PDF, DocumentType.IMAGE);

    // The export choices: the flatten toggle, the text path's mask options and
    // metadata choice, and the PDF's quality, page size, orientation and
    // metadata flag.
    public record ExportOptions(boolean flatten, MaskOptions maskOptions,
                                PdfQuality quality, ExportPageSize pageSize,
                                ExportPageOrientation pageOrientation,
                                boolean embedMetadata,
                                Optional<MetadataChoice> metadata) {

        /**
         * Compact constructor: nulls for quality, page size and orientation become their defaults,
         * so the PDF path never sees them unset.
         */
        public ExportOptions {
            if (quality == null) {
                quality = PdfQuality.defaults();
            }
            if (pageSize == null) {
                pageSize = ExportPageSize.SOURCE;
            }
            if (pageOrientation == null) {
                pageOrientation = ExportPageOrientation.AUTO;
            }
            // The text options travel as a pair: the text path takes both,
            // a PDF or an image neither.
            Objects.requireNonNull(metadata, "metadata");
            // Exactly one of the two must be set: mask options with a metadata choice for text,
            // neither for a PDF or an image; a mix throws here rather than deep in a writer.
            if ((maskOptions == null) == metadata.isPresent()) {
                throw new IllegalArgumentException(
                        "A text format's options take its mask options and a metadata option "
                                + "together, and a PDF's or an image's neither");
            }
        }

        /// The text path's options: the mask options and a metadata choice.
        public ExportOptions(MaskOptions maskOptions, MetadataChoice metadata) {
            // Flatten, quality, page size and orientation are left to their defaults; the text
            // path does not read them.
            this(false, maskOptions, null, null, null, false, Optional.of(metadata));
        }

        /// A PDF's or an image's options: a flatten choice and a quality.
        public ExportOptions(boolean flatten, PdfQuality quality) {
            // The page size falls back to SOURCE and the orientation to AUTO through the compact
            // constructor.
            this(flatten, null, quality, null, null, false, Optional.empty());
        }

        /// A PDF's or an image's options with a chosen page size.
        public ExportOptions(boolean flatten, PdfQuality quality,
                             ExportPageSize pageSize) {
            this(flatten, null, quality, pageSize, null, false, Optional.empty());
        }
    }

    private final AnonymizedPdfWriter maskRenderer;
    private final ScopePolicy scopePolicy;
    private final MaskedFileSaver editableSaver;

    public AnonymizationService(AnonymizedPdfWriter pdfMaskRenderer,
                                ScopePolicy scopePolicy) {
        // The editable saver's work folder comes from the data directory in the environment, read
        // once at construction.
        this(pdfMaskRenderer, scopePolicy,
                MaskingService.workspaceFor(DataDirectory.fromEnvironment().path()));
    }

    /** Takes the editable saver's work folder directly. */
    AnonymizationService(AnonymizedPdfWriter pdfMaskRenderer,
                         ScopePolicy scopePolicy, SaveFolders workFolder) {
        this.maskRenderer = pdfMaskRenderer;
        this.scopePolicy = scopePolicy;
        this.editableSaver = new MaskedFileSaver(MaskingFormats.library(), workFolder);
    }

    /**
     * Writes a masked copy of the renderer's document to {@code baseTarget}.
     * Refuses a Demo save of a format Demo does not save, and a file outside
     * the licensed scope.
     *
     * @param baseTarget the output path
     * @param options    the export choices ({@link ExportOptions})
     * @param progress   the PDF renderer's progress callback (unused on the text path)
     */
    public RenderOutcome maskDocument(PdfPageRenderer renderer, DocumentEntity entity,
                                             Edition edition, Path baseTarget,
                                             ExportOptions options,
                                             AnonymizedPdfWriter.RenderProgress progress,
                                             LeftoverKeeper leftovers)
            throws IOException {
        // Demo is checked before any work, so a refused format writes nothing.
        checkDemoSave(edition, renderer.getFile());
        return maskInto(renderer, entity, edition,
                new TargetPath(baseTarget, Output.TAKES_THE_NAME_ONCE_WHOLE),
                options, progress, leftovers);
    }

    /** A write path and how it must be written. */
    private record TargetPath(Path path, Output output) {}

    /** How a target path must be written. */
    private enum Output {
        /// The path is not the final target itself; written through
        /// {@link MaskedFileSaver#saveKeepingLeftovers}.
        TAKES_THE_NAME_ONCE_WHOLE,
        /// The path is the final target itself; written through
        /// {@link MaskedFileSaver#writeMaskedCopy}.
        THE_TARGET_ITSELF
    }

    /** Renders {@code entity} to the target path by its source's format. */
    private RenderOutcome maskInto(PdfPageRenderer renderer, DocumentEntity entity,
                                          Edition edition, TargetPath target,
                                          ExportOptions options,
                                          AnonymizedPdfWriter.RenderProgress progress,
                                          LeftoverKeeper leftovers)
            throws IOException {
        var baseTarget = target.path();
        File source = renderer.getFile();
        // Runs on every path into the writers, so both maskDocument and save are gated by the
        // licensed scope.
        checkScope(source, edition);
        DocumentType type = DocumentTypes.typeOf(source);
        logger.info("Masking {} ({}).", source.getName(), type);

        RenderOutcome outcome = RenderOutcome.WRITTEN;
        if (type.isTextBased()) {
            // Kept although the record's constructor pairs the options, since a caller may build
            // the record with its canonical constructor and a null only fails here with the file's
            // name.
            if (options.maskOptions() == null) {
                throw new IllegalArgumentException(
                        "maskOptions are required for the text path: " + source.getName());
            }
            // Maskable text formats go through the editable saver, which records notices and a
            // substituted mask char on the entity; other text formats go through the masking
            // library at the approved positions only.
            if (MaskingFormats.isMaskable(type)) {
                writeEditable(source, entity, target, options, leftovers);
            } else {
                writeText(source, entity, baseTarget, options.maskOptions());
            }
        } else {
            outcome = maskRenderer.render(renderer, entity,
                    new AnonymizedPdfWriter.RenderOptions(edition, options.flatten(),
                            options.quality(), options.pageSize(),
                            options.pageOrientation(),
                            options.embedMetadata()),
                    baseTarget, progress);
        }
        // The counts are logged only for a written copy; a cancelled PDF render logs nothing.
        if (outcome == RenderOutcome.WRITTEN) {
            Map<String, Integer> counts = entity.maskedCountsForRecord();
            logger.info("Masked {}: {}.", source.getName(),
                    counts.isEmpty() ? "nothing" : counts);
        }
        return outcome;
    }

    /**
     * Saves a masked copy at {@code target} through
     * {@link SafeFiles#writeAtomically}.
     *
     * <p>Refuses, throwing {@link SaveOverTheDocumentException}, a target that is
     * the document itself ({@link #isSameDocument}), checked before the render and
     * again after it, when the document may have taken the target's name. Returns
     * {@link RenderOutcome#CANCELLED} when the render or the replacement does not
     * complete.
     */
    public RenderOutcome save(PdfPageRenderer renderer, DocumentEntity entity,
                                     Edition edition, Path target,
                                     ExportOptions options,
                                     AnonymizedPdfWriter.RenderProgress progress,
                                     LeftoverKeeper leftovers)
            throws IOException {
        File source = renderer.getFile();
        checkDemoSave(edition, source);
        // Checked before the render so no work is spent on a target that is the document; checked
        // again after it by isSaveRefused.
        if (isSameDocument(source, target)) {
            logger.warn("Save refused: {} is the document itself.", target);
            throw new SaveOverTheDocumentException(target);
        }
        // The target's attributes before the render, to tell afterwards whether
        // something took the name meanwhile.
        var takenBefore = FileSnapshot.read(target);
        boolean committed = SafeFiles.writeAtomically(target, reserved -> {
            // Written directly when the reserved path is the target itself.
            var output = reserved.equals(target) ? Output.THE_TARGET_ITSELF
                    : Output.TAKES_THE_NAME_ONCE_WHOLE;
            if (maskInto(renderer, entity, edition,
                    new TargetPath(reserved, output), options,
                    progress, leftovers) != RenderOutcome.WRITTEN) {
                // A render that did not complete returns false, so nothing replaces the target and
                // CANCELLED is returned.
                return false;
            }
            if (isSaveRefused(source, target, takenBefore)) {
                logger.warn("Save refused: the document took the name {} "
                        + "while it was masked.", target);
                // Throwing inside the callback aborts the replacement, so the masked copy never
                // lands over the document.
                throw new SaveOverTheDocumentException(target);
            }
            return true;
        });
        if (!committed) {
            return RenderOutcome.CANCELLED;
        }
        logger.info("Saved the masked copy of {} as {}.", source.getName(), target);
        return RenderOutcome.WRITTEN;
    }

    /** Whether the save must be refused after the render: the target is now the
     *  document itself, or the document is gone and the target exists with
     *  attributes other than those read before the render (or none were read). */
    private static boolean isSaveRefused(File source, Path target,
                                         Optional<FileSnapshot> before) {
        if (isSameDocument(source, target)) {
            return true;
        }
        // Covers a document that was moved onto the target during the render: it no longer exists
        // at its own path, and the target now holds a file whose attributes differ from the
        // earlier reading, or a file where none was read before.
        return source != null && !source.exists()
                && FileSnapshot.read(target).filter(after ->
                before.map(reading -> !reading.equals(after)).orElse(true))
                .isPresent();
    }

    /** A file's basic attributes, compared to tell whether a file changed. */
    private record FileSnapshot(FileTime creationTime, FileTime modifiedTime, long size) {

        static java.util.Optional<FileSnapshot> read(Path path) {
            try {
                // Creation time, modification time and size together tell a replaced file from the
                // one read earlier; equal readings count as unchanged.
                BasicFileAttributes attributes = java.nio.file.Files.readAttributes(
                        path, BasicFileAttributes.class);
                return java.util.Optional.of(new FileSnapshot(attributes.creationTime(),
                        attributes.lastModifiedTime(), attributes.size()));
            } catch (NoSuchFileException e) {
                return java.util.Optional.empty();
            } catch (IOException e) {
                // An unreadable target counts as absent, so after the render it never by itself
                // causes a refusal.
                logger.warn("Could not read the attributes of {} ({}); it is "
                        + "treated as absent.", path, e.getClass().getSimpleName());
                return java.util.Optional.empty();
            }
        }
    }

    /**
     * {@code source}'s format, its upper-cased extension, when Demo refuses to
     * save a copy of it — for a notice that names it — else empty.
     */
    public static Optional<String> demoSaveName(Edition edition, File source) {
        Objects.requireNonNull(source, "source");
        if (isEditionAllowed(edition, DocumentTypes.typeOf(source))) {
            return Optional.empty();
        }
        // The extension is upper-cased in the root locale, so e.g. "docx" becomes "DOCX" whatever
        // the default locale.
        return Optional.of(FileNames.extension(source.getName()).toUpperCase(Locale.ROOT));
    }

    /**
     * Whether {@code edition} may save a copy of a document of {@code type}:
     * every edition but Demo saves all types, Demo only PDFs and images.
     */
    public static boolean isEditionAllowed(Edition edition, DocumentType type) {
        // Only Demo is limited; any other edition, null included, saves every type.
        if (edition != Edition.DEMO) {
            return true;
        }
        return demoPermittedTypes.contains(type);
    }

    /**
     * Turns the {@link #demoSaveName} rule into a
     * {@link DemoSaveRefusedException}.
     */
    static void checkDemoSave(Edition edition, File source)
            throws DemoSaveRefusedException {
        Optional<String> format = demoSaveName(edition, source);
        if (format.isPresent()) {
            logger.warn("Save refused: Demo saves no copy of {} ({}).",
                    source.getName(), format.get());
            throw new DemoSaveRefusedException(format.get());
        }
    }

    /**
     * Whether {@code target} is the document itself, by file identity
     * ({@link Files#isSameFile}), so a link to the document counts too.
     */
    public static boolean isSameDocument(File source, Path target) {
        // A missing target cannot be the document, and Files.isSameFile would fail on it.
        if (source == null || target == null || !Files.exists(target)) {
            return false;   // nothing at the target
        }
        try {
            // Compares file identity, so a link or another path to the document counts as the same
            // file.
            return Files.isSameFile(source.toPath(), target);
        } catch (IOException e) {
            // An identity that cannot be read counts as a different file.
            logger.warn("Could not tell whether {} is the open document ({}).",
                    target, e.getClass().getSimpleName());
            return false;
        }
    }

    /** Writes a masked copy through the editable saver and records the result
     *  on the entity. */
    private void writeEditable(File source, DocumentEntity entity,
                               TargetPath target, ExportOptions options,
                               LeftoverKeeper leftovers)
            throws IOException {
        var baseTarget = target.path();
        var output = target.output();
        // Present on this path by the record's pairing rule.
        MetadataChoice metadata = options.metadata().orElseThrow();
        // The requested mask char; the saver may substitute another, recorded below with the model
        // source's encoding.
        char distinctOver = options.maskOptions().getMaskChar();
        MaskedFileSaver.SaveResult result = output == Output.THE_TARGET_ITSELF
                ? editableSaver.writeMaskedCopy(source, entity, baseTarget,
                        distinctOver, metadata, leftovers)
                : editableSaver.saveKeepingLeftovers(source, entity, baseTarget,
                        distinctOver, metadata, leftovers);
        // A null replacement clears one left from an earlier save when no char was substituted.
        entity.setMaskReplacement(result.isCharSubstituted()
                ? MaskReplacement.of(result.requestedChar(), result.usedChar(),
                        entity.getModelSource().encoding())
                : null);
        entity.setSaveNotices(result.notices());
        entity.setUnmaskedParts(result.unmaskedParts());
        entity.setMetadataOutcome(result.metadataOutcome());
    }

    /** Masks a text file through the masking library at the approved text positions. */
    private void writeText(File source, DocumentEntity entity, Path baseTarget,
                           MaskOptions options) throws IOException {
        try {
            FileMasker.mask(source.toPath(), baseTarget, approvedPositions(entity), options);
        } catch (IOException e) {
            // IOException passes through unwrapped so its type reaches the caller; any other
            // failure is wrapped into one.
            throw e;
        } catch (Exception e) {
            throw new IOException("Text masking failed for " + source.getName(), e);
        }
    }

    /** Refuses a file outside the licensed scope. */
    private void checkScope(File source, Edition edition) {
        if (!scopePolicy.allows(source)) {
            logger.warn("Anonymization refused: {} is outside the licensed scope for edition {}.",
                    source, edition);
            throw new AnonymizationScopeException(source);
        }
    }

    /** The text positions of the entity's APPROVED annotations. */
    static List<TextPosition> approvedPositions(DocumentEntity entity) {
        // Only APPROVED annotations are masked; boxes in any other state stay in the copy.
        return entity.textAnnotations()
                .filter(annotation -> annotation.getState() == BoxState.APPROVED)
                .map(TextPositionAnnotation::getTextPosition)
                .toList();
    }
}
