package ai.torlavio.solutions.torlavio.sweeper.entity.batch;

import ai.torlavio.solutions.torlavio.sweeper.entity.MetadataOutcome;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetSummary;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ScanVersions;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateTrace;

import java.util.Optional;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * Domain entity for one file in a batch job.
 *
 * <p>Getters and the builder come from Lombok; setters exist only for the non-final fields.
 */
@Getter
@Setter
@Builder
public class BatchJobEntity {

    // ---- identity (final) -------------------------------------------------

    private final String fileId;
    private final String fileName;

    // ---- status ------------------------------------------------------------

    private BatchState state;

    // ---- result / artifacts ------------------------------------------------

    private int hitCount;
    /**
     * Kept as a string, so no format or time zone is enforced on it by this class.
     */
    private String scannedAt;

    /**
     * The mask sheet, template trace and flags below have no builder default and stay null or
     * false unless set.
     */
    private MaskSheetSummary maskSheetSummary;

    private TemplateTrace templateTrace;

    /** Outcome of the metadata step; empty unless one was set. */
    @Builder.Default
    private Optional<MetadataOutcome> metadataOutcome = Optional.empty();

    // ---- flags -------------------------------------------------------------

    private boolean handedBack;

    private boolean stillBeingWritten;

    private boolean originalHeld;

    private boolean exportLeft;

    // ---- versions ----------------------------------------------------------

    private final ScanVersions versions;
}
