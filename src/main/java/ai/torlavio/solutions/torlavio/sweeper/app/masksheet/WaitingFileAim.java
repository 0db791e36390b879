package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.BatchLogger;
import ai.torlavio.solutions.torlavio.sweeper.service.project.AimedFile;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileHolds;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectFileIndex;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectStorage;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.SheetMessages;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * One file that is waiting for an aim, with the aim hold taken on it while it waits.
 * {@link #leave} gives the hold back.
 */
@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class WaitingFileAim {

    private final ProjectEntity project;
    private final String fileName;
    private final AimedFile aimed;

    /**
     * An aim hold for {@code file} — Optional.empty() when no hold could be opened on it.
     */
    public static Optional<WaitingFileAim> of(
            ProjectFileIndex projectFileIndex, ProjectStorage projectStorage, BatchLogger batchLogger,
            ProjectEntity project, Path file, FileHolds.Hold hold) {
        // Empty when AimedFile.open yields no hold; only the bare file name is kept, for log lines
        // and the user message.
        return AimedFile.open(projectFileIndex, projectStorage, batchLogger, project, file, hold)
                .map(aimed -> new WaitingFileAim(project, file.getFileName().toString(), aimed));
    }

    /** The aim to start the review form with: this file's own, else the project's. */
    public MaskSheetFit startingAim(Supplier<MaskSheetFit> projectAim) {
        // The supplier is called only when the file has no aim of its own, so the project aim is
        // not built needlessly.
        return aimed.getAim().orElseGet(projectAim);
    }

    /** Saves the aim; returns a message for the user when it was not saved. */
    public Optional<String> save(MaskSheetFit aim, String contentHash) {
        // The switch has no default, so a new outcome of save must get its own branch here before
        // this compiles.
        return switch (aimed.save(aim, contentHash)) {
            case SAVED -> {
                log.info("Aim saved for {} in project {}; the file now waits in the queue.",
                        fileName, project.id());
                yield Optional.empty();
            }
            // The earlier aim stays in force; the user is told the file was already processed
            // rather than that saving failed.
            case ENGINE_HAS_IT -> {
                log.warn("The aim for {} in project {} is not saved: the engine has the file, "
                        + "with the aim saved before.", fileName, project.id());
                yield Optional.of(SheetMessages.alreadyProcessedMessage(fileName));
            }
            // Only this outcome gives the user a plain failure message pointing to the log.
            case NO_LONGER_WAITING -> {
                log.warn("The aim for {} in project {} could not be written to the file index.",
                        fileName, project.id());
                yield Optional.of("Nie udało się zapisać dopasowania dla pliku \u201e" + fileName
                        + "\u201d. Szczegóły są w dzienniku.");
            }
        };
    }

    /** Gives the aim hold back. */
    public void leave() {
        // Call once the form is done with the file, whatever save returned; the hold stays taken
        // until then.
        aimed.release();
    }
}
