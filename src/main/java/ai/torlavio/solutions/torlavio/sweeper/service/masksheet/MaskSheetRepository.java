package ai.torlavio.solutions.torlavio.sweeper.service.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileSeal;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileStore;
import ai.torlavio.solutions.torlavio.sweeper.service.project.SafeFiles;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Persists user-created mask sheets under the application data directory, **one file per
/// sheet** in its own directory — `…/masksheets/<id>.json`.
///
/// One file per sheet means sheets fail alone: a sheet file that cannot be read is set
/// aside by itself and the rest are still offered.
///
/// Every sheet read from the store is tagged user-owned.
///
/// Writes are atomic: the bytes go to a temporary file in the same directory and are then moved
/// over the sheet file, so an existing sheet file is never left half written. Writes route
/// through the file vault, and the finished file is sealed again.
///
/// A sheet file that does not hold a readable sheet is moved into `masksheets/unreadable/`
/// under its own name plus a timestamp; nothing is read from that folder.
///
/// Sheets saved by the older single-file store (`masksheets.json`) are moved into place once by
/// `migrateLegacy`.
public class MaskSheetRepository {

    private static final Logger log = LoggerFactory.getLogger(MaskSheetRepository.class);

    private final Path sheetsDir;
    private final Path legacyFile;
    private final FileStore vault;
    private final ObjectMapper mapper;
    private final FileSeal seal;

    /// The file problems already written into the log, so each is said once rather than on
    /// every listing.
    private final Set<String> reportedProblems = ConcurrentHashMap.newKeySet();

    /// Ids of the sheets whose file did not match its seal on the last reading.
    private final Set<String> tamperedIds = ConcurrentHashMap.newKeySet();

    public MaskSheetRepository(Path appDataRoot, FileStore vault, ObjectMapper mapper, FileSeal seal) {
        Path appDataRoot_ = Objects.requireNonNull(appDataRoot, "appDataRoot");
        // The marker lives inside the sheets directory, so removing that directory also re-enables
        // the migration.
        this.sheetsDir = appDataRoot_.resolve(sheetsDirName);
        this.legacyFile = appDataRoot_.resolve(legacyFileName);
        this.migratedMarkerFile = sheetsDir.resolve(migratedMarker);
        this.vault = Objects.requireNonNull(vault, "vault");
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        this.seal = Objects.requireNonNull(seal, "seal");
    }

    /// @return how many sheets were found changed outside the application on the last reading
    public int tamperedCount() {
        return tamperedIds.size();
    }

    /// @param id the sheet id
    /// @return true if that sheet's file did not match its seal on the last reading
    public boolean isTampered(String id) {
        return tamperedIds.contains(id);
    }

    /// Counts what the folder of set-aside files holds, without reading any of it.
    ///
    /// @return how many sheet files are there, whether a set-aside old single file is among
    ///         them, and the folder itself
    public SavedSheet unreadableContents() {
        Path unreadableDir = sheetsDir.resolve(unreadableDirName);
        if (!Files.isDirectory(unreadableDir)) {
            return new SavedSheet(0, false, unreadableDir);
        }
        int count = 0;
        boolean legacy = false;
        try (Stream<Path> entries = Files.list(unreadableDir)) {
            for (Path entry : entries.filter(Files::isRegularFile).toList()) {
                // Matches the set-aside old file, e.g. "masksheets.<stamp>.json", but not
                // "masksheets-entry-3.<stamp>.json", whose prefix uses a hyphen; entry files count
                // as sheets.
                if (entry.getFileName().toString().startsWith(legacyFilePrefix)) legacy = true;
                else count++;
            }
        } catch (IOException ex) {
            reportFile(unreadableDir, "could not be listed, so what it holds cannot be reported.", ex);
        }
        return new SavedSheet(count, legacy, unreadableDir);
    }

    /// Migrates the old single file first, if that has not happened yet.
    ///
    /// @return every readable sheet the user owns, in file-name order
    public List<MaskSheet> list() {
        migrateLegacy();
        return readAll();
    }

