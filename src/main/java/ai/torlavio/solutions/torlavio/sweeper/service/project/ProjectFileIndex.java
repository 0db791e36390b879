package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ListMove;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ScanVersions;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * The file index of a project: the list of the records of its files, read from and written to
 * metadata/files.json under the project's app data.
 * <p>
 * Every read-modify-write run on the index holds the monitor of this bean.
 */
@Slf4j
@RequiredArgsConstructor
public class ProjectFileIndex {

    /**
     * Jackson needs the full generic type to bind the JSON array to a list of records rather than
     * a list of maps.
     */
    private static final TypeReference<List<ProjectFileRecord>> recordListType = new TypeReference<>() {};

    private static final String metadataDirName = "metadata";
    /**
     * The name of the index file under metadata/.
     */
    private static final String indexFileName = "files.json";

    private final FileStore fileStore;
    private final ObjectMapper mapper;

    /** The number of writes of an index file, per project's id. */
    private final Map<String, AtomicLong> writeCounts = new ConcurrentHashMap<>();

    /**
     * Stamps of input files waiting for the record to be allocated under their name, per input-file
     * name, per project's id.
     */
    private final Map<String, Map<String, String>> pendingStamps = new HashMap<>();

    /**
     * The projects whose file index could not be read; their index is not written over as long as
     * it does not read again.
     */
    private final Set<String> unreadableProjects = new HashSet<>();

    /**
     * Runs the action while holding the monitor of the index.
     */
    public synchronized <T, E extends Exception> T runExclusive(ThrowingSupplier<T, E> action) throws E {
        return action.run();
    }

    public synchronized <T> T getExclusive(Supplier<T> supplier) {
        return supplier.get();
    }

    /**
     * The records of the project's files.
     * <p>
     * An index that cannot be decrypted or parsed is set aside and read as empty; one that cannot be
     * read at all is read as empty and not written over until it reads again.
     *
     * @param project the project.
     * @return the list of the project's records.
     */
    public synchronized List<ProjectFileRecord> readIndex(ProjectEntity project) {
        Objects.requireNonNull(project, "project");
        // Each read first lifts the write ban left by an earlier failed read. Every
        // read-modify-write starts with readIndex, so a failed read bans only the writes that
        // follow it.
        unreadableProjects.remove(project.id());
        byte[] bytes;
        try {
            bytes = fileStore.read(indexPath(project));
        } catch (NoSuchFileException neverWritten) {
            // A project whose index was never written starts empty. This is not a failure, so
            // writes stay allowed.
            return new ArrayList<>();
        } catch (EncryptedFileIntegrityException | EOFException encryptedFlavorMismatch) {
            log.warn("The file index of project {} cannot be decrypted; setting it aside and treating it as empty.", project.id(), encryptedFlavorMismatch);
            // A file that exists but cannot be decrypted is moved aside so the next write can lay
            // down a fresh index. If it cannot be moved, quarantineIndex bans writes instead.
            return quarantineIndex(project);
        } catch (IOException cannotBeResolved) {
            log.warn("Could not read the file index for project {}; treating it as empty and writing nothing over it until it reads again.", project.id(), cannotBeResolved);
            // This is any other read failure, where the file may still be good. Writing an empty
            // list now would destroy it, so writes are refused until a later read succeeds.
            unreadableProjects.add(project.id());
            return new ArrayList<>();
        }
        // A zero-length file counts as an empty index. It is not passed to Jackson and is not
        // quarantined.
        if (bytes.length == 0) return new ArrayList<>();
        try {
            // The result is copied into an ArrayList because callers modify the returned list in
            // place with set and add before writing it back.
            return new ArrayList<>(mapper.readValue(bytes, recordListType));
        } catch (IOException malformedIndex) {
            log.warn("Corrupt file index for project {}; setting it aside and treating it as empty.", project.id(), malformedIndex);
            return quarantineIndex(project);
        }
    }

    private List<ProjectFileRecord> quarantineIndex(ProjectEntity project) {
        // an index that could not be set aside is not written over
        if (!UnreadableFileQuarantine.quarantine(indexPath(project))) unreadableProjects.add(project.id());
        return new ArrayList<>();
    }

    /**
     * The record of an input file, allocated on first sight of the name.
     *
     * @param project   the project.
     * @param inputName the name of the input file.
     * @return the id of the record; repeated calls with the same name return the same record.
     */
    public synchronized String inputRecordId(ProjectEntity project, String inputName) {
        Objects.requireNonNull(inputName, "inputName");
        // Only the first INPUT record with a matching name counts, the same record
        // indexByInputName keeps.
        final List<ProjectFileRecord> records = readIndex(project);
        for (ProjectFileRecord record : records) {
            if (record.stage() == ProjectFileRecord.Stage.INPUT
                    && inputName.equals(record.inputName()))
                return record.id();
        }
        final ProjectFileRecord record = createRecord(project, inputName);
        records.add(record);
        // A failed write is only logged. The id is still returned, but the record is not on disk,
        // so the next call reads the old index and allocates a different id.
        tryWriteIndex(project, records);
        return record.id();
    }

    /**
     * Parks the stamp of an input file under its name, for the record next allocated under that name.
     *
     * @param project the project.
     * @param inputName the name of the input file.
     * @param stamp the stamp of the file.
     */
    public synchronized void rememberPendingStamp(ProjectEntity project, String inputName,
                                                  String stamp) {
        // A later stamp for the same name replaces the earlier one. The stamp is consumed only by
        // createRecord.
        pendingStamps.computeIfAbsent(project.id(), id -> new HashMap<>()).put(inputName, stamp);
    }

    /**
     * Forgets the stamps parked for the files of the project.
     *
     * @param project the project.
     */
    public synchronized void forgetPendingStamps(ProjectEntity project) {
        pendingStamps.remove(project.id());
    }

