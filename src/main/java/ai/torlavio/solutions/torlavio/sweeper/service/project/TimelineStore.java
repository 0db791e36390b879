package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Reads the stage timelines stored under {@code metadata/timelines.json} in the project's app-data
 * path, as a map of timelines by key.
 */
@Slf4j
@RequiredArgsConstructor
public class TimelineStore {

    private static final TypeReference<Map<String, FileTimeline>> TIMELINES_TYPE = new TypeReference<>() {
    };
    private static final String METADATA_DIR = "metadata";
    private static final String TIMELINES_FILE = "timelines.json";

    private final FileStore store;
    private final ObjectMapper mapper;

    /**
     * A missing, empty, unreadable or corrupt file yields an empty map.
     *
     * @return the timelines, in stored order
     */
    public synchronized Map<String, FileTimeline> read(ProjectEntity project) {
        Path timelinesFile = timelinesPath(project);
        byte[] bytes;
        try {
            // A missing file is expected on first use and is not logged.
            bytes = store.read(timelinesFile);
        } catch (NoSuchFileException missingFile) {
            // A new LinkedHashMap is returned each time, so callers may change it.
            return new LinkedHashMap<>();
        } catch (IOException e) {
            log.warn("Could not read timelines for project {} ({}).", project.id(),
                    e.getClass().getSimpleName());
            return new LinkedHashMap<>();
        }
        // An empty file reads as no timelines without being set aside.
        if (bytes.length == 0) {
            return new LinkedHashMap<>();
        }
        try {
            return mapper.readValue(bytes, TIMELINES_TYPE);
        } catch (IOException e) {
            log.warn("Corrupt timelines for project {} ({}); setting them aside and reading them as empty.",
                    project.id(), e.getClass().getSimpleName());
            // Set aside rather than left to be overwritten by the next write.
            UnreadableFileQuarantine.quarantine(timelinesFile);
            return new LinkedHashMap<>();
        }
    }

    static Path timelinesPath(ProjectEntity project) {
        return project.appDataPath().resolve(METADATA_DIR).resolve(TIMELINES_FILE);
    }
}