    /// Writes (create or overwrite) one mask sheet `<id>.json`, refusing a name another
    /// sheet already has.
    ///
    /// @param sheet the sheet to persist
    /// @throws IllegalArgumentException if the name is blank or taken
    /// @throws UncheckedIOException if the sheet file cannot be written
    public void save(MaskSheet sheet) {
        Objects.requireNonNull(sheet, "sheet");
        requireName(sheet.name());
        // list() also runs migration and reads every sheet file, so each save costs a full read of
        // the store.
        ensureNameFree(list(), sheet.name(), sheet.id());
        saveSheet(sheet);
        log.info("Saved mask sheet '{}' ({} rectangle(s)).", sheet.name(), sheet.rects().size());
    }

    /// Changes a sheet's name and nothing else; the file it is read from is written over.
    ///
    /// @param id          the sheet to rename
    /// @param newName     its new name; a different sheet must not already hold it
    /// @throws IllegalArgumentException if the name is blank, taken, or the sheet is gone
    /// @throws UncheckedIOException     if the sheet file cannot be written
    public void rename(String id, String newName) {
        requireName(newName);
        List<MaskSheet> sheets = list();
        ensureNameFree(sheets, newName, id);
        MaskSheet current = sheets.stream()
                .filter(s -> s.id().equals(id))
                .findFirst()
                .orElseThrow(SheetGone::new);
        // The sheet is written over the file it was read from, even if that file is not named
        // after its id; pathFor is used only when no file holds the id.
        writeAtomically(current.renamedTo(newName), findFile(id).orElseGet(() -> pathFor(id)));
        log.info("Renamed mask sheet '{}' to '{}'.", current.name(), newName);
    }

    /// The sheet is no longer in the store.
    public static final class SheetGone extends IllegalArgumentException {
        private SheetGone() {
            super("Tej nak\u0142adki ju\u017c nie ma.");
        }
    }

    /// Deletes a sheet's file by id. The file is found by the id inside it, so a file not named
    /// after its sheet is deleted as well; failing that, `<id>.json` is used.
    ///
    /// @param id the id of the sheet to remove
    /// @return true if the file existed and was removed
    /// @throws UncheckedIOException if the removal fails
    public boolean delete(String id) {
        // When no file holds the id, pathFor rejects an id that is not a valid file name with
        // IllegalArgumentException rather than UncheckedIOException.
        Path file = findFile(id).orElseGet(() -> pathFor(id));
        try {
            // The seal is dropped before deleting, so it does not outlive its file.
            seal.unseal(file);
            boolean removed = Files.deleteIfExists(file);
            if (removed) {
                tamperedIds.remove(id); // the file is gone, so there is nothing left to report
                log.info("Deleted mask sheet {} ({}).", id, file.getFileName());
            }
            return removed;
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to delete mask sheet " + file, e);
        }
    }

    private static final String sheetsDirName = "masksheets";

    /// The folder under {@link #sheetsDir} where files that could not be read are set aside;
    /// nothing is ever read from it.
    private static final String unreadableDirName = "unreadable";
    private static final String migratedMarker = ".migrated";
    private static final String legacyFileName = "masksheets.json";
    private static final String legacyFilePrefix = "masksheets.";
    private static final String entryFilePrefix = "masksheets-entry-";
    private static final String jsonSuffix = ".json";
    private static final String tempSuffix = ".tmp";

    /// Sheet ids that may serve as file names.
    private static final Pattern nameFilePattern = Pattern.compile("[A-Za-z0-9_-]{1,64}");

    private final Path migratedMarkerFile;

    /// The stamp put into the name of a set-aside file.
    private static final DateTimeFormatter timestampFormat =
            DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmmss");