    private ProjectFileRecord createRecord(ProjectEntity project, String inputName) {
        final Map<String, String> pending = pendingStamps.get(project.id());
        // The parked stamp is removed as it is used, so it goes to one record only. An empty
        // per-project map is left in place until forgetPendingStamps.
        final String stamp = pending == null ? null : pending.remove(inputName);
        final String id = UUID.randomUUID().toString();
        return stamp == null
                ? ProjectFileRecord.added(id, inputName)
                : ProjectFileRecord.added(id, inputName, stamp);
    }

    /**
     * The aim of an input file.
     *
     * @param project the project.
     * @param inputName the name of the input file.
     * @return the aim, if the waiting record under the name has one.
     */
    public synchronized Optional<MaskSheetFit> findAim(ProjectEntity project, String inputName) {
        Objects.requireNonNull(inputName, "inputName");
        // If the matching record has a null aim, Optional.map turns it into an empty result, the
        // same as when no record matches.
        return Optional.ofNullable(indexByInputName(readIndex(project)).get(inputName))
                .map(ProjectFileRecord::aim);
    }

    /**
     * The names of the input files that already have an aim.
     *
     * @param project the project.
     * @return the names.
     */
    public synchronized Set<String> aimedInputNames(ProjectEntity project) {
        return indexByInputName(readIndex(project)).values().stream()
                .filter(ProjectFileRecord::isAimed)
                .map(ProjectFileRecord::inputName)
                .collect(Collectors.toSet());
    }

    /**
     * Keeps the first waiting record of each name, so that the one that stands is the one in front.
     */
    private static Map<String, ProjectFileRecord> indexByInputName(List<ProjectFileRecord> records) {
        // putIfAbsent keeps the first record met in list order. For example, with [x1(INPUT,"a"),
        // x2(INPUT,"a")], "a" maps to x1.
        final Map<String, ProjectFileRecord> byName = new HashMap<>();
        records.stream()
                .filter(record -> record.stage() == ProjectFileRecord.Stage.INPUT
                        && record.inputName() != null)
                .forEach(record -> byName.putIfAbsent(record.inputName(), record));
        return byName;
    }

    /**
     * The names of the files in input/, as the index knows them and in its order.
     *
     * @param project the project.
     * @return the names.
     */
    public synchronized List<String> inputNames(ProjectEntity project) {
        // Unlike indexByInputName, this keeps duplicates and null names, one entry per waiting
        // record in index order.
        return readIndex(project).stream()
                .filter(record -> record.stage() == ProjectFileRecord.Stage.INPUT)
                .map(ProjectFileRecord::inputName)
                .toList();
    }

    /**
     * Makes the index have a waiting record for each of the names, without stamps.
     *
     * @param project the project.
     * @param stableNames the present names of input/.
     * @return the names of input/ the index knows.
     */
    public synchronized List<String> reconcileInputNames(ProjectEntity project, List<String> stableNames) {
        return reconcileInputNamesWith(project, stableNames, InFlightMarkers.EMPTY);
    }

    /**
     * reconcileInputNames, taking the runs still in flight into account.
     *
     * @param project the project.
     * @param stableNames the present names of input/.
     * @param markers the runs in flight.
     * @return the names of input/ the index knows.
     */
    public synchronized List<String> reconcileInputNamesWith(ProjectEntity project, List<String> stableNames,
                                                              InFlightMarkers markers) {
        Objects.requireNonNull(stableNames, "stableNames");
        // A LinkedHashMap keeps the order of stableNames, so new records are appended in that
        // order. If stableNames has duplicates, only the last stays in the map, and since every
        // stamp is null that makes no difference.
        final var stamp = new java.util.LinkedHashMap<String, String>();
        stableNames.forEach(name -> stamp.put(name, null));
        // Every stamp is null, so known names are left as they are and only unknown names get a
        // record.
        return reconcileStampsWith(project, stamp, event -> {}, markers);
    }

    /**
     * Makes the index answer for the present names and stamps of input/.
     *
     * @param project     the project.
     * @param stampsByName the present names of input/ with each one its stamp, or null.
     * @return the names of input/ the index knows.
     */
    public synchronized List<String> reconcileStamps(ProjectEntity project,
                                                     Map<String, String> stampsByName) {
        return reconcileStampsNotifying(project, stampsByName, event -> {});
    }

    /**
     * reconcileStamps, passing the names whose waiting record was retired to the listener once the
     * index is written.
     *
     * @param project     the project.
     * @param stampsByName the present names of input/ with each one its stamp, or null.
     * @param eventListener receives the names whose record was retired.
     * @return the names of input/ the index knows.
     */
    public synchronized List<String> reconcileStampsNotifying(ProjectEntity project,
                                                              Map<String, String> stampsByName,
                                                              Consumer<String> eventListener) {
        return reconcileStampsWith(project, stampsByName, eventListener, InFlightMarkers.EMPTY);
    }

    /**
     * reconcileStampsNotifying, taking the runs still in flight into account.
     *
     * @param project     the project.
     * @param stampsByName the present names of input/ with each one its stamp, or null.
     * @param eventListener receives the names whose record was retired.
     * @param markers     the runs in flight.
     * @return the names of input/ the index knows.
     */
    private synchronized List<String> reconcileStampsWith(ProjectEntity project,
                                                          Map<String, String> stampsByName,
                                                          Consumer<String> eventListener,
                                                          InFlightMarkers markers) {
        Objects.requireNonNull(stampsByName, "stampsByName");
        // All changes below are made to this one in-memory list and written once at the end.
        final List<ProjectFileRecord> records = readIndex(project);
        final Map<String, ProjectFileRecord> byName = indexByInputName(records);
        final List<String> retired = new ArrayList<>();
        boolean changed = false;
        for (Map.Entry<String, String> entry : stampsByName.entrySet()) {
            // a name new to the index whose file is still in flight gets no record here
            if (!byName.containsKey(entry.getKey())
                    && markers.recordFor(entry.getKey(), records).isPresent()) continue;
            changed |= refreshRecordStamp(project, records, byName, entry.getKey(), entry.getValue(), retired::add);
        }
        // Listeners hear of retired records only after the write succeeds. If the write fails,
        // nothing is reported, because the retirements are not on disk.
        if (changed && tryWriteIndex(project, records)) retired.forEach(eventListener);
        // The names come from the in-memory list, so they include changes whose write may have
        // failed.
        return records.stream()
                .filter(record -> record.stage() == ProjectFileRecord.Stage.INPUT)
                .map(ProjectFileRecord::inputName)
                .toList();
    }

