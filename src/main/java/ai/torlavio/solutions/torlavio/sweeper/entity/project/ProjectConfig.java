/*
 * An immutable record of a project's masking settings, read from and written to a project file
 * through Jackson. Reading goes through fromJson, which folds legacy thresholds into detection,
 * joins the extended detection part and seeds a shared mask sheet aim into the automation. The
 * canonical constructor then fills in defaults and enforces the rule that templates and automation
 * exclude each other. Writing splits detection into its released part and a separate
 * extendedDetection field, and writes the shared aim as its own field. Every with-copy,
 * approvedCopy and asDraft re-stamps the schema version with CURRENT_SCHEMA_VERSION, while
 * fromJson keeps the version read from the file.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity.project;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.config.PdfQuality;
import ai.torlavio.solutions.torlavio.sweeper.entity.Persisted;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.EdgeRule;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.AssistedUsage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.FittedOnceUsage;
import ai.fenvavio.documents.save.MetadataChoice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The record of how a project goes about its masking — pure data. Missing values fall back
 * to defaults when the record is built.
 */
@Persisted
@JsonIgnoreProperties(ignoreUnknown = true)
public record ProjectConfig(
        ProtectionMode protectionMode,
        ReviewRule reviewRule,
        @JsonSerialize(converter = DetectionSettings.ReleasedPart.class) DetectionSettings detection,

        int schemaVersion,

        long historyMaxBytes,
        int historyMaxEntries,
        boolean autoMarkNoDetectionsDone,
        ProjectAutomation automation,
        boolean approved,
        String approvedAt,

        OutputSettings output,
        DocumentTemplates documentTemplates,

        @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = OutputNaming.OmitWhenDefault.class)
        OutputNaming outputNaming,

        MaskCharacters maskCharacters,

        @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = StoredMetadataChoice.OmitWhenNoneStored.class)
        StoredMetadataChoice metadataChoice) {

    /** The schema version every copy made by this build is stamped with. */
    public static final int CURRENT_SCHEMA_VERSION = 15;

    /** The field's name in a project file. */
    public static final String SCHEMA_FIELD = "schemaVersion";

    /** The field's name under which the shared mask sheet aim is stored. */
    public static final String SHARED_MASK_SHEET_AIM = "sharedMaskSheetAim";

    /**
     * Used only by withSharedAim, to warn when a stored aim has no automation that can take it.
     */
    private static final Logger log = LoggerFactory.getLogger(ProjectConfig.class);

    public static final int SEALED_FROM_SCHEMA_VERSION = 10;

    /**
     * Day.month.year, applied by approvedOnLabel after the approval instant is moved into the
     * system zone.
     */
    private static final DateTimeFormatter APPROVED_ON_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * Equals 2,147,483,648 bytes, which is 2 GiB and one more than Integer.MAX_VALUE, so the
     * constant must be a long.
     */
    public static final long DEFAULT_HISTORY_MAX_BYTES = 0x80000000L;

    /**
     * Applied whenever the stored entry cap is zero or negative.
     */
    public static final int DEFAULT_HISTORY_MAX_ENTRIES = 100;

    /**
     * Runs for every construction, including fromJson and each copy method, so no instance can
     * hold these nulls or non-positive caps. When a primitive is absent from the file, Jackson
     * passes 0 to fromJson, and that 0 lands here as the default.
     */
    public ProjectConfig {
        // For example, a stored 0 or -5 both become 2147483648.
        if (historyMaxBytes <= 0) {
            historyMaxBytes = DEFAULT_HISTORY_MAX_BYTES;
        }
        if (historyMaxEntries <= 0) {
            historyMaxEntries = DEFAULT_HISTORY_MAX_ENTRIES;
        }
        // A missing automation falls back to none.
        if (automation == null) {
            automation = new NoAutomation();
        }
        if (detection == null) {
            detection = DetectionSettings.defaults();
        }
        if (output == null) {
            output = new OutputSettings(true, PdfQuality.defaults());
        }
        if (documentTemplates == null) {
            documentTemplates = DocumentTemplates.off();
        }
        if (outputNaming == null) {
            outputNaming = OutputNaming.defaults();
        }
        if (maskCharacters == null) {
            maskCharacters = MaskCharacters.whenNoneStored();
        }
        if (metadataChoice == null) {
            metadataChoice = StoredMetadataChoice.noneStored();
        }
        // The check comes after the null defaults, so documentTemplates is never null here. A file
        // with templates enabled and any automation other than NoAutomation fails to load with
        // this exception.
        if (documentTemplates.enabled() && !(automation instanceof NoAutomation)) {
            throw new IllegalArgumentException("A project applies document templates or a mask sheet, never both.");
        }
    }

    /** The aim of a mask sheet fitted once, or null when the project fits none that way. */
    @JsonProperty(SHARED_MASK_SHEET_AIM) @JsonInclude(JsonInclude.Include.NON_NULL)
    public MaskSheetFit sharedMaskSheetAim() {
        // Non-null only when the automation is a mask sheet whose usage is FittedOnceUsage and
        // that usage has a cutting aim. Otherwise the NON_NULL include leaves the field out of the
        // written file.
        return maskSheet()
                .map(MaskSheetAutomation::usage)
                .filter(FittedOnceUsage.class::isInstance)
                .map(FittedOnceUsage.class::cast)
                .flatMap(FittedOnceUsage::cuttingAim)
                .orElse(null);
    }

    /**
     * Reads a project file. Legacy auto-approve thresholds are taken only when the file has
     * no detection block.
     */
    @JsonCreator
    static ProjectConfig fromJson(
            @JsonProperty("protectionMode") ProtectionMode protectionMode,
            @JsonProperty("reviewRule") ReviewRule reviewRule,
            @JsonProperty("detection") DetectionSettings detection,
            @JsonProperty("extendedDetection") ExtendedDetection extendedDetection,
            @JsonProperty("autoApproveThresholds") Map<PiType, Double> legacyAutoApproveThresholds,
            @JsonProperty("schemaVersion") int schemaVersion,
            @JsonProperty("historyMaxBytes") long historyMaxBytes,
            @JsonProperty("historyMaxEntries") int historyMaxEntries,
            @JsonProperty("autoMarkNoDetectionsDone") boolean autoMarkNoDetectionsDone,
            @JsonProperty("automation") ProjectAutomation automation,
            @JsonProperty("approved") boolean approved,
            @JsonProperty("approvedAt") String approvedAt,
            @JsonProperty("output") OutputSettings output,
            @JsonProperty("documentTemplates") DocumentTemplates documentTemplates,
            @JsonProperty("outputNaming") OutputNaming outputNaming,
            @JsonProperty("maskCharacters") MaskCharacters maskCharacters,
            @JsonProperty("metadataChoice") StoredMetadataChoice metadataChoice,
            @JsonProperty(SHARED_MASK_SHEET_AIM) MaskSheetFit sharedMaskSheetAim) {
        // An absent detection block falls back to the defaults before any legacy thresholds are
        // applied.
        var effectiveDetection = detection != null ? detection : DetectionSettings.defaults();
        // An empty legacy map is treated as absent. When a detection block is present, any legacy
        // map is ignored entirely.
        if (detection == null && legacyAutoApproveThresholds != null && !legacyAutoApproveThresholds.isEmpty()) {
            // Older files keep their thresholds outside the detection block.
            effectiveDetection = effectiveDetection.withScoring(effectiveDetection.scores(), legacyAutoApproveThresholds);
        }
        // The remaining nulls and zero caps are left for the compact constructor to replace. The
        // schema version is passed through as read, not raised to the current one.
        return new ProjectConfig(protectionMode, reviewRule,
                DetectionSettings.joined(effectiveDetection, extendedDetection),
                schemaVersion, historyMaxBytes, historyMaxEntries, autoMarkNoDetectionsDone,
                withSharedAim(automation, sharedMaskSheetAim), approved, approvedAt, output, documentTemplates, outputNaming, maskCharacters, metadataChoice);
    }

    /** Seeds a fitted-once mask sheet with the shared aim; any other automation ignores it. */
    private static ProjectAutomation withSharedAim(ProjectAutomation automation, MaskSheetFit sharedAim) {
        // With no stored aim, the automation is returned as is, even when it is null; the
        // constructor then turns a null into NoAutomation.
        if (sharedAim == null) {
            return automation;
        }
        // Replaces the fitted-once usage with one built from the shared aim forced to cut edges.
        // Because of this, the aim written by sharedMaskSheetAim wins over any aim held inside the
        // automation itself.
        if (automation instanceof MaskSheetAutomation tool && tool.usage() instanceof FittedOnceUsage) {
            return tool.withUsage(new FittedOnceUsage(sharedAim.withEdges(EdgeRule.CUT)));
        }
        // The aim is dropped here, so sharedMaskSheetAim returns null and the next write leaves
        // the field out.
        log.warn(
                "The project keeps a shared mask sheet aim, but its automation {} aims no sheet once; "
                        + "the aim is not used and is not written back.",
                automation.getClass().getSimpleName());
        return automation;
    }

    /** The part of the detection settings beyond the released versions. */
    @JsonProperty("extendedDetection")
    public ExtendedDetection extendedDetection() {
        // Written next to detection, which carries only its released part through the ReleasedPart
        // converter. fromJson joins the two parts back together, so a read followed by a write
        // keeps both.
        return detection.beyondReleasedVersions();
    }

    /** Only an unapproved project may be edited. */
    public boolean editable() {
        // approvedCopy sets approval and asDraft clears it; those are the only shown ways to
        // change it.
        return !approved;
    }

    /** The mask sheet automation, if the project uses one. */
    public Optional<MaskSheetAutomation> maskSheet() {
        // Empty for NoAutomation and for any other automation type.
        return automation instanceof MaskSheetAutomation tool ? Optional.of(tool) : Optional.empty();
    }

    /** True when the project's mask sheet has no fit it can apply unattended. */
    public boolean awaitsAiming() {
        // False when there is no mask sheet at all; true when the sheet's usage offers no
        // unattended fit.
        return maskSheet().map(tool -> tool.usage().unattendedFit().isEmpty()).orElse(false);
    }

    /** True when the project's mask sheet is aimed by hand for each file. */
    public boolean aimsEachFileByHand() {
        // False when there is no mask sheet, or when the sheet's usage is not AssistedUsage.
        return maskSheet().map(tool -> tool.usage() instanceof AssistedUsage).orElse(false);
    }

    /**
     * Like every with-copy, this builds through the canonical constructor, so a null argument
     * falls back to its default and the templates/automation check runs again. The copy is also
     * stamped with the current schema version.
     */
    public ProjectConfig withAutomation(ProjectAutomation v) {
        return new ProjectConfig(protectionMode, reviewRule, detection, CURRENT_SCHEMA_VERSION, historyMaxBytes,
                historyMaxEntries, autoMarkNoDetectionsDone, v, approved, approvedAt, output, documentTemplates, outputNaming, maskCharacters, metadataChoice);
    }

    public ProjectConfig withDetection(DetectionSettings v) {
        return new ProjectConfig(protectionMode, reviewRule, v, CURRENT_SCHEMA_VERSION, historyMaxBytes,
                historyMaxEntries, autoMarkNoDetectionsDone, automation, approved, approvedAt, output, documentTemplates, outputNaming, maskCharacters, metadataChoice);
    }

    public ProjectConfig withOutput(OutputSettings v) {
        return new ProjectConfig(protectionMode, reviewRule, detection, CURRENT_SCHEMA_VERSION, historyMaxBytes,
                historyMaxEntries, autoMarkNoDetectionsDone, automation, approved, approvedAt, v, documentTemplates, outputNaming, maskCharacters, metadataChoice);
    }

    public ProjectConfig withOutputNaming(OutputNaming v) {
        return new ProjectConfig(protectionMode, reviewRule, detection, CURRENT_SCHEMA_VERSION, historyMaxBytes,
                historyMaxEntries, autoMarkNoDetectionsDone, automation, approved, approvedAt, output, documentTemplates, v, maskCharacters, metadataChoice);
    }

    public ProjectConfig withMaskCharacters(MaskCharacters v) {
        return new ProjectConfig(protectionMode, reviewRule, detection, CURRENT_SCHEMA_VERSION, historyMaxBytes,
                historyMaxEntries, autoMarkNoDetectionsDone, automation, approved, approvedAt, output, documentTemplates, outputNaming, v, metadataChoice);
    }

    public ProjectConfig withMetadataChoice(StoredMetadataChoice v) {
        return new ProjectConfig(protectionMode, reviewRule, detection, CURRENT_SCHEMA_VERSION, historyMaxBytes,
                historyMaxEntries, autoMarkNoDetectionsDone, automation, approved, approvedAt, output, documentTemplates, outputNaming, maskCharacters, v);
    }

    /**
     * The choice a dialog shows: the new-project default while an editable project stores
     * none, otherwise what saves follow.
     */
    public MetadataChoice metadataChoiceShown() {
        // For example, an editable project with nothing stored shows REMOVE, while an approved one
        // with nothing stored shows forSaves, which is KEEP.
        return metadataChoice.isNoneStored() && !approved
                ? StoredMetadataChoice.FOR_A_NEW_PROJECT
                : metadataChoice.forSaves();
    }

    /** True when an approved project stores no choice and so keeps metadata. */
    public boolean keepsMetadataForWantOfAChoice() {
        // Matches metadataChoiceShown: in this case the dialog shows forSaves, which yields
        // WHEN_NONE_STORED.
        return approved && metadataChoice.isNoneStored();
    }

    /**
     * The arguments come entries first, while the record takes bytes first. A zero or negative cap
     * resets to its default.
     */
    public ProjectConfig withHistoryCaps(int maxEntries, long maxBytes) {
        return new ProjectConfig(protectionMode, reviewRule, detection, CURRENT_SCHEMA_VERSION, maxBytes, maxEntries,
                autoMarkNoDetectionsDone, automation, approved, approvedAt, output, documentTemplates, outputNaming, maskCharacters, metadataChoice);
    }

    public ProjectConfig withReviewRule(ReviewRule v) {
        return new ProjectConfig(protectionMode, v, detection, CURRENT_SCHEMA_VERSION, historyMaxBytes,
                historyMaxEntries, autoMarkNoDetectionsDone, automation, approved, approvedAt, output, documentTemplates, outputNaming, maskCharacters, metadataChoice);
    }

    /**
     * Takes templates and automation together, so a caller can enable templates and set
     * NoAutomation in one step. Enabling templates while passing any other automation throws.
     */
    public ProjectConfig withDocumentTemplates(DocumentTemplates templates, ProjectAutomation automation) {
        return new ProjectConfig(protectionMode, reviewRule, detection, CURRENT_SCHEMA_VERSION, historyMaxBytes,
                historyMaxEntries, autoMarkNoDetectionsDone, automation, approved, approvedAt, output, templates, outputNaming, maskCharacters, metadataChoice);
    }

    /** An approved copy stamped with the given time, or itself when already approved. */
    public ProjectConfig approvedCopy(Instant at) {
        // An already approved record is returned unchanged, so its first timestamp and schema
        // version stay. Instant.toString writes ISO-8601, which approvedOnLabel reads back with
        // Instant.parse; a null instant leaves approvedAt null.
        return approved ? this : new ProjectConfig(protectionMode, reviewRule, detection, CURRENT_SCHEMA_VERSION,
                historyMaxBytes, historyMaxEntries, autoMarkNoDetectionsDone, automation,
                true, at == null ? null : at.toString(), output, documentTemplates, outputNaming, maskCharacters, metadataChoice);
    }

    /** The approval date as dd.MM.yyyy — blank when there is none or it cannot be read. */
    public String approvedOnLabel() {
        if (approvedAt == null || approvedAt.isBlank()) {
            return "";
        }
        try {
            // Formatting uses the system default zone, so an instant near midnight UTC can show as
            // the previous or next day depending on the machine.
            return APPROVED_ON_FORMAT.format(Instant.parse(approvedAt).atZone(ZoneId.systemDefault()));
        } catch (DateTimeParseException ignored) {
            return "";
        }
    }

    /** The same settings as an unapproved draft that stores every detection level. */
    public ProjectConfig asDraft() {
        // Clears both the approval flag and its timestamp; all other settings are carried over.
        return new ProjectConfig(protectionMode, reviewRule, detection.storingEveryLevel(), CURRENT_SCHEMA_VERSION,
                historyMaxBytes, historyMaxEntries, autoMarkNoDetectionsDone, automation,
                false, null, output, documentTemplates, outputNaming, maskCharacters, metadataChoice);
    }

    /**
     * The base for newProject and fallback. Here the metadata choice is stored as none, so an
     * editable project shows the new-project choice while an approved one keeps metadata.
     */
    public static ProjectConfig defaults() {
        return new ProjectConfig(
                ProtectionMode.ANONYMIZATION,
                new LowConfidenceReviewRule(),
                DetectionSettings.defaults(),
                CURRENT_SCHEMA_VERSION,
                DEFAULT_HISTORY_MAX_BYTES,
                DEFAULT_HISTORY_MAX_ENTRIES,
                false,
                new NoAutomation(),
                false,
                null,
                OutputSettings.defaults(),
                DocumentTemplates.off(),
                OutputNaming.defaults(),
                MaskCharacters.whenNoneStored(),
                StoredMetadataChoice.noneStored());
    }

    /**
     * What a project is created with: {@link #defaults} plus the current detection defaults,
     * mask characters and metadata choice, written out.
     */
    public static ProjectConfig newProject() {
        // Each step builds a fresh record, so the constructor rules apply after every change.
        return defaults()
                .withDetection(DetectionSettings.storingCurrentDefaults())
                .withMaskCharacters(MaskCharacters.ourDefault())
                .withMetadataChoice(StoredMetadataChoice.of(StoredMetadataChoice.FOR_A_NEW_PROJECT));
    }

    public static ProjectConfig fallback() {
        // Differs from defaults only in detection, which comes from joined with neither a released
        // nor an extended part.
        return defaults().withDetection(DetectionSettings.joined(null, null));
    }

    /**
     * Declared explicitly so the converter also sits on the accessor Jackson serializes through,
     * matching the annotation on the component.
     */
    @JsonSerialize(converter = DetectionSettings.ReleasedPart.class)
    public DetectionSettings detection() {
        return detection;
    }

    /**
     * Repeats the component's include filter on the explicit accessor Jackson uses for writing.
     */
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = OutputNaming.OmitWhenDefault.class)
    public OutputNaming outputNaming() {
        return outputNaming;
    }

    /**
     * Repeats the component's include filter, so a choice with nothing stored is left out of the
     * file.
     */
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = StoredMetadataChoice.OmitWhenNoneStored.class)
    public StoredMetadataChoice metadataChoice() {
        return metadataChoice;
    }
}