    private static void requireName(String name) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Podaj nazw\u0119 nak\u0142adki.");
        }
    }

    /// Names are compared ignoring case; the sheet with the given id may keep its own name.
    private static void ensureNameFree(List<MaskSheet> sheets, String name, String id) {
        // Case is ignored, so "Roof" clashes with "roof" unless both belong to the same id.
        if (sheets.stream().anyMatch(s -> !s.id().equals(id) && s.name().equalsIgnoreCase(name))) {
            throw new IllegalArgumentException("Nak\u0142adka o nazwie \u201e" + name + "\u201d ju\u017c istnieje.");
        }
    }

    private Path pathFor(String id) {
        // Up to 64 letters, digits, "_" or "-": "a-b_1" passes; "../x" or an empty id is refused,
        // so an id cannot point outside the directory.
        if (id != null && nameFilePattern.matcher(id).matches()) {
            return sheetsDir.resolve(id + jsonSuffix);
        }
        throw new IllegalArgumentException("Identyfikator tej nak\u0142adki nie nadaje si\u0119 na nazw\u0119 pliku.");
    }

    /// The file holding the sheet with this id, whatever the file is named.
    private Optional<Path> findFile(String id) {
        return listSheetFiles().stream()
                .filter(p -> readSheet(p).filter(s -> s.id().equals(id)).isPresent())
                .findFirst();
    }

    private List<MaskSheet> readAll() {
        List<MaskSheet> sheets = new ArrayList<>();
        Set<String> problems = new LinkedHashSet<>();
        for (Path file : listSheetFiles()) {
            readSheetTracking(file, problems).ifPresent(sheets::add);
        }
        /* Only what the last reading found is kept. */
        tamperedIds.retainAll(problems);
        tamperedIds.addAll(problems);
        return List.copyOf(sheets);
    }

    /// The regular `.json` files at the top level of the store, in file-name order. Folders,
    /// such as the one set-aside files are kept in, are not among them.
    private List<Path> listSheetFiles() {
        if (!Files.isDirectory(sheetsDir)) {
            return List.of(); // no sheets yet — the first save creates the directory
        }
        try (Stream<Path> entries = Files.list(sheetsDir)) {
            return entries
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(jsonSuffix))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .toList();
        } catch (IOException e) {
            reportFile(sheetsDir, "could not be listed; offering none of the user's own.", e);
            return List.of();
        }
    }

    private Optional<MaskSheet> readSheet(Path file) {
        return readSheetTracking(file, new LinkedHashSet<>());
    }

    /// Reads one sheet file. A file that does not parse, or parses into a sheet without id or
    /// name, is set aside and skipped, so a single bad sheet does not cost the rest. The id of a
    /// sheet whose file does not match its seal is added to `problems`.
    private Optional<MaskSheet> readSheetTracking(Path file, Set<String> problems) {
        byte[] bytes;
        try {
            bytes = vault.read(file);
        } catch (IOException e) {
            reportFile(file, "could not be opened; leaving it where it is and offering the rest.", e);
            // A read failure may be temporary, so the file stays for the next listing.
            return Optional.empty(); // don't set aside a file we couldn't read
        }
        MaskSheet stored;
        try {
            stored = mapper.readValue(bytes, MaskSheet.class);
        } catch (IOException | RuntimeException e) {
            // Checked before setAside, because setAside unseals the file and its state could no
            // longer be told afterwards.
            reportTampered(file);
            reportFile(file, "does not hold a readable sheet; setting it aside.", e);
            setAside(file);
            return Optional.empty();
        }
        if (stored == null || stored.id() == null || stored.name() == null) {
            reportTampered(file);
            reportFile(file, "has no id or no name; setting it aside.", null);
            setAside(file);
            return Optional.empty();
        }
        /* A file not named after its sheet is still read; it is only reported. */
        if (!file.getFileName().toString().equals(stored.id() + jsonSuffix)) {
            reportFile(file, "is not named after the sheet it holds (" + stored.id() + ").", null);
        }
        /* A file edited outside the application is still offered; it is only reported. */
        if (seal.state(file) == FileSeal.State.CHANGED_OUTSIDE) {
            problems.add(stored.id());
            reportFile(file, "does not match its seal; it was edited outside the application.", null);
        }
        /* Every sheet in this store came from the user. */
        return Optional.of(stored.asUserOwned());
    }

    /// Seals a file; a failure is only logged.
    private void sealFile(Path file) {
        try {
            seal.seal(file);
        } catch (RuntimeException e) {
            log.warn("Could not seal {}; it will read as unsealed.", file, e);
        }
    }

    private void saveSheet(MaskSheet sheet) {
        writeAtomically(sheet, pathFor(sheet.id()));
    }

    /// Writes a sheet into `target`: serialize to a temporary file in the same directory, then
    /// move it over the sheet file. Used by both save and rename so a failure mid-write never
    /// leaves a sheet file half written. The finished file is sealed again.
    private void writeAtomically(MaskSheet sheet, Path target) {
        // For "abc.json" the temporary file is "abc.json.tmp"; it does not end in ".json", so a
        // leftover is never listed as a sheet.
        Path tmp = target.resolveSibling(target.getFileName() + tempSuffix);
        try {
            Files.createDirectories(sheetsDir);
            /* The target is unsealed before it is replaced. */
            seal.unseal(target);
            vault.write(tmp, mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(sheet));
            SafeFiles.moveReplacing(tmp, target);
            // Sealing happens after the move, so the seal describes the final bytes; a sealing
            // failure leaves the file unsealed but still saved.
            sealFile(target);
            tamperedIds.remove(sheet.id()); // rewritten here, so it matches its seal again
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write mask sheet " + target, e);
        } finally {
            // After a successful move the temporary file is already gone and this does nothing;
            // after a failure it removes the partial write.
            deleteQuietly(tmp);
        }
    }

    private static void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            log.warn("Could not remove the temporary mask-sheet file {}.", file, e);
        }
    }

    /// Said about each file and problem once, not on every save and listing that walks
    /// past it.
    private void reportFile(Path file, String problem, Throwable cause) {
        // The key is the file and the problem text, so the same file is logged again for a
        // different problem.
        if (reportedProblems.add(file + " " + problem)) {
            log.warn("Mask sheet file {} {}", file, problem, cause);
        }
    }

    /// Logs when a file that cannot be read also does not match its seal.
    private void reportTampered(Path file) {
        if (seal.state(file) == FileSeal.State.CHANGED_OUTSIDE) {
            log.warn("Mask sheet file {} does not match its seal, and cannot be read either; "
                    + "it was edited outside the application.", file);
        }
    }

    /// Unseals a file and moves it into `unreadable/`. If that fails, the file stays in the
    /// store and is reported.
    private void setAside(Path file) {
        Path target = unreadableTarget(file.getFileName().toString());
        try {
            Files.createDirectories(target.getParent());
            seal.unseal(file);
            SafeFiles.moveDurably(file, target, new CopyOption[0]);
        } catch (IOException e) {
            reportFile(file, "could not be moved into " + target.getParent()
                    + "; it stays in the store, unread.", e);
        }
    }

    /// Where a set-aside file goes, given the name it was found under: the timestamp goes before
    /// the `.json` extension.
    private Path unreadableTarget(String fileName) {
        // "abc.json" becomes "unreadable/abc.<stamp>.json", where the stamp has the form
        // yyyy-MM-dd-HHmmss; a name without ".json" gets the suffix appended.
        String base = fileName.endsWith(jsonSuffix)
                ? fileName.substring(0, fileName.length() - jsonSuffix.length())
                : fileName;
        String stamp = timestampFormat.format(LocalDateTime.now());
        return sheetsDir.resolve(unreadableDirName)
                .resolve(base + "." + stamp + jsonSuffix);
    }

    /// One-time import of sheets from the old single file `masksheets.json`.
    ///
    /// Each entry becomes its own sheet file, unless a file for its id is already there. An
    /// entry that cannot be read or written is set aside into `unreadable/`; a file that holds no
    /// list of sheets is set aside whole. The `.migrated` marker keeps later runs from importing
    /// again; it is not written when the old file could not be opened.
    private synchronized void migrateLegacy() {
        // synchronized so two concurrent listings do not import the old file twice.
        if (Files.exists(migratedMarkerFile) || !Files.isRegularFile(legacyFile)) {
            return; // already migrated, or nothing to migrate
        }
        byte[] bytes;
        try {
            bytes = vault.read(legacyFile);
        } catch (IOException e) {
            reportFile(legacyFile, "could not be opened; the sheets it holds stay out of the store for now.", e);
            return; // don't mark as migrated — a later run may read it
        }
        // An empty old file holds nothing to import, but is still marked as done.
        if (bytes.length == 0) {
            markMigrated();
            return;
        }
        final JsonNode sheets;
        try {
            // The old file is read whole as a tree, so one bad entry costs only that entry, not
            // the others.
            sheets = sheetsArray(mapper.readTree(bytes));
        } catch (IOException | RuntimeException e) {
            reportFile(legacyFile, "does not hold readable sheets; setting the whole file aside.", e);
            setLegacyAside();
            return;
        }
        if (sheets == null) {
            reportFile(legacyFile, "holds no list of sheets; setting the whole file aside.", null);
            setLegacyAside();
            return;
        }
        int migrated = 0;
        for (int i = 0; i < sheets.size(); i++) {
            // Entry numbers are 1-based in logs and set-aside names: the first entry becomes
            // "masksheets-entry-1".
            if (migrateEntry(sheets.get(i), i + 1)) migrated++;
        }
        markMigrated();
        log.info("Moved {} of {} sheet(s) from {} into {}.",
                migrated, sheets.size(), legacyFile, sheetsDir);
    }

    /// The list of sheets in the old file: the `sheets` array, or else the only array among the
    /// root's values; null when there is none or more than one.
    private static JsonNode sheetsArray(JsonNode root) {
        // path() returns a missing node rather than null, so a root without "sheets" falls through
        // to the search.
        JsonNode loose = root.path("sheets");
        if (loose.isArray()) return loose;
        List<JsonNode> arrays = new ArrayList<>();
        root.forEach(v -> {
            if (v.isArray()) arrays.add(v);
        });
        // With two or more arrays it is unclear which one is the list, so none is taken and the
        // file is set aside whole.
        return arrays.size() == 1 ? arrays.get(0) : null;
    }

    /// Brings one entry of the old file into the store. `false` means nothing was added: the
    /// entry was set aside into {@code unreadable/}, or a file for its id already exists.
    private boolean migrateEntry(JsonNode entry, int entryIndex) {
        MaskSheet sheet = null;
        try {
            sheet = mapper.treeToValue(entry, MaskSheet.class);
        } catch (IOException | RuntimeException e) {
            log.warn("Entry {} of {} could not be read; setting it aside.", entryIndex, legacyFile, e);
        }
        /* An id that cannot serve as a file name is set aside as well. */
        if (sheet == null || sheet.name() == null || sheet.id() == null
                || !nameFilePattern.matcher(sheet.id()).matches()) {
            setEntryAside(entry, entryIndex);
            return false;
        }
        // Existence is checked by the id-named file only; a copy of the sheet under another name
        // does not stop the import.
        if (Files.exists(sheetsDir.resolve(sheet.id() + jsonSuffix))) {
            /* The store already has this sheet; the old file's copy is left alone. */
            log.info("Mask sheet {} is already in the store; the old file's copy of it is left where it was.", sheet.id());
            return false;
        }
        try {
            // Imported sheets are tagged user-owned, the same tag every read from this store gives
            // them.
            saveSheet(sheet.asUserOwned());
            return true;
        } catch (RuntimeException e) {
            log.warn("Entry {} of {} could not be written into the store; setting it aside.",
                    entryIndex, legacyFile, e);
            setEntryAside(entry, entryIndex);
            return false;
        }
    }

    /// Writes one entry that could not be brought in to a file of its own in `unreadable/`,
    /// never over an existing file.
    private void setEntryAside(JsonNode entry, int entryIndex) {
        Path target = unreadableTarget(entryFilePrefix + entryIndex);
        try {
            Files.createDirectories(target.getParent());
            SafeFiles.writeBytes(target, mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(entry),
                    StandardOpenOption.CREATE_NEW);
            log.warn("Entry {} of {} was put in {} rather than dropped.", entryIndex, legacyFile, target);
        } catch (IOException e) {
            log.warn("Could not set entry {} of {} aside; it stays only in the old file.", entryIndex, legacyFile, e);
        }
    }

    /// Moves the old file itself into `unreadable/` when no sheets can be read from it.
    private void setLegacyAside() {
        Path target = unreadableTarget(legacyFile.getFileName().toString());
        try {
            Files.createDirectories(target.getParent());
            SafeFiles.moveDurably(legacyFile, target, new CopyOption[0]);
            log.warn("The whole of {} was put in {}.", legacyFile, target);
        } catch (IOException e) {
            log.warn("Could not move {} into {}; it stays where it is, unread.", legacyFile, target.getParent(), e);
        }
    }

    /// Writes the empty `.migrated` marker.
    private void markMigrated() {
        try {
            Files.createDirectories(sheetsDir);
            SafeFiles.writeBytes(migratedMarkerFile, new byte[0]);
        } catch (IOException e) {
            // Not fatal: the next run reads the old file again, and ids already in the store are
            // left untouched; a sheet deleted since then is brought back by it.
            log.warn("Could not mark {} as moved into the store; it will be read again on the next run.", legacyFile, e);
        }
    }

}
