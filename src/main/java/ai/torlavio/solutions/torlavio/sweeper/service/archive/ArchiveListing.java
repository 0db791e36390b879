package ai.torlavio.solutions.torlavio.sweeper.service.archive;

import ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Archive entries together with a list of files; both lists are kept as unmodifiable copies. */
public record ArchiveListing(List<ArchiveEntry> entries, List<Path> orphanFiles) {

    public ArchiveListing {
        // Copying throws on a null list or a null element and detaches the record from later
        // changes to the caller's lists.
        entries = List.copyOf(entries);
        orphanFiles = List.copyOf(orphanFiles);
    }

    public boolean hasNoOrphans() {
        return orphanFiles.isEmpty();
    }

    public Set<String> fileIds() {
        return entries.stream().map(ArchiveEntry::fileId).collect(Collectors.toSet());
    }
}
