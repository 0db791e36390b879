package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.BatchLogger;

import java.nio.file.Path;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * A project file registered in the index for aiming, together with the hold taken for it.
 *
 * <p>{@link #release()} lets the hold go and nothing else; {@link #save} lets it go as well once it has run.
 */
@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class AimedFile {

    public enum Saved {
        /** The aim is saved. */
        SAVED,

        /** The hold gave no result; nothing was written. */
        ENGINE_HAS_IT,

        /** Not saved: the index refused the aim, or it came without a content hash where one is needed. */
        NO_LONGER_WAITING
    }

    private final ProjectFileIndex index;
    private final ProjectEntity project;
    private final ProjectFileRecord record;
    private final FileHolds.Hold hold;

    /** Registers the file in the index; empty when the index yields no record for it. */
    public static Optional<AimedFile> open(ProjectFileIndex index, ProjectStorage storage, BatchLogger log,
                                           ProjectEntity project, Path file, FileHolds.Hold hold) {
        // The in-flight markers are loaded afresh for each registration; an empty result yields no
        // AimedFile, and the hold is left to the caller.
        return index.registerFileWith(project, file, log.fileReplacedCallback(project),
                        InFlightMarkers.load(storage, project))
                .map(record -> new AimedFile(index, project, record, hold));
    }

    public Optional<MaskSheetFit> getAim() {
        // A record with no aim yields an empty Optional rather than null.
        return Optional.ofNullable(record.aim());
    }

    /**
     * Saves the aim under the hold, then releases the hold whatever happened.
     *
     * @return SAVED when saved; ENGINE_HAS_IT when the hold gave no result; NO_LONGER_WAITING when the index
     *         refused the aim or the hash was missing
     */
    public Saved save(MaskSheetFit fit, String contentHash) {
        try {
            // An empty result from the guard means saveChecked gave nothing back, and that is
            // reported as ENGINE_HAS_IT.
            return hold.guard(() -> saveChecked(fit, contentHash)).orElse(Saved.ENGINE_HAS_IT);
        } finally {
            // Released even when the guard or the save throws, so one save call never leaves the
            // hold taken.
            hold.release();
        }
    }

    private Saved saveChecked(MaskSheetFit fit, String contentHash) {
        // A missing hash blocks the save only when the project aims each file by hand; otherwise a
        // null hash is passed on to the index.
        if (contentHash == null && project.config().aimsEachFileByHand()) {
            log.warn("The aim for {} in project {} came with no hash of the content it was drawn on; it is not saved.", record.inputName(), project.id());
            return Saved.NO_LONGER_WAITING;                     // answered the same way a moved entry is
        }
        // The record's input stamp goes with the aim, so the index can refuse an aim drawn on an
        // older version of the file.
        return index.recordAim(project, record.id(), fit, record.inputStamp(), contentHash)
                ? Saved.SAVED : Saved.NO_LONGER_WAITING;
    }

    public void release() {
        hold.release();
    }
}
