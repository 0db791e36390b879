package ai.torlavio.solutions.torlavio.sweeper.service.anonymization;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.OutputNaming;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.OutputSettings;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.pdf.PdfPageRenderer;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;
import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;
import ai.torlavio.solutions.torlavio.sweeper.service.document.DocumentLoadException;
import ai.torlavio.solutions.torlavio.sweeper.service.document.DocumentLoader;
import ai.torlavio.solutions.torlavio.sweeper.service.document.LoadedDocument;
import ai.torlavio.solutions.torlavio.sweeper.service.document.PdfDocumentResult;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.LeftoverKeeper;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.MaskingFormats;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.ResumeChecks;
import ai.torlavio.solutions.torlavio.sweeper.service.license.LicenseService;
import ai.torlavio.solutions.torlavio.sweeper.service.progress.ProgressListener;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectStorage;
import ai.torlavio.solutions.torlavio.sweeper.service.project.SafeFiles;
import ai.torlavio.solutions.torlavio.sweeper.util.FileNames;

import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Saves one anonymized file into a project's {@code output/} folder: a free
 * output name is reserved as a {@code .part} file, the document is rendered
 * into it, and the finished file is published under its final name.
 */
@Slf4j
@RequiredArgsConstructor
public class AnonymizedFileExporter {

    /** Filesystem limit per path component, minus the {@code .part} suffix. */
    static final int MAX_NAME_LENGTH = 255 - ".part".length();
    private static final int MAX_NAME_ATTEMPTS = 20;

    /** Windows reserved device names. */
    private static final Pattern RESERVED_NAMES =
            Pattern.compile("(?i)CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9]");

    private final DocumentLoader documentService;
    private final AnonymizationService anonymizationService;
    private final LicenseService configProvider;

    /**
     * Saves one file of the project into its output folder, with the
     * licensed edition and the project's output settings.
     *
     * @param file the source file
     * @param document its entity
     * @return where the output was written
     * @throws IOException rendering/writing failed
     * @throws DocumentLoadException the source document could not be opened
     */
    public Path export(ProjectEntity project, File file, DocumentEntity document)
            throws IOException, DocumentLoadException {
        return export(project, file, document, ProgressListener.NO_OP);
    }

    /** Same, reporting page-level render progress. */
    public Path export(ProjectEntity project, File file, DocumentEntity document,
                       ProgressListener progress) throws IOException, DocumentLoadException {
        return export(project, file, document, progress, () -> false);
    }

    /**
     * Cancellable export: the render polls {@code cancelled} at every page
     * boundary; a cancelled save deletes its output and throws
     * {@link SaveCancelledException}.
     */
    public Path export(ProjectEntity project, File file, DocumentEntity document,
                       ProgressListener progress, BooleanSupplier cancelled)
            throws IOException, DocumentLoadException {
        return export(project, file, document, progress, cancelled,
                FileCopier.NO_OP, PathPublisher.PASS_THROUGH, LeftoverKeeper.KEEP_NOTHING);
    }

    /**
     * Export with custom copy, publish and leftover steps.
     *
     * @param fileCopier called with the finished {@code .part} file and its final path
     * @param pathPublisher publishes the finished file under its final path
     * @param leftoverKeeper passed on to the render
     * @see AnonymizationService#maskDocument
     */
    public Path export(ProjectEntity project, File file, DocumentEntity document,
                       ProgressListener progress, BooleanSupplier cancelled,
                       FileCopier fileCopier, PathPublisher pathPublisher,
                       LeftoverKeeper leftoverKeeper)
            throws IOException, DocumentLoadException {
        return export(project, file, document, configProvider.checkLicense().edition(),
                buildSaveOptions(project, file), progress, cancelled, fileCopier, pathPublisher,
                leftoverKeeper);
    }

    public Path export(ProjectEntity project, File file, DocumentEntity document, Edition edition,
                       AnonymizationService.ExportOptions options)
            throws IOException, DocumentLoadException {
        return export(project, file, document, edition, options, ProgressListener.NO_OP);
    }

    public Path export(ProjectEntity project, File file, DocumentEntity document, Edition edition,
                       AnonymizationService.ExportOptions options, ProgressListener progress)
            throws IOException, DocumentLoadException {
        return export(project, file, document, edition, options, progress, () -> false);
    }