    /**
     * Refreshes the stamp of a file in input/, allocating a record for an unknown name and retiring
     * the record of a name whose stamp belongs to another file.
     *
     * @param project     the project.
     * @param records     the index drawn on.
     * @param byName      its first waiting records by name.
     * @param inputName   the name of the file.
     * @param stamp       its stamp, or null.
     * @param retired     receives the names whose record was retired.
     * @return whether the index changed.
     */
    private boolean refreshRecordStamp(ProjectEntity project, List<ProjectFileRecord> records,
                                       Map<String, ProjectFileRecord> byName, String inputName,
                                       String stamp, Consumer<String> retired) {
        final ProjectFileRecord record = byName.get(inputName);
        if (record == null) {
            // A new name gets a waiting record even when its stamp is null.
            addWaitingRecord(project, records, byName, inputName, stamp);
            return true;
        }
        // without a stamp there is nothing to compare
        if (stamp == null) return false;
        final InputFileStamp.Match match = InputFileStamp.compare(record.inputStamp(), stamp);
        if (match == InputFileStamp.Match.SAME_FILE) return false;
        if (match == InputFileStamp.Match.ANOTHER_FILE) {
            log.info("Another file is waiting under {} in project {}: the record of the one before it is retired.", inputName, project.id());
            // The old record stays in the list, marked deleted, at its position. The new record
            // for the other file is appended at the end.
            retireRecord(project, records, byName, record, stamp);
            retired.accept(inputName);
            return true;
        }
        // The two same-file cases below only log, then fall through to take on the new stamp, so
        // the record follows the file's current dates.
        if (match == InputFileStamp.Match.SAME_FILE_AFTER_CLOCK_CHANGE)
            log.info("The dates of {} in project {} moved by one hour, as a clock change moves them on FAT; it keeps its record.", inputName, project.id());
        if (match == InputFileStamp.Match.SAME_FILE_NEW_CREATION_TIME)
            log.info("{} in project {} was recognised as the same file with a new creation time, as a copied project folder gives it; it keeps its record.", inputName, project.id());
        final ProjectFileRecord renewed = record.withInputStamp(stamp);
        // indexOf finds the record by equality. byName is updated to the new instance so that
        // later lookups in this pass find it.
        records.set(records.indexOf(record), renewed);
        byName.put(inputName, renewed);
        return true;
    }

    /**
     * Registers a file in input/ under its present stamp.
     *
     * @param project   the project.
     * @param inputFile the path of the file in input/.
     * @param retired   receives the names whose record was retired, once the index is written.
     * @return the record of the file.
     */
    public synchronized ProjectFileRecord registerFile(ProjectEntity project,
                                                       Path inputFile,
                                                       Consumer<String> retired) {
        return registerFileWith(project, inputFile, retired, InFlightMarkers.EMPTY).orElseThrow();
    }

    /**
     * registerFile, taking the runs still in flight into account.
     *
     * @param project   the project.
     * @param inputFile the path of the file in input/.
     * @param retired   receives the names whose record was retired, once the index is written.
     * @param markers   the runs in flight.
     * @return the record of the file, or empty when a run in flight claims its name.
     */
    public synchronized Optional<ProjectFileRecord> registerFileWith(ProjectEntity project,
                                                                      Path inputFile,
                                                                      Consumer<String> retired,
                                                                      InFlightMarkers markers) {
        final String inputName = inputFile.getFileName().toString();
        final List<ProjectFileRecord> records = readIndex(project);
        // The check is made before stamping the file, so a name claimed by a run in flight is
        // never stamped and nothing is written.
        if (markers.recordFor(inputName, records).isPresent()) {
            log.info("{} in project {} is in flight with its record ahead of it; no waiting record is claimed for it.",
                    inputName, project.id());
            return Optional.empty();
        }
        final String stamp = InputFileStamp.stampOf(inputFile);
        final Map<String, ProjectFileRecord> byName = indexByInputName(records);
        final List<String> retiredNames = new ArrayList<>();
        // The write happens only if refreshRecordStamp changed something, and names are passed on
        // only after the write succeeds.
        if (refreshRecordStamp(project, records, byName, inputName, stamp, retiredNames::add)
                && tryWriteIndex(project, records))
            retiredNames.forEach(retired);
        // This is always present, because refreshRecordStamp either finds or adds the record under
        // the name. It reflects the in-memory state even if the write failed.
        return Optional.of(byName.get(inputName));
    }

    /**
     * Retires the waiting record of the id if its aimed content hash is still the one compared, and
     * opens a new waiting record under its name and stamp.
     *
     * @param project the project.
     * @param recordId the id of the waiting record.
     * @param aimedContentHash the aimed content hash that was compared.
     * @return how the retirement ended.
     */
    public synchronized Retirement retireIfAimMatches(ProjectEntity project, String recordId,
                                                      String aimedContentHash) {
        final List<ProjectFileRecord> records = readIndex(project);
        final Optional<ProjectFileRecord> waiting = findWaitingRecord(records, recordId);
        // Objects.equals treats two nulls as a match, so a record without an aimed hash matches a
        // null comparison.
        if (!waiting.isEmpty() && Objects.equals(waiting.get().aimedContentHash(), aimedContentHash)) {
            // The new waiting record keeps the old record's stamp, because the file in input/ has
            // not changed, only its record.
            retireRecord(project, records, indexByInputName(records), waiting.get(),
                    waiting.get().inputStamp());
            // NOT_WRITTEN means the retirement was computed but did not reach disk.
            return tryWriteIndex(project, records) ? Retirement.RETIRED : Retirement.NOT_WRITTEN;
        }
        log.info("File {} of project {} no longer waits in input/ with the aim that was compared; it is not given a new record.",
                recordId, project.id());
        return Retirement.NOT_THE_RECORD_COMPARED;
    }

