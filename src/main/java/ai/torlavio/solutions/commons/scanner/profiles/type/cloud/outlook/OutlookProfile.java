package ai.torlavio.solutions.commons.scanner.profiles.type.cloud.outlook;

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

public class OutlookProfile extends Profile {
    @Serial
    private static final long serialVersionUID = 6661531897481326288L;
    @Getter @Setter private LocalDate dateFrom;
    @Getter @Setter private LocalDate dateTo;
    @Getter @Setter private Set<String> extensions;
    @Getter @Setter private Set<String> documentStructures;
    @Getter @Setter private boolean isScanningAttachment;
    @Getter @Setter private boolean isScanningContent;
    @Getter @Setter private ScanSettings scanSettings;

    public OutlookProfile(String profileName, LocalDate dateFrom, LocalDate dateTo, Set<String> extensions, Set<String> documentStructures, boolean isScanningContent, boolean isScanningAttachment, Resource parent, ScanSettings scanSettings) {
        super(profileName, ResourceType.OUTLOOK, false, parent);
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.extensions = extensions;
        this.documentStructures = documentStructures;
        this.isScanningAttachment = isScanningAttachment;
        this.isScanningContent = isScanningContent;
        this.scanSettings = scanSettings;
    }

    @Generated
    public static OutlookProfileBuilder builder() {
        return new OutlookProfileBuilder();
    }

    @Generated
    public static class OutlookProfileBuilder {
        @Generated private String profileName;
        @Generated private LocalDate dateFrom;
        @Generated private LocalDate dateTo;
        @Generated private Set<String> extensions;
        @Generated private Set<String> documentStructures;
        @Generated private boolean scanningContent;
        @Generated private boolean scanningAttachment;
        @Generated private Resource parent;
        @Generated private ScanSettings scanSettings;

        @Generated
        OutlookProfileBuilder() {
        }

        @Generated
        public OutlookProfile.OutlookProfileBuilder profileName(String profileName) {
            this.profileName = profileName;
            return this;
        }

        @Generated
        public OutlookProfile.OutlookProfileBuilder dateFrom(LocalDate dateFrom) {
            this.dateFrom = dateFrom;
            return this;
        }

        @Generated
        public OutlookProfile.OutlookProfileBuilder dateTo(LocalDate dateTo) {
            this.dateTo = dateTo;
            return this;
        }

        @Generated
        public OutlookProfile.OutlookProfileBuilder extensions(Set<String> extensions) {
            this.extensions = extensions;
            return this;
        }

        @Generated
        public OutlookProfile.OutlookProfileBuilder documentStructures(Set<String> documentStructures) {
            this.documentStructures = documentStructures;
            return this;
        }

        @Generated
        public OutlookProfile.OutlookProfileBuilder scanningContent(boolean scanningContent) {
            this.scanningContent = scanningContent;
            return this;
        }

        @Generated
        public OutlookProfile.OutlookProfileBuilder scanningAttachment(boolean scanningAttachment) {
            this.scanningAttachment = scanningAttachment;
            return this;
        }

        @Generated
        public OutlookProfile.OutlookProfileBuilder parent(Resource parent) {
            this.parent = parent;
            return this;
        }

        @Generated
        public OutlookProfile.OutlookProfileBuilder scanSettings(ScanSettings scanSettings) {
            this.scanSettings = scanSettings;
            return this;
        }

        @Generated
        public OutlookProfile build() {
            return new OutlookProfile(this.profileName, this.dateFrom, this.dateTo, this.extensions, this.documentStructures, this.scanningContent, this.scanningAttachment, this.parent, this.scanSettings);
        }

        @Override
        @Generated
        public String toString() {
            return "OutlookProfile.OutlookProfileBuilder(profileName=" + profileName + ", dateFrom=" + dateFrom + ", dateTo=" + dateTo + ", extensions=" + extensions + ", documentStructures=" + documentStructures + ", isScanningContent=" + scanningContent + ", isScanningAttachment=" + scanningAttachment + ", parent=" + parent + ", scanSettings=" + scanSettings + ")";
        }
    }
}
