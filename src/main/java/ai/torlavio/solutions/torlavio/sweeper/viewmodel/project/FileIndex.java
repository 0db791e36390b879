package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchState;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;

import java.time.ZoneId;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The project files as the screen sees them: one record per stage and row name,
 * plus the position of each shown record.
 */
public final class FileIndex {

    /**
     * Holds at most one record per stage and row name, after merging.
     */
    private final Map<StageKey, ProjectFileRecord> recordsByKey;
    /**
     * Positions are 1-based and contiguous over the records shown.
     */
    private final Map<String, Integer> positionsById;

    private FileIndex(Map<StageKey, ProjectFileRecord> byKey,
                      Map<String, Integer> positions) {
        this.recordsByKey = byKey;
        this.positionsById = positions;
    }

    /** An index in the order of the given records. */
    public static FileIndex fromRecords(List<ProjectFileRecord> records) {
        // Uses the system zone to break ties between records of the same stage.
        return fromRecordsZoned(records, ZoneId.systemDefault());
    }

    public static FileIndex fromRecordsZoned(List<ProjectFileRecord> records, ZoneId zone) {
        // Every kept record gets a position.
        return build(records, key -> true, zone);
    }

    /** A stage/name pair as the table shows it: the display state plus the file name. */
    public record StateName(BatchState state, String name) {}

    /**
     * The index with positions only for the records of the given rows; rows
     * without a name are ignored.
     */
    public static FileIndex fromRecordsShown(List<ProjectFileRecord> records,
                                             Collection<StateName> shown) {
        return fromRecordsShownZoned(records, shown, ZoneId.systemDefault());
    }

    public static FileIndex fromRecordsShownZoned(List<ProjectFileRecord> records,
                                                  Collection<StateName> shown, ZoneId zone) {
        // A null shown set is rejected; an empty one gives an index with no positions.
        Objects.requireNonNull(shown, "shown");
        var keys = shown.stream()
                .filter(row -> row.name() != null)
                .map(row -> new StageKey(row.state().indexStage(), row.name()))
                .collect(Collectors.toSet());
        return build(records, keys::contains, zone);
    }

    private static FileIndex build(List<ProjectFileRecord> records, Predicate<StageKey> shown,
                                   ZoneId zone) {
        Objects.requireNonNull(records, "records");
        // A stage can hold several records for one name; they merge into the
        // one the row shows. Deleted and unnamed records are left out.
        var byKey = new HashMap<StageKey, ProjectFileRecord>();
        for (var record : records) {
            // Deleted records are skipped before the name is read, so they never take part in a
            // merge.
            if (record.stage() == ProjectFileRecord.Stage.DELETED) {
                continue;
            }
            var name = record.rowName();
            if (name == null) {
                continue;
            }
            byKey.merge(new StageKey(record.stage(), name), record,
                    (kept, other) -> pickLatest(kept, other, zone));
        }
        // Positions count only the kept records that are shown, in list order.
        var ordered = new HashMap<String, Integer>();
        for (var record : records) {
            // Reads rowName again; deleted or unnamed records have no key entry, so the identity
            // check below drops them.
            var stage = new StageKey(record.stage(), record.rowName());
            // Identity comparison: only the record that won the merge is numbered, even when
            // another record for the same key is equal to it.
            if (record == byKey.get(stage) && shown.test(stage)) {
                // The size plus one gives the next number, so positions run 1, 2, 3 in list order.
                ordered.put(record.id(), ordered.size() + 1);
            }
        }
        return new FileIndex(byKey, ordered);
    }

    private static ProjectFileRecord pickLatest(ProjectFileRecord kept, ProjectFileRecord other,
                                                ZoneId zone) {
        // An input record already kept stays; other stages keep the record
        // that reached the stage last.
        if (kept.stage() == ProjectFileRecord.Stage.INPUT) {
            // The input record seen first in list order wins; later input records for the same
            // name are ignored.
            return kept;
        }
        return ProjectFileRecord.lastToReachItsStage(kept, other, zone);
    }