    /**
     * The waiting record of the id.
     *
     * @param project the project.
     * @param recordId the id of the record.
     * @return the record, if it waits in input/.
     */
    public synchronized Optional<ProjectFileRecord> findWaitingRecordById(ProjectEntity project, String recordId) {
        return findWaitingRecord(readIndex(project), recordId);
    }

    /**
     * Only INPUT records match. A record with the id in any other stage reads as absent.
     */
    private static Optional<ProjectFileRecord> findWaitingRecord(List<ProjectFileRecord> records, String recordId) {
        return records.stream()
                .filter(record -> record.id().equals(recordId) && record.stage() == ProjectFileRecord.Stage.INPUT)
                .findFirst();
    }

    /**
     * Deletes the waiting record and opens a new one under its name with the given stamp.
     *
     * @param project     the project.
     * @param records     the index drawn on.
     * @param byName      its first waiting records by name.
     * @param record      the record to retire.
     * @param freshStamp  the stamp of the new record.
     */
    private void retireRecord(ProjectEntity project, List<ProjectFileRecord> records,
                              Map<String, ProjectFileRecord> byName, ProjectFileRecord record,
                              String freshStamp) {
        // This must run before addWaitingRecord. Otherwise, later INPUT-only lookups by name, such
        // as findWaitingRecord on the old id, would still see the old record as waiting.
        records.set(records.indexOf(record), record.deleted());
        addWaitingRecord(project, records, byName, record.inputName(), freshStamp);
    }

    /**
     * Allocates a waiting record under a name.
     */
    private void addWaitingRecord(ProjectEntity project, List<ProjectFileRecord> records,
                                  Map<String, ProjectFileRecord> byName, String inputName,
                                  String stamp) {
        // createRecord may take a parked stamp for the name, and withInputStamp then sets the
        // stamp passed here, which may be null. The parked stamp is consumed either way.
        final ProjectFileRecord record = createRecord(project, inputName).withInputStamp(stamp);
        records.add(record);
        byName.put(inputName, record);
    }

    /**
     * Moves the record by one within the block of rowIds.
     *
     * @param project the project.
     * @param recordId the id of the record to move.
     * @param move    how to move.
     * @param rowIds  the block.
     * @return whether the move was written.
     */
    public synchronized boolean tryMoveRow(ProjectEntity project, String recordId,
                                            ListMove move, Set<String> rowIds) {
        // A distance of 1 moves the record one step within the block. Blocked and Absent both come
        // back as false.
        return moveRow(project, recordId, move, 1, rowIds) instanceof MoveOutcome.Moved;
    }

    /**
     * How a move of file-index rows ended.
     */
    public sealed interface MoveOutcome {
        /**
         * The move was written; the records in their new order.
         */
        record Moved(List<ProjectFileRecord> records) implements MoveOutcome {}

        /**
         * The move could not be made; nothing was written.
         */
        record Blocked() implements MoveOutcome {}

        /**
         * The record under the id is absent, deleted or not in the block; nothing was written.
         */
        record Absent() implements MoveOutcome {}
    }

    /**
     * Moves the record within the block of rowIds, and the records contending for its row along
     * with it.
     *
     * @param project the project.
     * @param recordId the id of the record to move.
     * @param move    how to move.
     * @param blockHeight the distance of the move.
     * @param rowIds  the block.
     * @return how the move ended.
     */
    public synchronized MoveOutcome moveRow(ProjectEntity project, String recordId,
                                             ListMove move, int blockHeight, Set<String> rowIds) {
        Objects.requireNonNull(rowIds, "rowIds");
        // only records of the block that are not deleted take part in the move
        final Predicate<ProjectFileRecord> contender = record -> record.stage() != ProjectFileRecord.Stage.DELETED
                && rowIds.contains(record.id());
        final List<ProjectFileRecord> records = readIndex(project);
        final Optional<ProjectFileRecord> alone = records.stream()
                .filter(record -> record.id().equals(recordId)).findFirst();
        // Absent is decided before ListMove is consulted, so an unknown id never reaches it.
        if (alone.isEmpty() || !contender.test(alone.get())) return new MoveOutcome.Absent();
        final Optional<List<ProjectFileRecord>> reordered =
                move.apply(records, alone.get(), contender, blockHeight);
        if (reordered.isEmpty()) return new MoveOutcome.Blocked();
        // Contenders for the moved record's row follow it, so the record that now holds the row is
        // the one in front.
        final List<ProjectFileRecord> moved = moveContendersAfter(reordered.get(), alone.get());
        try {
            // Unlike most writes here, a failed write is thrown rather than reported as false, so
            // Moved always means the new order is on disk.
            writeIndex(project, moved);
        } catch (IOException writeFailed) {
            throw new UncheckedIOException("Failed to write the file index for project "
                    + project.id(), writeFailed);
        }
        // The returned list is copied, so the caller cannot change the list that was written.
        return new MoveOutcome.Moved(List.copyOf(moved));
    }

    /**
     * Moves the records in front of the moved one that contend for its row to right behind it.
     *
     * @param records the records after the move.
     * @param alone the moved record.
     * @return the records, with the contenders behind the moved one.
     */
    private static List<ProjectFileRecord> moveContendersAfter(List<ProjectFileRecord> records,
                                                               ProjectFileRecord alone) {
        // Only records in front of the moved one are gathered. Contenders already behind it stay
        // where they are.
        final List<ProjectFileRecord> behind = records
                .subList(0, records.indexOf(alone)).stream()
                .filter(alone::contendsForRowWith)
                .toList();
        if (behind.isEmpty()) return records;
        final List<ProjectFileRecord> moved = new ArrayList<>(records);
        moved.removeAll(behind);
        // The contenders go right behind the moved record and keep their relative order. For
        // example, [c1, x, c2, a] with a moved and c1, c2 contending becomes [x, a, c1, c2].
        moved.addAll(moved.indexOf(alone) + 1, behind);
        return moved;
    }

