package ai.torlavio.solutions.commons.scanner.profiles.type.email;

import ai.torlavio.solutions.commons.scanner.profiles.Profile;
import ai.torlavio.solutions.commons.scanner.resource.Resource;
import ai.torlavio.solutions.commons.scanner.resource.ResourceType;
import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;

import java.io.Serial;
import java.time.LocalDate;
import java.util.Set;

import lombok.Generated;
import lombok.Getter;
import lombok.Setter;

public class EmailProfile extends Profile {
    @Serial
    private static final long serialVersionUID = 7634763458231091221L;
    @Getter @Setter private LocalDate dateFrom;
    @Getter @Setter private LocalDate dateTo;
    @Getter @Setter private Set<String> extensions;
    @Getter @Setter private Set<String> documentStructures;
    @Getter @Setter private boolean isScanningAttachment;
    @Getter @Setter private boolean isScanningContent;
    @Getter @Setter private ScanSettings scanSettings;

    public EmailProfile(String profileName, LocalDate dateFrom, LocalDate dateTo, Set<String> extensions, Set<String> documentStructures, boolean isScanningAttachment, boolean isScanningContent, Resource parent, ScanSettings scanSettings) {
        super(profileName, ResourceType.EMAIL, false, parent);
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.extensions = extensions;
        this.documentStructures = documentStructures;
        this.isScanningAttachment = isScanningAttachment;
        this.isScanningContent = isScanningContent;
        this.scanSettings = scanSettings;
    }

    @Generated
    public static EmailProfileBuilder builder() {
        return new EmailProfileBuilder();
    }

    @Generated
    public static class EmailProfileBuilder {
        @Generated private String profileName;
        @Generated private LocalDate dateFrom;
        @Generated private LocalDate dateTo;
        @Generated private Set<String> extensions;
        @Generated private Set<String> documentStructures;
        @Generated private boolean scanningAttachment;
        @Generated private boolean scanningContent;
        @Generated private Resource parent;
        @Generated private ScanSettings scanSettings;

        @Generated
        EmailProfileBuilder() {
        }

        @Generated
        public EmailProfile.EmailProfileBuilder profileName(String profileName) {
            this.profileName = profileName;
            return this;
        }

        @Generated
        public EmailProfile.EmailProfileBuilder dateFrom(LocalDate dateFrom) {
            this.dateFrom = dateFrom;
            return this;
        }

        @Generated
        public EmailProfile.EmailProfileBuilder dateTo(LocalDate dateTo) {
            this.dateTo = dateTo;
            return this;
        }

        @Generated
        public EmailProfile.EmailProfileBuilder extensions(Set<String> extensions) {
            this.extensions = extensions;
            return this;
        }

        @Generated
        public EmailProfile.EmailProfileBuilder documentStructures(Set<String> documentStructures) {
            this.documentStructures = documentStructures;
            return this;
        }

        @Generated
        public EmailProfile.EmailProfileBuilder scanningAttachment(boolean scanningAttachment) {
            this.scanningAttachment = scanningAttachment;
            return this;
        }

        @Generated
        public EmailProfile.EmailProfileBuilder scanningContent(boolean scanningContent) {
            this.scanningContent = scanningContent;
            return this;
        }

        @Generated
        public EmailProfile.EmailProfileBuilder parent(Resource parent) {
            this.parent = parent;
            return this;
        }

        @Generated
        public EmailProfile.EmailProfileBuilder scanSettings(ScanSettings scanSettings) {
            this.scanSettings = scanSettings;
            return this;
        }

        @Generated
        public EmailProfile build() {
            return new EmailProfile(this.profileName, this.dateFrom, this.dateTo, this.extensions, this.documentStructures, this.scanningAttachment, this.scanningContent, this.parent, this.scanSettings);
        }

        @Override
        @Generated
        public String toString() {
            return "EmailProfile.EmailProfileBuilder(profileName=" + profileName + ", dateFrom=" + dateFrom + ", dateTo=" + dateTo + ", extensions=" + extensions + ", documentStructures=" + documentStructures + ", isScanningAttachment=" + scanningAttachment + ", isScanningContent=" + scanningContent + ", parent=" + parent + ", scanSettings=" + scanSettings + ")";
        }
    }
}
