package ai.torlavio.solutions.torlavio.sweeper.entity.project;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.entity.MaskReplacement;
import ai.torlavio.solutions.torlavio.sweeper.entity.Persisted;
import ai.torlavio.solutions.torlavio.sweeper.entity.SaveNotice;
import ai.torlavio.solutions.torlavio.sweeper.entity.SaveReport;
import ai.torlavio.solutions.torlavio.sweeper.entity.UnmaskedPart;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetSummary;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.EdgeRule;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateTrace;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Clock;
import java.time.ZoneId;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * One file in a sweep project. A record is re-created at each change (input to review to output),
 * so its stage is a property of the record.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Persisted
public record ProjectFileRecord(
        String id,
        Stage stage,
        String inputName,             // the held row name unless the stage is OUTPUT
        String outputName,            // the held row name for an OUTPUT record
        String addedAt,               // when added to input
        String reviewedAt,            // when moved to review
        String doneAt,                // when masked
        String errorAt,               // when an error stopped the file (null for none)
        Integer pageCount,
        Map<String, Integer> piiCounts,      // what the scan found: type name to count
        Map<String, Integer> maskedCounts,   // what was masked: type name or area bucket to count
        String archiveId,
        @JsonIgnore MaskSheetFit aim, // where masking aims; written under "aim", "processedAim" or "cuttingAim" by stage, read from any
        MaskSheetSummary sheet,
        String scannedAt,
        // The template the scan traced, if any.
        @JsonInclude(JsonInclude.Include.NON_NULL) TemplateTrace templateTrace,
        // How many of the masked areas the template contributed; null reads as none.
        @JsonInclude(JsonInclude.Include.NON_NULL) Integer templateAreas,
        // The versions the scan ran with.
        @JsonInclude(JsonInclude.Include.NON_NULL) ScanVersions scannedWith,
        // When the record was last edited; null when not stamped.
        @JsonInclude(JsonInclude.Include.NON_NULL) String editedAt,
        // The stamp of the input the record was read or aimed against.
        @JsonInclude(JsonInclude.Include.NON_NULL) String inputStamp,
        // The content hash the aim was made against; null when unknown. Cleared with the aim.
        @JsonInclude(JsonInclude.Include.NON_NULL) String aimedContentHash,
        // When the record was last returned to the queue; null means no return.
        @JsonInclude(JsonInclude.Include.NON_NULL) String returnedAt,
        // TRUE when the file goes to review after its scan; null otherwise.
        @JsonInclude(JsonInclude.Include.NON_NULL) Boolean reviewAfterScan,
        // What the last save reported.
        @JsonInclude(JsonInclude.Include.NON_NULL) SaveReport saveReport,
        @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean changesToConfirm,
        @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean encodingGuessed) implements ProjectFormatStamped {

    /** Bucket the mask sheet's areas are counted under - not a PII type, so excluded from the masked-PII count. */
    public static final String MASK_SHEET_AREAS = "MASK_SHEET_AREAS";

    /** The key earlier files kept the mask replacement under, before {@link SaveReport} existed. */
    static final String EARLIER_MASK_REPLACEMENT = "maskReplacement";
    private static final boolean NO_CHANGES_TO_CONFIRM = false;
    private static final boolean NO_ENCODING_GUESSED = false;

    /** The key the aim is written under while it waits in the input and cuts at its edges. */
    public static final String CUTTING_AIM = "cuttingAim";

    /** The key the aim is written under once the file has left the input. */
    public static final String PROCESSED_AIM = "processedAim";

    /** Without a save report and with both flags unset. */
    public ProjectFileRecord(
            String id,
            Stage stage,
            String inputName,
            String outputName,
            String addedAt,
            String reviewedAt,
            String doneAt,
            String errorAt,
            Integer pageCount,
            Map<String, Integer> piiCounts,
            Map<String, Integer> maskedCounts,
            String archiveId,
            MaskSheetFit aim,
            MaskSheetSummary sheet,
            String scannedAt,
            TemplateTrace templateTrace,
            Integer templateAreas,
            ScanVersions scannedWith,
            String editedAt,
            String inputStamp,
            String aimedContentHash,
            String returnedAt,
            Boolean reviewAfterScan) {
        // A record built this way has a null save report, unlike one read through fromJson.
        this(id, stage, inputName, outputName, addedAt, reviewedAt, doneAt, errorAt, pageCount, piiCounts,
                maskedCounts, archiveId, aim, sheet, scannedAt, templateTrace, templateAreas, scannedWith,
                editedAt, inputStamp, aimedContentHash, returnedAt, reviewAfterScan, null, NO_CHANGES_TO_CONFIRM,
                NO_ENCODING_GUESSED);
    }

    /** The save report's mask replacement. Null without a report. */
    public MaskReplacement maskReplacement() {
        return saveReport == null ? null : saveReport.maskReplacement();
    }

    /** The save report's notices. Empty without a report. */
    public List<SaveNotice> saveNotices() {
        return saveReport == null ? List.of() : saveReport.notices();
    }

    /** The save report's unmasked parts. Empty without a report. */
    public Set<UnmaskedPart> unmaskedParts() {
        return saveReport == null ? Set.of() : saveReport.unmaskedParts();
    }

    /**
     * Reads the aim from whichever of its three keys holds it, and builds the save report from the earlier
     * mask-replacement key when no report was written.
     */
    @JsonCreator
    static ProjectFileRecord fromJson(
            @JsonProperty("id") String id,
            @JsonProperty("stage") Stage stage,
            @JsonProperty("inputName") String inputName,
            @JsonProperty("outputName") String outputName,
            @JsonProperty("addedAt") String addedAt,
            @JsonProperty("reviewedAt") String reviewedAt,
            @JsonProperty("doneAt") String doneAt,
            @JsonProperty("errorAt") String errorAt,
            @JsonProperty("pageCount") Integer pageCount,
            @JsonProperty("piiCounts") Map<String, Integer> piiCounts,
            @JsonProperty("maskedCounts") Map<String, Integer> maskedCounts,
            @JsonProperty("archiveId") String archiveId,
            @JsonProperty("aim") MaskSheetFit aim,
            @JsonProperty(CUTTING_AIM) MaskSheetFit cuttingAim,
            @JsonProperty(PROCESSED_AIM) MaskSheetFit processedAim,
            @JsonProperty("sheet") MaskSheetSummary sheet,
            @JsonProperty("scannedAt") String scannedAt,
            @JsonProperty("templateTrace") TemplateTrace templateTrace,
            @JsonProperty("templateAreas") Integer templateAreas,
            @JsonProperty("scannedWith") ScanVersions scannedWith,
            @JsonProperty("editedAt") String editedAt,
            @JsonProperty("inputStamp") String inputStamp,
            @JsonProperty("aimedContentHash") String aimedContentHash,
            @JsonProperty("returnedAt") String returnedAt,
            @JsonProperty("reviewAfterScan") Boolean reviewAfterScan,
            @JsonProperty("saveReport") SaveReport saveReport,
            @JsonProperty(EARLIER_MASK_REPLACEMENT) MaskReplacement earlierMaskReplacement,
            @JsonProperty("changesToConfirm") Boolean changesToConfirm,
            @JsonProperty("encodingGuessed") Boolean encodingGuessed) {
        // A review-after-scan value is kept only as TRUE or null, so FALSE is never held. A save
        // report is always built: from the "saveReport" key when present, otherwise from the
        // earlier mask-replacement key, even when that key is absent. Missing flags read as false.
        return new ProjectFileRecord(id, stage, inputName, outputName, addedAt, reviewedAt, doneAt, errorAt,
                pageCount, piiCounts, maskedCounts, archiveId, aimRead(aim, cuttingAim, processedAim),
                sheet, scannedAt, templateTrace, templateAreas, scannedWith, editedAt, inputStamp,
                aimedContentHash, returnedAt, Boolean.TRUE.equals(reviewAfterScan) ? Boolean.TRUE : null,
                saveReport != null ? saveReport : SaveReport.of(earlierMaskReplacement, List.of()),
                Boolean.TRUE.equals(changesToConfirm), Boolean.TRUE.equals(encodingGuessed));
    }

    /** A cutting aim comes back with its edges cut; otherwise a processed aim wins over the plain one. */
    private static MaskSheetFit aimRead(MaskSheetFit aim, MaskSheetFit cuttingAim, MaskSheetFit processedAim) {
        // Order matters here. A cutting aim wins over the other two keys and gets its edges forced
        // to CUT. A processed aim wins over the plain "aim" key.
        if (cuttingAim != null) {
            return cuttingAim.withEdges(EdgeRule.CUT);
        }
        return processedAim != null ? processedAim : aim;
    }

    /** With the given save report. */
    public ProjectFileRecord withSaveReport(SaveReport report) {
        return new ProjectFileRecord(id, stage, inputName, outputName, addedAt, reviewedAt, doneAt, errorAt,
                pageCount, piiCounts, maskedCounts, archiveId, aim, sheet, scannedAt, templateTrace, templateAreas,
                scannedWith, editedAt, inputStamp, aimedContentHash, returnedAt, reviewAfterScan, report,
                changesToConfirm, encodingGuessed);
    }

    /** The aim as written under "aim": only while the file waits in the input. */
    @JsonProperty("aim")
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = MaskSheetFit.CutsAtEdges.class)
    public MaskSheetFit waitingAim() {
        // This is written only for INPUT records, and the custom filter on the property decides
        // which of these aims are left out. A cutting aim is written separately under CUTTING_AIM.
        return stage == Stage.INPUT ? aim : null;
    }

    /** The aim once the file has left the input. Null while it waits there. */
    @JsonProperty(PROCESSED_AIM)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public MaskSheetFit processedAim() {
        // Every stage but INPUT writes the aim here, including ERROR and DELETED. A deleted record
        // has no aim, so nothing is written for it.
        return stage == Stage.INPUT ? null : aim;
    }

    /** The aim while the file waits in the input, when it cuts at its edges. */
    @JsonProperty(CUTTING_AIM)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public MaskSheetFit cuttingAim() {
        // The aim is written here only while in INPUT, only when it is present, and only when it
        // cuts at its edges. On reading, this key restores EdgeRule.CUT.
        return stage == Stage.INPUT && aim != null && aim.cutsAtEdges() ? aim : null;
    }

    /** A newly added file. */
    public static ProjectFileRecord added(String id, String inputName) {
        return added(id, inputName, FileDate.stamp());
    }

    /** A newly added file. */
    public static ProjectFileRecord added(String id, String inputName, String addedAt) {
        return new ProjectFileRecord(id, Stage.INPUT, inputName, null, addedAt, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, null, NO_CHANGES_TO_CONFIRM,
                NO_ENCODING_GUESSED);
    }

    /** A file seen in the review folder without a record standing for it. */
    public static ProjectFileRecord foundInReview(String id, String reviewName) {
        return new ProjectFileRecord(id, Stage.REVIEW, reviewName, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, null, NO_CHANGES_TO_CONFIRM,
                NO_ENCODING_GUESSED);
    }

    /** Moved to review. Clears the review-after-scan flag, the save report and both flags. */
    public ProjectFileRecord reviewed() {
        return reviewed(Clock.systemUTC());
    }

    /** As above, stamped off the given clock. */
    public ProjectFileRecord reviewed(Clock clock) {
        // The review stamp is replaced. The review-after-scan flag and the save report become
        // null, so a scan's flag cannot carry past review.
        return new ProjectFileRecord(id, Stage.REVIEW, inputName, outputName, addedAt, FileDate.stamp(clock), doneAt,
                errorAt, pageCount, piiCounts, maskedCounts, archiveId, aim, sheet, scannedAt, templateTrace,
                templateAreas, scannedWith, editedAt, inputStamp, aimedContentHash, returnedAt, null,
                null, NO_CHANGES_TO_CONFIRM, NO_ENCODING_GUESSED);
    }

    /** Masked and written to the output folder. */
    public ProjectFileRecord done(String outputName) {
        return done(outputName, FileDate.stamp());
    }

    /** As above, done at the given time. */
    public ProjectFileRecord done(String outputName, String doneAt) {
        // The existing edit stamp is kept, unlike finishedInReview.
        return finished(outputName, doneAt, editedAt);
    }

    /** Saved from review: done and edited at the same moment. */
    public ProjectFileRecord finishedInReview(String outputName) {
        return finishedInReview(outputName, Clock.systemUTC());
    }

    /** As above, stamped off the given clock. */
    public ProjectFileRecord finishedInReview(String outputName, Clock clock) {
        // One stamp serves as both the done and the edit stamp, so the two always match exactly.
        String stamp = FileDate.stamp(clock);
        return finished(outputName, stamp, stamp);
    }

    private ProjectFileRecord finished(String outputName, String doneAt, String editedAt) {
        // The review-after-scan flag and the save report are dropped, but both confirm and
        // encoding flags carry over from the record.
        return new ProjectFileRecord(id, Stage.OUTPUT, inputName, outputName, addedAt, reviewedAt, doneAt, errorAt,
                pageCount,
                piiCounts, maskedCounts, archiveId, aim, sheet, scannedAt, templateTrace, templateAreas,
                scannedWith, editedAt, inputStamp, aimedContentHash, returnedAt, null, null,
                changesToConfirm, encodingGuessed);
    }

    /** Stopped by an error. */
    public ProjectFileRecord errored() {
        // Unlike the other moves, this keeps the review-after-scan flag. It drops only the save
        // report and the two flags.
        return new ProjectFileRecord(id, Stage.ERROR, inputName, outputName, addedAt, reviewedAt, doneAt,
                FileDate.stamp(), pageCount, piiCounts, maskedCounts, archiveId, aim, sheet, scannedAt,
                templateTrace, templateAreas, scannedWith, editedAt, inputStamp, aimedContentHash,
                returnedAt, reviewAfterScan, null, NO_CHANGES_TO_CONFIRM, NO_ENCODING_GUESSED);
    }

    /** Moved to the deleted stage. Drops the aim and its content hash. */
    public ProjectFileRecord deleted() {
        // The content hash goes with the aim, so aimedAtOtherContentThan is false afterwards.
        return new ProjectFileRecord(id, Stage.DELETED, inputName, outputName, addedAt, reviewedAt, doneAt, errorAt,
                pageCount, piiCounts, maskedCounts, archiveId,
                null, sheet, scannedAt, templateTrace, templateAreas, scannedWith, editedAt, inputStamp, null,
                returnedAt, null, null,
                NO_CHANGES_TO_CONFIRM, NO_ENCODING_GUESSED);
    }

    /** Pulled back from the output to review, reviewed and edited now. */
    public ProjectFileRecord revertedToReview() {
        // The same stamp is used for reviewed and edited, and both flags are cleared.
        String stamp = FileDate.stamp();
        return backInReview(stamp, stamp, false, false);
    }

    /**
     * Back in review without the output name, the done stamp, the masked counts, the template areas and the
     * save report. The scan results and the aim stay.
     */
    private ProjectFileRecord backInReview(
            String reviewedAt,
            String editedAt,
            boolean changesToConfirm,
            boolean encodingGuessed) {
        // The error stamp and the input stamp stay. The review-after-scan flag is cleared.
        return new ProjectFileRecord(id, Stage.REVIEW, inputName, null, addedAt, reviewedAt, null, errorAt, pageCount,
                piiCounts, null, archiveId, aim, sheet, scannedAt, templateTrace, null, scannedWith,
                editedAt, inputStamp, aimedContentHash, returnedAt, null,
                null, changesToConfirm, encodingGuessed);
    }

    /** Returned to the input queue under a new name, stamped as returned now. */
    public ProjectFileRecord returnedToQueue(String newInputName) {
        // The input stamp, the output name and the done stamp are kept. Only the name, the return
        // stamp and the save report and flags change.
        return new ProjectFileRecord(id, Stage.INPUT, newInputName, outputName, addedAt, reviewedAt, doneAt, errorAt,
                pageCount, piiCounts, maskedCounts, archiveId, aim, sheet, scannedAt,
                templateTrace, templateAreas, scannedWith, editedAt, inputStamp, aimedContentHash,
                FileDate.stamp(), reviewAfterScan,
                null, NO_CHANGES_TO_CONFIRM, NO_ENCODING_GUESSED);
    }

    /**
     * Returned from review to the input under a new name. The input stamp is cleared; the aim and its
     * content hash go only when asked to.
     */
    public ProjectFileRecord returnedFromReview(String newInputName, boolean reviewAfterScan, boolean dropAim) {
        // Unlike returnedToQueue, the input stamp is always cleared. The aim and its hash are
        // dropped together so they never disagree. Passing false stores null, not FALSE.
        return new ProjectFileRecord(id, Stage.INPUT, newInputName, outputName, addedAt, reviewedAt, doneAt,
                errorAt, pageCount, piiCounts, maskedCounts, archiveId, dropAim ? null : aim, sheet, scannedAt,
                templateTrace, templateAreas, scannedWith, editedAt, null, dropAim ? null : aimedContentHash,
                FileDate.stamp(), reviewAfterScan ? Boolean.TRUE : null,
                null, NO_CHANGES_TO_CONFIRM, NO_ENCODING_GUESSED);
    }

    /** Stamps the last known edit on a review record that has no edit stamp yet. */
    public ProjectFileRecord leavingReview(EditKeptByName keptByName, ZoneId zone) {
        // This changes only REVIEW records without an edit stamp. When no last edit is found, the
        // same instance is returned. The save report and both flags are kept.
        if (stage == Stage.REVIEW && editedAt == null) {
            return lastEdit(keptByName, zone)
                    .map(edit -> withEditedAt(edit.stored(), changesToConfirm, encodingGuessed))
                    .orElse(this);
        }
        return this;
    }

    private ProjectFileRecord withEditedAt(String edited, boolean changesToConfirm, boolean encodingGuessed) {
        return new ProjectFileRecord(id, stage, inputName, outputName, addedAt, reviewedAt, doneAt, errorAt,
                pageCount, piiCounts, maskedCounts, archiveId, aim, sheet, scannedAt, templateTrace,
                templateAreas, scannedWith, edited, inputStamp, aimedContentHash, returnedAt,
                reviewAfterScan, saveReport, changesToConfirm, encodingGuessed);
    }

    /**
     * Reverted to the input queue under a new name, to go to review after its next scan. Edited and
     * returned now; the output, the masked counts and the template areas are dropped.
     */
    public ProjectFileRecord revertedToQueue(String newInputName) {
        String stamp = FileDate.stamp();
        // The edit and return stamps share one moment. The input stamp is cleared, while the aim
        // and its hash are kept.
        return new ProjectFileRecord(id, Stage.INPUT, newInputName, null, addedAt, reviewedAt, null,
                errorAt, pageCount, piiCounts, null, archiveId, aim, sheet, scannedAt,
                templateTrace, null, scannedWith, stamp, null, aimedContentHash, stamp, Boolean.TRUE,
                null, NO_CHANGES_TO_CONFIRM, NO_ENCODING_GUESSED);
    }

    /** Marked as having changes still to confirm. */
    public ProjectFileRecord withChangesToConfirm() {
        return new ProjectFileRecord(id, stage, inputName, outputName, addedAt, reviewedAt, doneAt, errorAt,
                pageCount, piiCounts, maskedCounts, archiveId, aim, sheet, scannedAt, templateTrace, templateAreas,
                scannedWith, editedAt, inputStamp, aimedContentHash, returnedAt, reviewAfterScan, saveReport,
                true, encodingGuessed);
    }

    /** Marked as read with a guessed encoding. */
    public ProjectFileRecord withEncodingGuessed() {
        return new ProjectFileRecord(id, stage, inputName, outputName, addedAt, reviewedAt, doneAt, errorAt,
                pageCount, piiCounts, maskedCounts, archiveId, aim, sheet, scannedAt, templateTrace, templateAreas,
                scannedWith, editedAt, inputStamp, aimedContentHash, returnedAt, reviewAfterScan, saveReport,
                changesToConfirm, true);
    }

    /** Whether it waits in review on a guessed encoding. */
    @JsonIgnore
    public boolean waitsOnAGuessedEncoding() {
        return stage == Stage.REVIEW && encodingGuessed;
    }

    /** Whether it waits in review with changes to confirm. */
    @JsonIgnore
    public boolean waitsWithChangesToConfirm() {
        return stage == Stage.REVIEW && changesToConfirm;
    }

    @JsonIgnore
    public boolean goesToReviewAfterScan() {
        return Boolean.TRUE.equals(reviewAfterScan);
    }

    /** Without the scan's page count, counts, sheet, scan stamp, trace and versions; both flags cleared. */
    public ProjectFileRecord withoutScanSummary() {
        // The masked counts, the template areas and the aim are kept; only the scan's own results
        // go.
        return new ProjectFileRecord(id, stage, inputName, outputName, addedAt, reviewedAt, doneAt, errorAt, null,
                null, maskedCounts, archiveId, aim, null, null, null, templateAreas, null, editedAt, inputStamp,
                aimedContentHash, returnedAt, reviewAfterScan, saveReport, NO_CHANGES_TO_CONFIRM,
                NO_ENCODING_GUESSED);
    }

    /** Marked to go to review after its scan. */
    public ProjectFileRecord withReviewAfterScan() {
        return new ProjectFileRecord(id, stage, inputName, outputName, addedAt, reviewedAt, doneAt, errorAt,
                pageCount, piiCounts, maskedCounts, archiveId, aim, sheet, scannedAt, templateTrace, templateAreas,
                scannedWith, editedAt, inputStamp, aimedContentHash, returnedAt, Boolean.TRUE, saveReport,
                changesToConfirm, encodingGuessed);
    }

    /** Back to the input under the given name, dropping what the stages past it added. */
    public ProjectFileRecord rolledBackToInput(String inputName) {
        // Only REVIEW and OUTPUT lose the scan results. An ERROR record keeps them but loses its
        // error stamp. A REVIEW record loses its review stamp, and an OUTPUT record keeps it. The
        // aim, its hash, the input stamp and the return stamp always stay.
        boolean beyondInput = stage == Stage.REVIEW || stage == Stage.OUTPUT;
        boolean wasOutput = stage == Stage.OUTPUT;
        return new ProjectFileRecord(id, Stage.INPUT, inputName, wasOutput ? null : outputName, addedAt,
                stage == Stage.REVIEW ? null : reviewedAt, wasOutput ? null : doneAt,
                stage == Stage.ERROR ? null : errorAt,
                beyondInput ? null : pageCount, beyondInput ? null : piiCounts,
                wasOutput ? null : maskedCounts,
                archiveId, aim, beyondInput ? null : sheet, beyondInput ? null : scannedAt,
                beyondInput ? null : templateTrace, wasOutput ? null : templateAreas,
                beyondInput ? null : scannedWith, editedAt, inputStamp, aimedContentHash,
                returnedAt, reviewAfterScan, wasOutput ? null : saveReport, NO_CHANGES_TO_CONFIRM,
                NO_ENCODING_GUESSED);
    }

    /** Back in review, keeping its own review and edit stamps and both flags. */
    public ProjectFileRecord rolledBackToReview() {
        // The review and edit stamps and both flags are kept; only what the output added is
        // dropped.
        return backInReview(reviewedAt, editedAt, changesToConfirm, encodingGuessed);
    }

    /** Edited now. Clears both flags. */
    public ProjectFileRecord edited() {
        return edited(Clock.systemUTC());
    }

    /** As above, stamped off the given clock. */
    public ProjectFileRecord edited(Clock clock) {
        // Both flags are cleared: this edit confirms the changes and settles the encoding.
        return withEditedAt(FileDate.stamp(clock), false, false);
    }

    /** Edited now, still on a guessed encoding if it was. Clears the changes to confirm. */
    public ProjectFileRecord editedOnTheGuess() {
        return editedOnTheGuess(Clock.systemUTC());
    }

    /** As above, stamped off the given clock. */
    public ProjectFileRecord editedOnTheGuess(Clock clock) {
        // Only the changes to confirm are cleared. An encoding still on a guess stays marked.
        return withEditedAt(FileDate.stamp(clock), false, encodingGuessed);
    }

    /**
     * When the file was last edited, if known: the edit stamp, or else for a review record what was kept
     * since it was reviewed, and for a reviewed output record when it was done.
     */
    public Optional<FileDate> lastEdit(EditKeptByName keptByName, ZoneId zone) {
        if (editedAt != null) {
            return dateOf(editedAt, zone);
        }
        return switch (stage) {
            case REVIEW -> keptInReview(keptByName, zone);
            // An output record counts its done stamp as an edit only if it passed through review.
            case OUTPUT -> reviewedAt == null ? Optional.empty() : dateOf(doneAt, zone);
            case INPUT, ERROR, DELETED -> Optional.empty();
        };
    }

    private Optional<FileDate> keptInReview(EditKeptByName keptByName, ZoneId zone) {
        Optional<FileDate> reviewed = dateOf(reviewedAt, zone);
        if (reviewed.isEmpty()) {
            return Optional.empty();
        }
        // A kept edit counts only if it is not before the review stamp, so an edit from before the
        // file entered review is not taken as its last edit.
        Optional<FileDate> kept = keptByName.edit().filter(edit -> !edit.isBefore(reviewed.get()));
        // An archived record whose review stamp was written without a zone falls back to that stamp.
        if (archiveId != null && FileDate.writtenWithoutZone(reviewedAt)) {
            return kept.or(() -> reviewed);
        }
        return kept;
    }

    private static Optional<FileDate> dateOf(String stored, ZoneId zone) {
        return Optional.ofNullable(FileDate.read(stored, zone));
    }

    /** With the stamp of the input it was read against. */
    public ProjectFileRecord withInputStamp(String stamp) {
        return new ProjectFileRecord(id, stage, inputName, outputName, addedAt, reviewedAt, doneAt, errorAt,
                pageCount, piiCounts, maskedCounts, archiveId, aim, sheet, scannedAt, templateTrace, templateAreas,
                scannedWith, editedAt, stamp, aimedContentHash, returnedAt, reviewAfterScan, saveReport, changesToConfirm, encodingGuessed);
    }

    /** Under a new input name. */
    public ProjectFileRecord withInputName(String newInputName) {
        return new ProjectFileRecord(id, stage, newInputName, outputName, addedAt, reviewedAt, doneAt, errorAt,
                pageCount, piiCounts, maskedCounts, archiveId, aim, sheet, scannedAt, templateTrace, templateAreas,
                scannedWith, editedAt, inputStamp, aimedContentHash, returnedAt, reviewAfterScan, saveReport, changesToConfirm, encodingGuessed);
    }

    /** With a new aim, against the current input stamp and no known content hash. */
    public ProjectFileRecord withAim(MaskSheetFit newAim) {
        return aimedAt(newAim, inputStamp, null);
    }

    /** With a new aim, the input stamp it was made against (kept when null) and the content hash it aimed at. */
    public ProjectFileRecord aimedAt(MaskSheetFit newAim, String stamp, String contentHash) {
        // A null stamp keeps the current input stamp, but the content hash is always replaced, and
        // null is allowed.
        return new ProjectFileRecord(id, stage, inputName, outputName, addedAt, reviewedAt, doneAt, errorAt,
                pageCount, piiCounts, maskedCounts, archiveId, newAim, sheet, scannedAt, templateTrace, templateAreas,
                scannedWith, editedAt, stamp != null ? stamp : inputStamp, contentHash, returnedAt, reviewAfterScan, saveReport, changesToConfirm, encodingGuessed);
    }

    /**
     * Whether this file was aimed against other content than the given one. False where no content hash
     * was recorded with the aim.
     */
    public boolean aimedAtOtherContentThan(String contentHash) {
        // A null or differing argument counts as other content, provided a hash was recorded.
        return aimedContentHash != null && !aimedContentHash.equals(contentHash);
    }

    @JsonIgnore
    public boolean isAimed() {
        return aim != null;
    }

    /** The name this stage knows the file by. */
    @JsonIgnore
    public String rowName() {
        return stage == Stage.OUTPUT ? outputName : inputName;
    }

    /** Of the records holding a row under {@code stage}, the one that holds it. None for {@code DELETED}. */
    public static Optional<ProjectFileRecord> holderOfRow(
            Collection<ProjectFileRecord> records, Stage stage, String rowName) {
        ProjectFileRecord holder = null;
        for (ProjectFileRecord record : records) {
            // The DELETED check sits inside the loop, so for DELETED every record is skipped and
            // the result is empty. A null row name matches nothing.
            if (record.stage() == stage && stage != Stage.DELETED && rowName != null
                    && rowName.equals(record.rowName())) {
                holder = holder == null ? record : holderOf(holder, record);
            }
        }
        return Optional.ofNullable(holder);
    }

    /** Every row at a stage, and the record holding it. Empty for {@code DELETED}. */
    public static Map<String, ProjectFileRecord> holdersOfRows(Collection<ProjectFileRecord> records, Stage stage) {
        Map<String, ProjectFileRecord> holders = new HashMap<>();
        // A fresh mutable map is returned, empty for DELETED.
        if (stage == Stage.DELETED) {
            return holders;
        }
        for (ProjectFileRecord record : records) {
            if (record.stage() == stage && record.rowName() != null) {
                // The merge applies holderOf pairwise in iteration order, so the outcome for a row
                // can depend on the collection's order.
                holders.merge(record.rowName(), record, ProjectFileRecord::holderOf);
            }
        }
        return holders;
    }

    /** An input row stays with its first holder; any other row goes to the last to reach its stage. */
    private static ProjectFileRecord holderOf(ProjectFileRecord holder, ProjectFileRecord next) {
        // Only a non-input holder can be replaced, so an input row stays with whichever record the
        // caller's collection yields first. The tie-break reads stamps in the system default zone,
        // not a caller's zone.
        return holder.stage() != Stage.INPUT && lastToReachItsStage(holder, next, ZoneId.systemDefault()) == next
                ? next : holder;
    }

    /** When the record reached its stage. Null for {@code INPUT} and {@code DELETED}. */
    @JsonIgnore
    public String rowTakenAt() {
        return switch (stage) {
            case INPUT, DELETED -> null;
            case REVIEW -> reviewedAt;
            case OUTPUT -> doneAt;
            case ERROR -> errorAt;
        };
    }

    /**
     * Of two records holding one row at a stage, the one that reached it last. The later in the list wins a
     * tie, and wins when the earlier has no date.
     */
    public static ProjectFileRecord lastToReachItsStage(
            ProjectFileRecord earlierInList, ProjectFileRecord laterInList, ZoneId zone) {
        FileDate earlier = FileDate.read(earlierInList.rowTakenAt(), zone);
        FileDate later = FileDate.read(laterInList.rowTakenAt(), zone);
        // The later record wins ties and wins when the earlier has no readable date. The earlier
        // one is kept only when the later has no date or is strictly before it. For example, a
        // review at 10:00 earlier in the list and one at 09:00 later in the list keeps the 10:00
        // record.
        return earlier == null || (later != null && !later.isBefore(earlier))
                ? laterInList : earlierInList;
    }

    /** Whether another record holds the same row at the same stage. Never for {@code DELETED}. */
    public boolean contendsForRowWith(ProjectFileRecord other) {
        // This reads the id of this record, so both records need a non-null id. A null row name
        // never contends.
        return !id.equals(other.id)
                && stage != Stage.DELETED
                && stage == other.stage
                && rowName() != null
                && rowName().equals(other.rowName());
    }

    /** Set by the scan. */
    public ProjectFileRecord withScanSummary(
            String scannedAt,
            Integer pageCount,
            Map<String, Integer> piiCounts,
            ScanVersions scannedWith) {
        return new ProjectFileRecord(id, stage, inputName, outputName, addedAt, reviewedAt, doneAt, errorAt,
                pageCount,
                piiCounts, maskedCounts, archiveId, aim, sheet, scannedAt, templateTrace, templateAreas, scannedWith,
                editedAt, inputStamp, aimedContentHash, returnedAt, reviewAfterScan, saveReport, changesToConfirm, encodingGuessed);
    }

    /** With the given mask sheet summary. */
    public ProjectFileRecord withMaskSheet(MaskSheetSummary sheet) {
        return new ProjectFileRecord(id, stage, inputName, outputName, addedAt, reviewedAt, doneAt, errorAt,
                pageCount,
                piiCounts, maskedCounts, archiveId, aim, sheet, scannedAt, templateTrace, templateAreas, scannedWith,
                editedAt, inputStamp, aimedContentHash, returnedAt, reviewAfterScan, saveReport, changesToConfirm, encodingGuessed);
    }

    /** With the given template trace. */
    public ProjectFileRecord withTemplateTrace(TemplateTrace templateTrace) {
        return new ProjectFileRecord(id, stage, inputName, outputName, addedAt, reviewedAt, doneAt, errorAt,
                pageCount,
                piiCounts, maskedCounts, archiveId, aim, sheet, scannedAt, templateTrace, templateAreas, scannedWith,
                editedAt, inputStamp, aimedContentHash, returnedAt, reviewAfterScan, saveReport, changesToConfirm, encodingGuessed);
    }

    /** How many of the masked areas the template contributed. */
    public ProjectFileRecord withTemplateAreas(Integer templateAreas) {
        return new ProjectFileRecord(id, stage, inputName, outputName, addedAt, reviewedAt, doneAt, errorAt,
                pageCount,
                piiCounts, maskedCounts, archiveId, aim, sheet, scannedAt, templateTrace, templateAreas, scannedWith,
                editedAt, inputStamp, aimedContentHash, returnedAt, reviewAfterScan, saveReport, changesToConfirm, encodingGuessed);
    }

    /** Set by the anonymization: what was masked, per type and area bucket. */
    public ProjectFileRecord withAnonymizationOutcome(Map<String, Integer> maskedCounts) {
        return new ProjectFileRecord(id, stage, inputName, outputName, addedAt, reviewedAt, doneAt, errorAt,
                pageCount,
                piiCounts, maskedCounts, archiveId, aim, sheet, scannedAt, templateTrace, templateAreas, scannedWith,
                editedAt, inputStamp, aimedContentHash, returnedAt, reviewAfterScan, saveReport, changesToConfirm, encodingGuessed);
    }

    /** With the given archive id. */
    public ProjectFileRecord withArchiveId(String archiveId) {
        return new ProjectFileRecord(id, stage, inputName, outputName, addedAt, reviewedAt, doneAt, errorAt,
                pageCount,
                piiCounts, maskedCounts, archiveId, aim, sheet, scannedAt, templateTrace, templateAreas, scannedWith,
                editedAt, inputStamp, aimedContentHash, returnedAt, reviewAfterScan, saveReport, changesToConfirm, encodingGuessed);
    }

    /**
     * Masked PII: every masked count except the manual (WORD) areas and the mask sheet areas. Zero where
     * nothing was measured.
     */
    public int maskedPiiCount() {
        if (maskedCounts == null) {
            return 0;
        }
        // WORD and MASK_SHEET_AREAS are left out, and null counts add zero. For example, {EMAIL=3,
        // WORD=2, MASK_SHEET_AREAS=4, PHONE=null} gives 3.
        return maskedCounts.entrySet().stream()
                .filter(entry -> !PiType.WORD.name().equals(entry.getKey()))
                .filter(entry -> !MASK_SHEET_AREAS.equals(entry.getKey()))
                .mapToInt(entry -> entry.getValue() == null ? 0 : entry.getValue())
                .sum();
    }

    /** The manual areas, counted under the WORD type. */
    public int manualAreaCount() {
        return areasUnder(PiType.WORD.name());
    }

    /** Areas the mask sheet contributed. */
    public int maskSheetAreaCount() {
        return areasUnder(MASK_SHEET_AREAS);
    }

    /** Areas the template contributed. Zero when unknown. */
    public int templateAreaCount() {
        return templateAreas == null ? 0 : templateAreas;
    }

    private int areasUnder(String name) {
        if (maskedCounts == null) {
            return 0;
        }
        Integer count = maskedCounts.get(name);
        return count == null ? 0 : count;
    }

    @Override
    public String toString() {
        // Only the id, the stage and the two names are shown. Counts, stamps and the aim are left
        // out.
        return "ProjectFileRecord[id=" + id
                + ", stage=" + stage
                + ", inputName=" + inputName
                + ", outputName=" + outputName + "]";
    }

    /** The stages a file moves through. */
    public enum Stage { INPUT, REVIEW, OUTPUT, ERROR, DELETED }
}
