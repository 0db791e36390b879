/*
 * Picks out the files in a project's input directory that are ready for a batch. It lists the
 * regular files there, skips hidden, system and temporary files, and reports files whose format
 * the profile filter refuses. It then reads each remaining size and returns the files whose size
 * equals the one seen on the previous call. Sizes and "already reported" flags are kept between
 * calls, so the same instance has to serve consecutive scans of a project.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.batch;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.profile.ProfileFilter;
import ai.torlavio.solutions.torlavio.sweeper.service.project.SystemFileFilter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BatchSizer {

    private static final String INPUT_DIR_NAME = "input";

    /**
     * Size lookup used on each scan. The one-argument constructor uses Files::size. An IOException
     * other than NoSuchFileException marks the file as unreadable.
     */
    @FunctionalInterface
    public interface SizeReader {
        long size(Path path) throws IOException;
    }

    private final ProfileFilter formatPolicy;
    private final SizeReader sizeReader;
    private final BatchLogger batchLogger;
    /**
     * Size seen for each path on the previous scan. Comparing against it is what makes a file
     * stable, and entries persist across calls.
     */
    private final Map<Path, Long> sizesByPath = new HashMap<>();
    /**
     * Paths already reported as unreadable or format-rejected, so each problem reaches the log and
     * the batch logger once rather than on every scan.
     */
    private final Set<Path> reportedPaths = new HashSet<>();
    /**
     * Ignored files already logged at info level. This is kept apart from reportedPaths so the two
     * kinds of notice are cleared independently.
     */
    private final Set<Path> hiddenReported = new HashSet<>();

    public BatchSizer(ProfileFilter formatPolicy) {
        this(formatPolicy, Files::size);
    }

    public BatchSizer(ProfileFilter formatPolicy, SizeReader sizeReader) {
        this(formatPolicy, sizeReader, new BatchLogger());
    }

    public BatchSizer(ProfileFilter formatPolicy, SizeReader sizeReader, BatchLogger batchLogger) {
        this.formatPolicy = Objects.requireNonNull(formatPolicy, "inputFormatPolicy");
        this.sizeReader = sizeReader;
        this.batchLogger = Objects.requireNonNull(batchLogger, "batchLogger");
    }

    // A file counts as stable once its size is the same on two scans in a row.
    public List<Path> listStableFiles(ProjectEntity projectEntity) {
        var files = listInputFiles(projectEntity);
        var stable = new ArrayList<Path>();
        for (var file : files) {
            long size;
            try {
                size = sizeReader.size(file);
            } catch (NoSuchFileException e) {
                continue;
            } catch (IOException e) {
                reportRejected(projectEntity, file, BatchLogger.Event.UNREADABLE,
                        "its size cannot be read");
                continue;
            }
            // A successful read clears an earlier unreadable report, so a later failure is
            // reported again.
            reportedPaths.remove(file);
            // put returns the previous size. A 100-byte file gives null on its first scan and is
            // stable on the second if still 100. If it grew to 120, the second scan records 120
            // and a third scan at 120 is needed.
            var previous = sizesByPath.put(file, size);
            if (previous != null && previous == size) {
                stable.add(file);
            }
        }
        pruneMissingObservations(projectEntity, files);
        return stable;
    }

    /**
     * Drops the recorded size, so the file needs two more equal scans before it is listed as
     * stable again.
     */
    public void forget(Path file) {
        sizesByPath.remove(file);
    }

    private void pruneMissingObservations(ProjectEntity projectEntity, List<Path> files) {
        var inputDir = inputDir(projectEntity);
        // Only paths under this project's input directory are pruned, and other directories'
        // entries stay. When the directory is absent, files is empty and every observation under
        // it is cleared.
        sizesByPath.keySet().removeIf(path -> path.startsWith(inputDir) && !files.contains(path));
    }

    private List<Path> listInputFiles(ProjectEntity projectEntity) {
        var dir = inputDir(projectEntity);
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        Set<Path> paths;
        try (var stream = Files.list(dir)) {
            paths = stream.filter(Files::isRegularFile)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to list input/ for project "
                    + projectEntity.id(), e);
        }

        // Forgets ignored files that left the directory, so one that comes back is logged again.
        hiddenReported.removeIf(path -> path.startsWith(dir) && !paths.contains(path));

        var candidates = paths.stream()
                .filter(this::isNotIgnored)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // Clears reports for files that are gone or now ignored. Format-rejected files never reach
        // the size read, so their report lasts until they leave.
        reportedPaths.removeIf(path -> path.startsWith(dir) && !candidates.contains(path));

        var visible = new ArrayList<Path>();
        for (var path : candidates) {
            if (isLicensed(path)) {
                visible.add(path);
            } else {
                reportRejected(projectEntity, path, BatchLogger.Event.REJECTED_FORMAT,
                        "the licence does not cover its format");
            }
        }
        return visible;
    }

    private void reportRejected(ProjectEntity projectEntity,
                                Path file,
                                BatchLogger.Event event,
                                String reason) {
        // Set.add returns false for a path already reported, which suppresses the repeat.
        if (!reportedPaths.add(file)) {
            return;
        }
        var name = file.getFileName().toString();
        log.warn("{} stays in input/ of project {}: {}.", name, projectEntity.id(), reason);
        batchLogger.logEvent(projectEntity, event, "file=" + name);
    }

    private Path inputDir(ProjectEntity projectEntity) {
        return projectEntity.documentsPath().resolve(INPUT_DIR_NAME);
    }

    private boolean isLicensed(Path file) {
        return formatPolicy.accepts(file.toFile());
    }

    private boolean isNotIgnored(Path path) {
        if (!SystemFileFilter.isIgnored(path)) {
            return true;
        }
        if (hiddenReported.add(path)) {
            log.info("{} in input/ is a hidden, system or temporary file; the engine leaves it alone.",
                    path.getFileName());
        }
        return false;
    }
}
