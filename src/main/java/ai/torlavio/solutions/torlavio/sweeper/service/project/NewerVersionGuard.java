package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFormat;
import ai.torlavio.solutions.torlavio.sweeper.service.archive.DocumentArchiveService;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Tells whether a newer version of the program saved a project: a project file stamped with a
 * project format above {@link ProjectFormat#CURRENT} is left alone by this version.
 */
@Slf4j
@RequiredArgsConstructor
public class NewerVersionGuard {

    private final FileStore plainStore;
    private final EncryptedFileStore encryptedStore;
    private final ObjectMapper mapper;

    public boolean isSavedByNewerVersion(ProjectEntity project) {
        Path data = project.appDataPath();
        // One of the three files stamped newer is enough; the checks stop at the first that is.
        return isNewer(plainStore, ProjectRegistry.configPath(data))
                || isNewer(encryptedStore, ProjectFileIndex.indexPath(project))
                || isNewer(encryptedStore, DocumentArchiveService.indexFile(project));
    }

    private boolean isNewer(FileStore store, Path file) {
        // A missing file says nothing of a version, so it counts as not newer.
        if (!Files.isRegularFile(file)) {
            return false;
        }
        try {
            return highestFormat(mapper.readTree(store.read(file))) > ProjectFormat.CURRENT;
        } catch (IOException e) {
            // An unreadable file is no sign of a newer version; its reader sets it aside.
            log.debug("Could not read the format of {}.", file.getFileName(), e);
            return false;
        }
    }

    private static int highestFormat(JsonNode node) {
        // The format may be stamped on any nested node, so the whole tree is searched; a node
        // without it counts as 0. {FIELD: 3, items: [{FIELD: 5}]} gives 5.
        int highest = node.path(ProjectFormat.FIELD).asInt(0);
        for (JsonNode child : node) {
            highest = Math.max(highest, highestFormat(child));
        }
        return highest;
    }
}
