/*
 * Collects the mask sheets shipped in one directory: loadAll lists its regular files whose names
 * end in .json in any case, sorts them by name, and hands each to readDelivered. That method
 * parses the bytes with the given mapper, drops a file that fails or lacks an id or name, and
 * rebuilds the rest with the delivered source. A bad file costs only itself, while a directory
 * that cannot be listed costs every sheet.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetSource;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Loads the delivered mask sheets from a directory of plain `.json` files. Every sheet read is
/// tagged {@link MaskSheetSource#DELIVERED}, whatever source its file names.
public class DeliveredSheetLoader {

    private static final Logger log = LoggerFactory.getLogger(DeliveredSheetLoader.class);

    private static final String jsonSuffix = ".json";

    private final Path sheetsDir;
    private final ObjectMapper mapper;

    public DeliveredSheetLoader(Path sheetsDir, ObjectMapper mapper) {
        this.sheetsDir = Objects.requireNonNull(sheetsDir, "sheetsDir");
        this.mapper = Objects.requireNonNull(mapper, "mapper");
    }

    /// @return every parseable delivered sheet, in file-name order; empty when none
    ///         are delivered
    public List<MaskSheet> loadAll() {
        // A missing path, or one that is not a directory, returns an empty list without logging.
        if (!Files.isDirectory(sheetsDir)) {
            return List.of();
        }
        List<Path> files = new ArrayList<>();
        try (Stream<Path> entries = Files.list(sheetsDir)) {
            // Sorting compares plain name strings, so 10.json comes before 2.json.
            entries.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase().endsWith(jsonSuffix))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .forEach(files::add);
        } catch (IOException ex) {
            // A listing failure offers no sheets rather than a partial listing.
            log.warn("Could not list the delivered mask sheets in {}; offering none.", sheetsDir, ex);
            return List.of();
        }
        List<MaskSheet> sheets = new ArrayList<>();
        for (Path file : files) readDelivered(file).ifPresent(sheets::add);
        log.info("Loaded {} delivered mask sheet(s) from {}.", sheets.size(), sheetsDir);
        return List.copyOf(sheets);
    }

    private Optional<MaskSheet> readDelivered(Path file) {
        try {
            MaskSheet parsed = mapper.readValue(Files.readAllBytes(file), MaskSheet.class);
            // A file holding only the JSON literal null parses to null and is skipped here.
            if (parsed == null || parsed.id() == null || parsed.name() == null) {
                log.warn("Delivered mask sheet {} has no id or no name \u2014 skipping it.", file);
                return Optional.empty();
            }
            // Only the source changes; every other field is copied from the parsed sheet.
            return Optional.of(new MaskSheet(parsed.id(), parsed.name(), parsed.description(),
                    parsed.createdAt(), MaskSheetSource.DELIVERED,
                    parsed.structureVersion(), parsed.sourceAspect(),
                    parsed.sourceWidthPx(), parsed.sourceHeightPx(), parsed.rects()));
        } catch (IOException | RuntimeException ex) {
            // Catching RuntimeException as well means a mapping or constructor failure skips just
            // this file.
            log.warn("Delivered mask sheet {} could not be read \u2014 skipping it.", file, ex);
            return Optional.empty();
        }
    }
}