    public Path export(ProjectEntity project, File file, DocumentEntity document, Edition edition,
                       AnonymizationService.ExportOptions options, ProgressListener progress,
                       BooleanSupplier cancelled) throws IOException, DocumentLoadException {
        return export(project, file, document, edition, options, progress, cancelled,
                FileCopier.NO_OP, PathPublisher.PASS_THROUGH, LeftoverKeeper.KEEP_NOTHING);
    }

    /**
     * Reserves a free output name, renders into its {@code .part} file and
     * publishes the result; on any failure the {@code .part} file is removed.
     */
    public Path export(ProjectEntity project, File file, DocumentEntity document, Edition edition,
                       AnonymizationService.ExportOptions options, ProgressListener progress,
                       BooleanSupplier cancelled, FileCopier fileCopier, PathPublisher pathPublisher,
                       LeftoverKeeper leftoverKeeper) throws IOException, DocumentLoadException {
        // The edition is checked before any output name is reserved, so a refused edition leaves
        // no .part file behind.
        AnonymizationService.checkDemoSave(edition, file);
        Path part = reserveOutput(project, file);
        PdfPageRenderer renderer = new PdfPageRenderer();
        renderer.setFile(file);
        Path target;
        // The source handle is closed after publishing, and the catch runs after it is closed, so
        // the .part is removed also when closing fails.
        try (SourceHandle source = openSource(renderer, file, document)) {
            if (anonymizationService.maskDocument(renderer, document, edition, part, options,
                    progressFor(file.getName(), progress, cancelled), leftoverKeeper) == RenderOutcome.CANCELLED) {
                throw new SaveCancelledException("Save of " + file.getName() + " was stopped before it was written.");
            }
            // The finished path is only the wanted name; pathPublisher decides whether the file
            // really ends up there and gets a fallback that moves it under a free name.
            Path finished = withoutPart(part);
            fileCopier.wholeAt(part, finished);
            target = pathPublisher.publish(finished, () -> publishUnderFreeName(part));
        } catch (IOException | DocumentLoadException | RuntimeException e) {
            deleteQuietly(part);
            throw e;
        }
        log.info("Anonymized {} into project output {}.", file.getName(), target);
        return target;
    }

    /** Opens the source document for the render; editable formats need no handle. */
    private SourceHandle openSource(PdfPageRenderer renderer, File file, DocumentEntity document)
            throws IOException, DocumentLoadException {
        if (MaskingFormats.isMaskable(DocumentTypes.typeOf(file))) {
            // Editable formats are read by the render itself, so there is nothing to close here.
            return () -> {};
        }
        LoadedDocument loaded = documentService.load(file, ResumeChecks.readOptionsOf(document));
        if (loaded instanceof PdfDocumentResult pdf) {
            renderer.setDocument(pdf.document());
            renderer.setRenderer(renderer.newRenderer());
        }
        // The loaded document is closed even when it is not a PDF result.
        return loaded::close;
    }

    /** Claims a free output name by creating its {@code .part} file. */
    private static Path reserveOutput(ProjectEntity project, File file) throws IOException {
        String name = outputFileName(project, file);
        Path folder = project.outputPath(name).getParent();
        Files.createDirectories(folder);
        // Name choice and creation are separate steps; createFile fails if another save claimed
        // the same .part meanwhile, and the loop then picks the next free name.
        while (true) {
            Path candidate = ProjectStorage.nextFreeName(folder, name, AnonymizedFileExporter::isFree);
            Path part = partOf(candidate);
            try {
                Files.createFile(part);
                return part;
            } catch (FileAlreadyExistsException e) {
                log.info("Output name {} was taken between choosing it and claiming it; taking the next free one.",
                        candidate.getFileName());
            }
        }
    }

    /** Moves the {@code .part} file to its final name, or the next free one if that is taken. */
    private static Path publishUnderFreeName(Path part) throws IOException {
        Path wanted = withoutPart(part);
        Path target = wanted;
        int attempts = 0;
        // Bounded to MAX_NAME_ATTEMPTS moves, then gives up with FileAlreadyExistsException, so a
        // folder filling up concurrently cannot loop forever.
        while (attempts < MAX_NAME_ATTEMPTS) {
            try {
                SafeFiles.moveDurably(part, target, new CopyOption[0]);
                return target;
            } catch (FileAlreadyExistsException e) {
                log.info("{} was put into output/ while its document was being saved; taking the next free name.",
                        target.getFileName());
                target = ProjectStorage.nextFreeName(wanted.getParent(), wanted.getFileName().toString(),
                        AnonymizedFileExporter::isFree);
                attempts++;
            }
        }
        throw new FileAlreadyExistsException(wanted.getFileName().toString(), null,
                "W folderze output/ nie znaleziono wolnej nazwy po 20 pr\u00f3bach");
    }