    /**
     * Marks the record as reviewed.
     *
     * @param project the project.
     * @param recordId the id of the record to mark.
     */
    public synchronized void markReviewed(ProjectEntity project, String recordId) {
        updateRecord(project, recordId, ProjectFileRecord::reviewed);
    }

    /**
     * Reverts the record to review.
     *
     * @param project the project.
     * @param recordId the id of the record to mark.
     * @return whether the index was written.
     */
    public synchronized boolean revertReview(ProjectEntity project, String recordId) {
        return updateRecord(project, recordId, ProjectFileRecord::revertedToReview);
    }

    /**
     * Replaces the record of the same id.
     *
     * @param project the project.
     * @param record the replacement.
     * @return whether the index was written.
     */
    public synchronized boolean replaceRecord(ProjectEntity project, ProjectFileRecord record) {
        Objects.requireNonNull(record, "record");
        // The replacement is written under the id of the record passed in. The present record at
        // that id is not consulted.
        return updateRecord(project, record.id(), current -> record);
    }

    /**
     * Applies the transition to the record of the id.
     *
     * @param project the project.
     * @param recordId the id of the record.
     * @param transition the transition.
     * @return whether the index was written.
     */
    public synchronized boolean transitionRecord(ProjectEntity project, String recordId,
                                                 java.util.function.UnaryOperator<ProjectFileRecord> transition) {
        Objects.requireNonNull(transition, "transition");
        return updateRecord(project, recordId, transition);
    }

    /**
     * Gives an aim to a waiting record.
     *
     * @param project the project.
     * @param recordId the id of the record to mark.
     * @param aim the aim.
     * @return whether the aim was written; false when the record no longer waits in input/.
     */
    public synchronized boolean recordAim(ProjectEntity project, String recordId,
                                          MaskSheetFit aim, String tableName, String stamp) {
        // This read is separate from the one in updateRecord, but both happen under the same
        // monitor, so nothing can change in between.
        if (findWaitingRecord(readIndex(project), recordId).isEmpty()) {
            log.warn("File {} of project {} no longer waits in input/; its aim is not written.", recordId, project.id());
            return false;
        }
        return updateRecord(project, recordId, record -> record.aimedAt(aim, tableName, stamp));
    }

    /**
     * Sets the stage of the record to ERROR under the given input name.
     *
     * @param project the project.
     * @param recordId the id of the record to mark.
     * @param inputName the input name of the record.
     */
    public synchronized void markErrored(ProjectEntity project, String recordId,
                                         String inputName) {
        // The stage change is applied first and the input name is set on the result.
        updateRecord(project, recordId, record -> record.errored().withInputName(inputName));
    }

    /**
     * Retires the waiting records under the input name.
     *
     * @param project the project.
     * @param inputName the name of the file in input/.
     * @return the ids of the retired records.
     */
    public synchronized Set<String> retireWaitingFor(ProjectEntity project,
                                                     String inputName) {
        Objects.requireNonNull(inputName, "inputName");
        final List<ProjectFileRecord> records = readIndex(project);
        // A null keepId never equals a record id, so every waiting record under the name is
        // retired.
        final Set<String> retired = retireOtherWaiting(project, records, inputName, null);
        if (!retired.isEmpty()) tryWriteIndex(project, records);
        return retired;
    }

    /**
     * Returns a record in REVIEW, OUTPUT or ERROR to waiting in input/ under the input name.
     *
     * @param project the project.
     * @param recordId the record to take back.
     * @param inputName the name of the input file.
     * @return whether the record was written.
     */
    public synchronized boolean returnToQueue(ProjectEntity project, String recordId,
                                              String inputName) {
        // Only records in REVIEW, OUTPUT or ERROR qualify. A record already waiting, or deleted,
        // is refused and logged.
        return returnRecordToQueue(project, recordId, inputName,
                ProjectFileIndex::isReviewOutputOrError, ProjectFileRecord::returnedToQueue);
    }

    private static boolean isReviewOutputOrError(ProjectFileRecord record) {
        return record.stage() == ProjectFileRecord.Stage.REVIEW
                || record.stage() == ProjectFileRecord.Stage.OUTPUT
                || record.stage() == ProjectFileRecord.Stage.ERROR;
    }

    /**
     * Returns an eligible record to waiting in input/ under the input name, retiring the other
     * waiting records under that name.
     *
     * @param project the project.
     * @param recordId the record to return.
     * @param inputName the name of the file in input/.
     * @param eligible whether the record may be returned.
     * @param returned the record returned under the input name.
     * @return whether the record was written.
     */
    public synchronized boolean returnRecordToQueue(ProjectEntity project, String recordId,
                                                     String inputName,
                                                     Predicate<ProjectFileRecord> eligible,
                                                     BiFunction<ProjectFileRecord, String, ProjectFileRecord> returned) {
        Objects.requireNonNull(inputName, "inputName");
        final List<ProjectFileRecord> records = readIndex(project);
        final Optional<ProjectFileRecord> alone = records.stream()
                .filter(record -> record.id().equals(recordId)).findFirst();
        if (alone.isEmpty()) {
            log.warn("No file-index record {} in project {}; it is not returned to the queue.", recordId, project.id());
            return false;
        }
        if (!eligible.test(alone.get())) {
            log.warn("File-index record {} of project {} is {} under {} now; it is not returned to the queue.",
                    recordId, project.id(), alone.get().stage(), alone.get().inputName());
            return false;
        }
        // The position is taken before retiring the others. Retiring uses set and never changes
        // the list's size, so the index stays valid.
        final int position = records.indexOf(alone.get());
        // keepId keeps the returned record from being retired by its own name, in case it already
        // waits under that name.
        retireOtherWaiting(project, records, inputName, recordId);
        records.set(position, returned.apply(alone.get(), inputName));
        return tryWriteIndex(project, records);
    }

