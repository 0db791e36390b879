package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;

import java.util.HashSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;

/** Avoids repeating the same file listing; asks again only after the files change. */
@RequiredArgsConstructor
public final class ProjectFileNameCache {

    private final ProjectFileIndex fileIndex;
    private final ProjectEntity project;

    /**
     * Null until the first lookup, which forces the first listing whatever the stamp reads; the
     * stamp alone cannot mark an empty cache.
     */
    private Set<String> cachedNames;
    private long cachedStamp;

    /**
     * Whether the project lists an input with this name, as of the index's current write count.
     */
    public boolean containsFile(String fileName) {
        // No lock is held, so the cache is meant for one thread at a time.
        long stampNow = fileIndex.writeCount(project);
        if (cachedNames == null || stampNow != cachedStamp) {
            // Fix the stamp before reading, so a change landing mid-read asks again next time.
            cachedStamp = stampNow;
            cachedNames = new HashSet<>(fileIndex.inputNames(project));
        }
        return cachedNames.contains(fileName);
    }
}