    /** This index with positions renumbered in the order of the given records. */
    public FileIndex withOrder(List<ProjectFileRecord> order) {
        Objects.requireNonNull(order, "order");
        var ordered = new HashMap<String, Integer>();
        for (var record : order) {
            // Only records that already had a position are renumbered; others in the order stay
            // without one.
            if (positionsById.containsKey(record.id())) {
                // putIfAbsent keeps the first occurrence, so a duplicate in the order does not
                // take a second number.
                ordered.putIfAbsent(record.id(), ordered.size() + 1);
            }
        }
        // Keeps the record map as is; only the numbering changes.
        return new FileIndex(recordsByKey, ordered);
    }

    /**
     * This index without one file: the stage record dropped and the positions
     * after it moved up by one.
     *
     * @return this index unchanged when the stage holds no such record
     */
    public FileIndex without(BatchState state, String rowName) {
        var key = new StageKey(state.indexStage(), rowName);
        var removed = recordsByKey.get(key);
        if (removed == null) {
            // Nothing to drop, so the same instance comes back.
            return this;
        }
        // Works on copies, so this index stays unchanged.
        var byKey = new HashMap<>(recordsByKey);
        byKey.remove(key);
        var ordered = new HashMap<>(positionsById);
        var position = ordered.remove(removed.id());
        if (position != null) {
            // Closes the gap: with positions 1 to 4 and 2 removed, 3 and 4 become 2 and 3.
            ordered.replaceAll((id, p) -> p > position ? p - 1 : p);
        }
        return new FileIndex(byKey, ordered);
    }

    public Optional<ProjectFileRecord> find(BatchState state, String rowName) {
        // A null name finds nothing instead of building a key with a null name.
        return rowName == null ? Optional.empty()
                : Optional.ofNullable(recordsByKey.get(new StageKey(state.indexStage(), rowName)));
    }

    /** Whether a file is editable: its record is not aimed and its name is a binary path. */
    public boolean isEditable(BatchState state, String rowName) {
        // A record that is aimed blocks editing; with no record at all, the path alone decides.
        if (find(state, rowName).filter(ProjectFileRecord::isAimed).isPresent()) {
            return false;
        }
        // Checks the row name itself, unlike hasEditable, which checks the record's input name.
        return DocumentTypes.isBinaryPath(rowName);
    }

    /**
     * Whether any named pending file is not yet aimed and has a binary input path.
     */
    public boolean hasEditable(Collection<String> rowNames) {
        return rowNames.stream()
                .map(name -> find(BatchState.PENDING, name))
                .flatMap(Optional::stream)
                .anyMatch(r -> !r.isAimed() && DocumentTypes.isBinaryPath(r.inputName()));
    }

    /** The file's position in this index, if it has one. */
    public Optional<Integer> positionOf(BatchState state, String rowName) {
        return find(state, rowName).map(r -> positionsById.get(r.id()));
    }

    /**
     * Sorts by position, items without one last, then by name ignoring case.
     */
    public <T> Comparator<T> comparator(Function<T, BatchState> stage,
                                        Function<T, String> rowName) {
        // Unpositioned items map to null and nullsLast puts them after all numbered ones; ties
        // fall back to name, ignoring case.
        return Comparator.<T, Integer>comparing(item -> positionOf(stage.apply(item), rowName.apply(item))
                        .orElse(null), Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(rowName, String.CASE_INSENSITIVE_ORDER);
    }

    /** The given names in the review tab's order. */
    public List<String> sortedForReview(Collection<String> rowNames) {
        return rowNames.stream()
                .sorted(comparator(name -> BatchState.AWAITING_REVIEW, name -> name))
                .toList();
    }

    /**
     * Lookup key: the record's stage and row name. Table states map to the
     * stage through {@link BatchState#indexStage()}.
     */
    private record StageKey(ProjectFileRecord.Stage stage, String rowName) {}
}