    /**
     * The result of returning files from review/.
     *
     * @param entries each name in review/ with its record.
     * @param retiredInputNames the input names whose other waiting records were retired.
     */
    public record ReturnOutcome(Map<String, ProjectFileRecord> entries,
                                Set<String> retiredInputNames) {}

    /**
     * Returns files from review/ to input/; a review name without record gets one.
     *
     * @param project the project.
     * @param mappings each name of review/ to its name in input/.
     * @param returned the record returned under the input name.
     * @return each name of review/ with its record, and the input names whose other waiting records
     * were retired.
     * @throws UncheckedIOException when the index could not be written.
     */
    public synchronized ReturnOutcome returnFilesFromReview(ProjectEntity project,
                                                            Map<String, String> mappings,
                                                            BiFunction<ProjectFileRecord, String, ProjectFileRecord> returned) {
        final List<ProjectFileRecord> records = readIndex(project);
        final Map<String, ProjectFileRecord> entries = new LinkedHashMap<>();
        final Set<String> retiredInputNames = new HashSet<>();
        mappings.forEach((reviewName, inputName) -> {
            // A review name with no holding record gets a fresh record appended to the list, so
            // every mapping yields an entry.
            final ProjectFileRecord recordForReview = holderOfReviewName(records, reviewName)
                    .orElseGet(() -> addFoundInReview(project, records, reviewName));
            // Contenders are retired based on the record's current review row, before it is
            // returned under its input name.
            retireRowContenders(project, records, recordForReview);
            // The entry holds the record as it was before being returned, not the version written
            // by returned.apply.
            entries.put(reviewName, recordForReview);
            if (!retireOtherWaiting(project, records, inputName, recordForReview.id()).isEmpty())
                retiredInputNames.add(inputName);
            // indexOf looks up the record retrieved above. Both retirement steps only touch other
            // records, so it is still in the list.
            records.set(records.indexOf(recordForReview), returned.apply(recordForReview, inputName));
        });
        // All mappings are written in one go. If the write fails, none of them reach disk and the
        // caller gets an exception instead of the outcome.
        if (!tryWriteIndex(project, records))
            throw new UncheckedIOException(new IOException("the file index did not take the return of "
                    + mappings.size() + " file(s) from review/"));
        return new ReturnOutcome(entries, retiredInputNames);
    }

    /**
     * Adds a record for a name in review/ the index does not know.
     *
     * @param project the project.
     * @param records the index drawn on.
     * @param reviewName the name in review/.
     * @return the added record.
     */
    private static ProjectFileRecord addFoundInReview(ProjectEntity project, List<ProjectFileRecord> records,
                                                      String reviewName) {
        final ProjectFileRecord record = ProjectFileRecord.foundInReview(UUID.randomUUID().toString(), reviewName);
        records.add(record);
        log.info("No record stood for {} in review/ of project {}; it gets one of its own.",
                reviewName, project.id());
        return record;
    }

    /**
     * Rolls the record back to waiting in input/ under the input name, retiring the other waiting
     * records under that name.
     *
     * @param project the project.
     * @param recordId the id of the record.
     * @param inputName its name in input/.
     * @return whether the record was written.
     */
    public synchronized boolean rollBackToInput(ProjectEntity project,
                                                String recordId, String inputName) {
        Objects.requireNonNull(inputName, "inputName");
        final List<ProjectFileRecord> records = readIndex(project);
        // The loop stops at the first record with the id and writes at most once.
        for (int i = 0; i < records.size(); i++) {
            if (!records.get(i).id().equals(recordId)) continue;
            // The rolled-back record is spared by its id, so it is not deleted along with the
            // others under the name.
            retireOtherWaiting(project, records, inputName, recordId);
            records.set(i, records.get(i).rolledBackToInput(inputName));
            return tryWriteIndex(project, records);
        }
        log.warn("No file-index record {} in project {}; it is not put back to input/.", recordId, project.id());
        return false;
    }

    /**
     * Replaces the record of the same id, if the present one still passes the check.
     *
     * @param project the project.
     * @param record the replacement.
     * @param unchanged whether the present record is still as expected.
     * @return whether the record was written.
     */
    public synchronized boolean replaceRecordIf(ProjectEntity project, ProjectFileRecord record,
                                                Predicate<ProjectFileRecord> unchanged) {
        final Optional<ProjectFileRecord> current = readIndex(project).stream()
                .filter(present -> present.id().equals(record.id())).findFirst();
        // The check and the replacement run under the same monitor, so the record cannot change
        // between them.
        if (!current.isEmpty() && unchanged.test(current.get())) return replaceRecord(project, record);
        log.warn("File-index record {} of project {} changed since the step being undone; it is kept as it is.",
                record.id(), project.id());
        return false;
    }

    /**
     * Deletes the waiting records under inputName other than keepId.
     *
     * @param project the project.
     * @param records the index drawn on.
     * @param inputName the name of the file in input/.
     * @param keepId   the id of the record to keep, or null.
     * @return the ids of the retired records.
     */
    private static Set<String> retireOtherWaiting(ProjectEntity project, List<ProjectFileRecord> records,
                                                  String inputName, String keepId) {
        final Set<String> retired = new HashSet<>();
        for (int i = 0; i < records.size(); i++) {
            final ProjectFileRecord record = records.get(i);
            if (record.stage() == ProjectFileRecord.Stage.INPUT
                    && inputName.equals(record.inputName()) && !record.id().equals(keepId)) {
                records.set(i, record.deleted());
                retired.add(record.id());
            }
        }
        if (!retired.isEmpty())
            log.info("Retired the waiting record of {} in project {}: the file under that name in input/ is another record's.",
                    inputName, project.id());
        return retired;
    }

