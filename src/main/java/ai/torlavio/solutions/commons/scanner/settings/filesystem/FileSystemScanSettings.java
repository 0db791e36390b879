/*
 * Mutable settings for a file system scan: extensions to match, folders to scan, a result file
 * name and a resource name.
 */
package ai.torlavio.solutions.commons.scanner.settings.filesystem;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class FileSystemScanSettings {

    private String fileResultName;
    private Set<String> extensions;
    private String folderToScan;
    private List<String> folders;
    private String uniqueResourceName;

    /**
     * The builder and no-arg constructor leave extensions null, so a mutable set must be assigned
     * before adding or a NullPointerException follows.
     */
    public void addExtension(String extension) {
        extensions.add(extension);
    }

    public void addExtensions(Collection<String> extensions) {
        this.extensions.addAll(extensions);
    }

    /**
     * Likewise needs folders to hold a mutable list first.
     */
    public void addFolder(String folder) {
        folders.add(folder);
    }

    public void addFolders(Collection<String> folders) {
        this.folders.addAll(folders);
    }
}
