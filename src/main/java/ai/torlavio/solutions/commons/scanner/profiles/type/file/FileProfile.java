/*
 * Describes a file-system scan profile: one path or a list of paths, the file extensions and
 * document structures to consider, and scan settings. Instances are built through a Lombok builder
 * on the constructor, with the resource type fixed to FILE_SYSTEM.
 */
package ai.torlavio.solutions.commons.scanner.profiles.type.file;

import ai.torlavio.solutions.commons.scanner.profiles.Profile;
import ai.torlavio.solutions.commons.scanner.resource.Resource;
import ai.torlavio.solutions.commons.scanner.resource.ResourceType;
import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;

import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FileProfile extends Profile {

    private static final long serialVersionUID = 5438763458041098721L;

    private String path;

    private List<String> multiplePaths;

    private Set<String> extensions;

    private Set<String> documentStructures;

    private ScanSettings scanSettings;

    @Builder
    public FileProfile(String profileName,
            boolean isCreatedByApp,
            Resource parent,
            String path,
            List<String> multiplePaths,
            Set<String> extensions,
            Set<String> documentStructures,
            ScanSettings scanSettings) {
        // Callers cannot choose the type; every instance hands FILE_SYSTEM to the parent, whatever
        // parent resource is passed.
        super(profileName, ResourceType.FILE_SYSTEM, isCreatedByApp, parent);
        this.path = path;
        this.extensions = extensions;
        this.documentStructures = documentStructures;
        this.multiplePaths = multiplePaths;
        this.scanSettings = scanSettings;
    }

}