    /**
     * Deletes the waiting records of the given names, whose files are gone from input/.
     *
     * @param project the project.
     * @param inputNames the names of the files gone.
     */
    public synchronized void retireMissingInputs(ProjectEntity project, Collection<String> inputNames) {
        Objects.requireNonNull(inputNames, "inputNames");
        final List<ProjectFileRecord> records = readIndex(project);
        final List<ProjectFileRecord> retired = records.stream()
                .filter(record -> record.stage() == ProjectFileRecord.Stage.INPUT
                        && inputNames.contains(record.inputName()))
                .toList();
        if (retired.isEmpty()) return;
        // indexOf finds each record's position by equality. The list keeps its size, so later
        // positions are unaffected.
        retired.forEach(record -> records.set(records.indexOf(record), record.deleted()));
        log.info("Retired {} waiting record(s) in project {} whose file is gone from input/.",
                retired.size(), project.id());
        // The index is written only when something was retired. A failed write is only logged.
        tryWriteIndex(project, records);
    }

    /**
     * Marks the record as deleted.
     *
     * @param project the project.
     * @param recordId the id of the record.
     */
    public synchronized void deleteRecord(ProjectEntity project, String recordId) {
        updateRecord(project, recordId, ProjectFileRecord::deleted);
    }

    /**
     * Deletes the record unless it has left input/.
     *
     * @param project the project.
     * @param recordId the id of the record.
     * @return false when the record is in another stage than INPUT, else true.
     */
    public synchronized boolean deleteIfInInput(ProjectEntity project,
                                                String recordId) {
        final List<ProjectFileRecord> records = readIndex(project);
        // An id that is absent from the index, or already deleted, passes this check. deleteRecord
        // then only logs or marks deleted again, and the method still returns true.
        if (records.stream().anyMatch(record ->
                record.id().equals(recordId) && record.stage() != ProjectFileRecord.Stage.INPUT))
            return false;
        deleteRecord(project, recordId);
        return true;
    }

    /**
     * Marks the record as done under the output name.
     *
     * @param project the project.
     * @param recordId the id of the record to mark.
     * @param outputName the output name.
     */
    public synchronized void markDone(ProjectEntity project, String recordId,
                                      String outputName) {
        updateRecord(project, recordId, record -> record.done(outputName));
    }

    /**
     * Writes the summary of a scan into the record.
     *
     * @param project the project.
     * @param recordId the id of the record to mark.
     * @param projectVersion the versions of the scan.
     */
    public synchronized void recordScanSummary(
            ProjectEntity project, String recordId,
            String errorTableName,
            Integer deficitRows, Map<String, Integer> deficitCountByType,
            ScanVersions projectVersion) {
        updateRecord(project, recordId, record -> record.withScanSummary(
                errorTableName, deficitRows, deficitCountByType, projectVersion));
    }

    /**
     * Writes the outcome of an anonymization run into the record.
     *
     * @param project the project.
     * @param recordId the id of the record to mark.
     * @param findingsPerAgent the findings per agent.
     */
    public synchronized void recordAnonymizationOutcome(ProjectEntity project,
                                                        String recordId,
                                                        Map<String, Integer> findingsPerAgent) {
        updateRecord(project, recordId, record -> record.withAnonymizationOutcome(findingsPerAgent));
    }

    /**
     * Sets the archive id of the record.
     *
     * @param project the project.
     * @param recordId the id of the record to mark.
     * @param archiveId the archive's id.
     */
    public synchronized void setArchiveId(ProjectEntity project, String recordId,
                                          String archiveId) {
        updateRecord(project, recordId, record -> record.withArchiveId(archiveId));
    }

    /**
     * Maps the archive ids of all records; the index is written only if one changed.
     *
     * @param project the project.
     * @param archiveIdMapper maps a present archive id to its new one.
     */
    public synchronized void mapArchiveIds(ProjectEntity project,
                                           java.util.function.UnaryOperator<String> archiveIdMapper) {
        final List<ProjectFileRecord> records = readIndex(project);
        boolean changed = false;
        for (int i = 0; i < records.size(); i++) {
            final String current = records.get(i).archiveId();
            // Records without an archive id are skipped and never passed to the mapper.
            final String renewed = current == null ? null : archiveIdMapper.apply(current);
            if (Objects.equals(current, renewed)) continue;
            records.set(i, records.get(i).withArchiveId(renewed));
            changed = true;
        }
        // Nothing is written unless at least one archive id actually changed value.
        if (changed) tryWriteIndex(project, records);
    }

    /**
     * The id of the record holding the review row of the name.
     *
     * @param project the project.
     * @param reviewName the name of the file in review/.
     * @return the id of the record, if one holds the row.
     */
    public synchronized Optional<String> findIdByReviewName(ProjectEntity project,
                                                            String reviewName) {
        Objects.requireNonNull(reviewName, "reviewName");
        final List<ProjectFileRecord> records = readIndex(project);
        final Optional<ProjectFileRecord> standing = holderOfReviewName(records, reviewName);
        // Looking up a review name also tidies the index. Records contending for the same row are
        // retired and written, so this read can write.
        if (standing.isPresent() && retireRowContenders(project, records, standing.get()))
            tryWriteIndex(project, records);
        return standing.map(ProjectFileRecord::id);
    }