    private static boolean isFree(Path path) {
        // A name counts as taken while its .part exists too, so two running saves never pick the
        // same final name.
        return !Files.exists(path) && !Files.exists(partOf(path));
    }

    private static Path partOf(Path path) {
        return path.resolveSibling(path.getFileName() + ".part");
    }

    private static Path withoutPart(Path part) {
        String name = part.getFileName().toString();
        // Assumes the name ends with .part; a shorter name would make substring throw.
        return part.resolveSibling(name.substring(0, name.length() - ".part".length()));
    }

    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            log.warn("Could not remove the half-written output {} after a failed export.", path, e);
        }
    }

    private static AnonymizedPdfWriter.RenderProgress progressFor(String fileName, ProgressListener listener,
                                                                  BooleanSupplier cancelled) {
        return new AnonymizedPdfWriter.RenderProgress() {
            @Override
            public void onPage(int page, int total) {
                listener.onPage(fileName, page, total);
            }

            @Override
            public boolean cancelled() {
                return cancelled.getAsBoolean();
            }
        };
    }

    private AnonymizationService.ExportOptions buildSaveOptions(ProjectEntity project, File file) {
        OutputSettings settings = project.config().output();
        // Text-based files get masking options from the project and keep their own extension; all
        // other files are rendered to PDF with the output settings.
        if (DocumentTypes.typeOf(file).isTextBased()) {
            MaskingSettings masking = MaskingSettings.fromProject(project);
            return new AnonymizationService.ExportOptions(masking.maskOptionsFor(file), masking.metadataChoice());
        }
        return new AnonymizationService.ExportOptions(settings.hiddenTextLayer(), null, settings.pdfQuality(),
                settings.pageSize(), settings.pageOrientation(), settings.bakeManualRotation(), Optional.empty());
    }

    private static String outputFileName(ProjectEntity project, File file) throws OutputNameException {
        OutputNaming naming = project.config().outputNaming();
        Optional<OutputNaming.Fault> fault = naming.fault();
        if (fault.isPresent()) {
            throw new OutputNameException(fault.get().message());
        }
        String name = naming.fileName(FileNames.nameWithoutExtension(file, file.getName()), outputExtension(file));
        validateFileName(name);
        return name;
    }

    static void validateFileName(String name) throws OutputNameException {
        // The limit leaves room for the .part suffix, so the reserved .part name also fits 255
        // characters.
        if (name.length() > MAX_NAME_LENGTH) {
            throw new OutputNameException("Nazwa pliku wyj\u015bciowego ma " + name.length()
                    + " znak\u00f3w, a najwi\u0119cej mo\u017ce mie\u0107 " + MAX_NAME_LENGTH + ": \u201e" + name + "\u201d.");
        }
        // Only the part before the first dot is checked, because on Windows names such as CON.txt
        // are also reserved; trailing spaces are ignored for the same reason.
        String stem = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        if (RESERVED_NAMES.matcher(stem.stripTrailing()).matches()) {
            throw new OutputNameException("Nazwa pliku wyj\u015bciowego \u201e" + name
                    + "\u201d jest w systemie Windows nazw\u0105 zarezerwowan\u0105.");
        }
    }

    private static String outputExtension(File file) {
        return DocumentTypes.typeOf(file).isTextBased()
                ? FileNames.extension(file.getName()) : "pdf";
    }

    /** Step run on the finished {@code .part} file before it is published. */
    @FunctionalInterface
    public interface FileCopier {
        /**
         * No-op file copier.
         */
        FileCopier NO_OP = (from, to) -> { };

        /**
         * @param from finished {@code .part} file
         * @param to its final path
         * @throws IOException copy failed
         */
        void wholeAt(Path from, Path to) throws IOException;
    }

    /** Lets a source handle join the try-with-resources along the render. */
    @FunctionalInterface
    private interface SourceHandle extends AutoCloseable {
        @Override
        void close() throws IOException;
    }
}
