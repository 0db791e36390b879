package ai.torlavio.solutions.torlavio.sweeper.entity.session;

import ai.torlavio.solutions.torlavio.sweeper.entity.Persisted;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetSummary;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProtectionMode;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.DisabledTemplateRegion;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateAim;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateTrace;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Persisted protected-file review session: view state, annotations, page rotations, the embedded
 * mask-sheet table, template state, model read and version fields.
 */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@Persisted
public class ReviewSession {

    /**
     * New sessions start at this version; older saved files keep the number they were written
     * with.
     */
    public static final int CURRENT_SCHEMA_VERSION = 11;
    /**
     * Zero marks a session stored unencrypted, and it is the default for new sessions.
     */
    public static final int PLAINTEXT_ENCRYPTION_VERSION = 0;

    private String fileId;
    private String fileName;
    private ProtectionMode protectionMode;

    private ViewState viewState;
    /**
     * Initialized so a new session has an empty list rather than null; JSON input that sets the
     * field to null still replaces it.
     */
    private List<AnnotationSnapshot> annotations = new ArrayList<>();

    /** Rotation keyed by page index. */
    private Map<Integer, Integer> pageRotations = new HashMap<>();

    /** Embedded mask-sheet table. */
    private MaskSheetSummary maskSheet;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private TemplateTrace templateTrace;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private TemplateAim templateAim;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String recordId;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String contentHash;
    /** Saved model read; null when none. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private SavedModelRead modelRead;
    /**
     * NON_DEFAULT leaves the flag out while it is false, so only true is written.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private boolean changesAgreed;
    /** Session-owned model hits; omitted when empty. */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<OwnHitSnapshot> ownHits = new ArrayList<>();
    /** Read from input only, never written out. */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private List<DisabledTemplateRegion> disabledTemplateRegions = new ArrayList<>();

    /**
     * Field initializers apply to the no-argument constructor; the all-arguments constructor takes
     * these values from the caller.
     */
    private int schemaVersion = CURRENT_SCHEMA_VERSION;
    private int encryptionVersion = PLAINTEXT_ENCRYPTION_VERSION;

    /** True iff a model read is saved and its changes were accepted. */
    public boolean readAcceptedChanges() {
        // A missing model read yields false instead of a null dereference.
        return modelRead != null && modelRead.changesAccepted();
    }

    /** True iff a model read is saved and older versions read it otherwise. */
    public boolean readOtherwiseByOlderVersions() {
        return modelRead != null && modelRead.olderVersionsReadOtherwise();
    }
}