    /**
     * The id of the record holding the review row of the name, adding one if none does.
     *
     * @param project the project.
     * @param reviewName the name of the file in review/.
     * @return the id of the record, or null when the added record could not be written.
     */
    public synchronized String ensureReviewRecordId(ProjectEntity project,
                                                    String reviewName) {
        // findIdByReviewName may write, so the index is read again below instead of reusing an
        // older list.
        final Optional<String> standing = findIdByReviewName(project, reviewName);
        if (standing.isPresent()) return standing.get();
        final List<ProjectFileRecord> records = readIndex(project);
        final ProjectFileRecord record = ProjectFileRecord.foundInReview(UUID.randomUUID().toString(),
                reviewName);
        records.add(record);
        log.info("No record stood for {} in review/ of project {}; it gets one of its own.", reviewName, project.id());
        // null means the record was created in memory but not saved. The next call will allocate a
        // different id.
        return tryWriteIndex(project, records) ? record.id() : null;
    }

    private static Optional<ProjectFileRecord> holderOfReviewName(List<ProjectFileRecord> records, String reviewName) {
        return ProjectFileRecord.holderOfRow(records, ProjectFileRecord.Stage.REVIEW, reviewName);
    }

    /**
     * The record of the id, a DELETED one too.
     *
     * @param project the project.
     * @param id the id of the record.
     * @return the record, if there is one.
     */
    public synchronized Optional<ProjectFileRecord> findById(ProjectEntity project,
                                                             String id) {
        Objects.requireNonNull(id, "id");
        return readIndex(project).stream().filter(record -> record.id().equals(id)).findFirst();
    }

    /**
     * The record holding the row of the name in the stage.
     *
     * @param project the project.
     * @param stage  the stage.
     * @param rowName the name of the row.
     * @return the record, if one holds the row.
     */
    public synchronized Optional<ProjectFileRecord> findRowHolder(ProjectEntity project,
                                                                  ProjectFileRecord.Stage stage,
                                                                  String rowName) {
        return ProjectFileRecord.holderOfRow(readIndex(project), stage, rowName);
    }

    /**
     * Applies the change to the record of the id, retires the records contending for its row, and
     * writes the index.
     *
     * @param project the project.
     * @param recordId the id of the record.
     * @param change the change.
     * @return whether the index was written; false when there is no such record.
     */
    private boolean updateRecord(ProjectEntity project, String recordId,
                                 UnaryOperator<ProjectFileRecord> change) {
        final List<ProjectFileRecord> records = readIndex(project);
        for (int i = 0; i < records.size(); i++) {
            if (!records.get(i).id().equals(recordId)) continue;
            // The change replaces the record at its own position, so the record keeps its place in
            // the order.
            final ProjectFileRecord record = change.apply(records.get(i));
            records.set(i, record);
            // After the change, the record may claim a row that other records hold. Those records
            // are deleted so that one record stands per row.
            retireRowContenders(project, records, record);
            // false covers both an unknown id and a failed write.
            return tryWriteIndex(project, records);
        }
        log.warn("No file-index record {} in project {}; the update is dropped.", recordId, project.id());
        return false;
    }

    /**
     * Deletes the records contending for the row of the record.
     *
     * @param project the project.
     * @param records the index drawn on.
     * @param record the record that holds the row.
     * @return whether at least one record was retired.
     */
    private static boolean retireRowContenders(ProjectEntity project,
                                               List<ProjectFileRecord> records,
                                               ProjectFileRecord record) {
        // a waiting or deleted record holds no row
        if (record.stage() == ProjectFileRecord.Stage.INPUT
                || record.stage() == ProjectFileRecord.Stage.DELETED) return false;
        boolean retired = false;
        for (int i = 0; i < records.size(); i++) {
            final ProjectFileRecord contender = records.get(i);
            if (!record.contendsForRowWith(contender)) continue;
            log.info("Retired record {} in project {}: its {} row is now another file's.",
                    contender.id(), project.id(), contender.stage());
            records.set(i, contender.deleted());
            retired = true;
        }
        return retired;
    }

    /**
     * Most callers use this form. A failed write leaves the in-memory changes unsaved, and the
     * next read starts again from what is on disk.
     */
    private boolean tryWriteIndex(ProjectEntity project, List<ProjectFileRecord> records) {
        try {
            writeIndex(project, records);
            return true;
        } catch (IOException writeFailed) {
            log.warn("Failed to write the file index for project {}; stage changes are lost.", project.id(), writeFailed);
            return false;
        }
    }

    /**
     * Writes the index atomically; refuses while the project's index could not be read.
     */
    private void writeIndex(ProjectEntity project, List<ProjectFileRecord> records) throws IOException {
        // This check comes before any file is touched, so an index that could not be read is never
        // replaced by the partial list built from the empty read.
        if (unreadableProjects.contains(project.id()))
            throw new IOException("The file index of project " + project.id() + " could not be read; it is not written over until it reads again");
        final Path path = indexPath(project);
        // The metadata directory may not exist yet for a new project.
        Files.createDirectories(path.getParent());
        // The bytes go to a temporary path, and writeAtomic takes it from there, so readers never
        // see a half-written index.
        SafeFiles.writeAtomically(path, temporaryPath -> {
            fileStore.write(temporaryPath, mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(records));
            return true;
        });
        // The count increases only after writeAtomic returns. Failed or refused writes are not
        // counted.
        writeCounts.computeIfAbsent(project.id(), key -> new AtomicLong()).incrementAndGet();
    }

    /**
     * The number of writes of the project's file index.
     *
     * @param project the project.
     * @return the number of writes.
     */
    public long writeCount(ProjectEntity project) {
        final AtomicLong counter = writeCounts.get(project.id());
        // A project never written since this bean was created reads as 0.
        return counter == null ? 0 : counter.get();
    }

    static Path indexPath(ProjectEntity project) {
        return project.appDataPath()
                .resolve(metadataDirName)
                .resolve(indexFileName);
    }

    /**
     * An action that may throw a checked exception.
     *
     * @param <T> the result type.
     * @param <E> the exception type.
     */
    @FunctionalInterface
    public interface ThrowingSupplier<T, E extends Exception> {
        T run() throws E;
    }

    /**
     * How retireIfAimMatches ended.
     */
    public enum Retirement {
        RETIRED,
        NOT_THE_RECORD_COMPARED,
        NOT_WRITTEN
    }
}
