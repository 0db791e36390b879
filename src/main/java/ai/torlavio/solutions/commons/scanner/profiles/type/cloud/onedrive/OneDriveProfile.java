package ai.torlavio.solutions.commons.scanner.profiles.type.cloud.onedrive;

import ai.torlavio.solutions.commons.scanner.profiles.Profile;
import ai.torlavio.solutions.commons.scanner.resource.Resource;
import ai.torlavio.solutions.commons.scanner.resource.ResourceType;
import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;

import java.io.Serial;
import java.util.Set;

import lombok.Generated;
import lombok.Getter;
import lombok.Setter;

public class OneDriveProfile extends Profile {
    @Serial
    private static final long serialVersionUID = 4568763851048781288L;
    @Getter @Setter private String folder;
    @Getter @Setter private String folderId;
    @Getter @Setter private Set<String> extensions;
    @Getter @Setter private Set<String> documentStructures;
    @Getter @Setter private ScanSettings scanSettings;

    public OneDriveProfile(String profileName, String folder, String folderId, Set<String> extensions, Set<String> documentStructures, Resource parent, ScanSettings scanSettings) {
        super(profileName, ResourceType.ONE_DRIVE, false, parent);
        this.folder = folder;
        this.folderId = folderId;
        this.extensions = extensions;
        this.documentStructures = documentStructures;
        this.scanSettings = scanSettings;
    }

    @Generated
    public static OneDriveProfileBuilder builder() {
        return new OneDriveProfileBuilder();
    }

    @Generated
    public static class OneDriveProfileBuilder {
        @Generated private String profileName;
        @Generated private String folder;
        @Generated private String folderId;
        @Generated private Set<String> extensions;
        @Generated private Set<String> documentStructures;
        @Generated private Resource parent;
        @Generated private ScanSettings scanSettings;

        @Generated
        OneDriveProfileBuilder() {
        }

        @Generated
        public OneDriveProfile.OneDriveProfileBuilder profileName(String profileName) {
            this.profileName = profileName;
            return this;
        }

        @Generated
        public OneDriveProfile.OneDriveProfileBuilder folder(String folder) {
            this.folder = folder;
            return this;
        }

        @Generated
        public OneDriveProfile.OneDriveProfileBuilder folderId(String folderId) {
            this.folderId = folderId;
            return this;
        }

        @Generated
        public OneDriveProfile.OneDriveProfileBuilder extensions(Set<String> extensions) {
            this.extensions = extensions;
            return this;
        }

        @Generated
        public OneDriveProfile.OneDriveProfileBuilder documentStructures(Set<String> documentStructures) {
            this.documentStructures = documentStructures;
            return this;
        }

        @Generated
        public OneDriveProfile.OneDriveProfileBuilder parent(Resource parent) {
            this.parent = parent;
            return this;
        }

        @Generated
        public OneDriveProfile.OneDriveProfileBuilder scanSettings(ScanSettings scanSettings) {
            this.scanSettings = scanSettings;
            return this;
        }

        @Generated
        public OneDriveProfile build() {
            return new OneDriveProfile(this.profileName, this.folder, this.folderId, this.extensions, this.documentStructures, this.parent, this.scanSettings);
        }

        @Override
        @Generated
        public String toString() {
            return "OneDriveProfile.OneDriveProfileBuilder(profileName=" + profileName + ", folder=" + folder + ", folderId=" + folderId + ", extensions=" + extensions + ", documentStructures=" + documentStructures + ", parent=" + parent + ", scanSettings=" + scanSettings + ")";
        }
    }
}
