package ai.torlavio.solutions.torlavio.sweeper.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What a save left to report. A save with nothing to report records
 * {@code null} rather than an empty report.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SaveReport(
        @JsonInclude(JsonInclude.Include.NON_NULL)
        MaskReplacement maskReplacement,
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        List<SaveNotice> notices,
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        Set<UnmaskedPart> unmaskedParts
) {

    private static final Logger LOG = LoggerFactory.getLogger(SaveReport.class);

    public SaveReport {
        // A null list becomes empty, and the copy keeps later changes by the caller out of the
        // report.
        notices = notices == null ? List.of() : List.copyOf(notices);
        // Unlike notices, a null set of parts is refused.
        Objects.requireNonNull(unmaskedParts, "unmaskedParts");
        // EnumSet.copyOf cannot take an empty plain set, so the empty case is handled first.
        unmaskedParts = unmaskedParts.isEmpty() ? Set.of()
                : Collections.unmodifiableSet(EnumSet.copyOf(unmaskedParts));
    }

    /** A report without unmasked parts, or {@code null} if there is nothing to report. */
    public static SaveReport of(MaskReplacement replaced, List<SaveNotice> notices) {
        return of(replaced, notices, Set.of());
    }

    /** A report, or {@code null} if there is nothing to report. */
    public static SaveReport of(MaskReplacement replaced, List<SaveNotice> notices, Set<UnmaskedPart> unmaskedParts) {
        // Null, not an empty report, when nothing is to be said; notices and parts must be
        // non-null here.
        return replaced == null && notices.isEmpty() && unmaskedParts.isEmpty()
                ? null
                : new SaveReport(replaced, notices, unmaskedParts);
    }

    /**
     * Reads a stored report, leaving out notices and parts this version does
     * not know.
     */
    @JsonCreator
    static SaveReport fromJson(
            @JsonProperty("maskReplacement") MaskReplacement maskReplacement,
            @JsonProperty("notices") List<StoredNotice> notices,
            @JsonProperty("unmaskedParts") List<String> unmaskedParts) {
        // Null entries and unreadable notices are dropped so a file written by a later version
        // still loads.
        var kept = notices == null ? List.<SaveNotice>of()
                : notices.stream()
                        .filter(Objects::nonNull)
                        .flatMap(stored -> known(stored).stream())
                        .toList();
        // Unknown part names are dropped the same way; duplicate names collapse into one part.
        var undrawn = unmaskedParts == null ? Set.<UnmaskedPart>of()
                : Set.copyOf(unmaskedParts.stream()
                        .flatMap(name -> knownPart(name).stream())
                        .toList());

        return new SaveReport(maskReplacement, kept, undrawn);
    }

    private static Optional<SaveNotice> known(StoredNotice stored) {
        var notice = SaveNotice.read(stored.kind(), stored.count());

        // Each dropped notice is logged so the loss is visible.
        if (notice.isEmpty()) {
            LOG.warn("A save notice this version cannot read was left out of the file's panel: {} ({}).",
                    stored.kind(), stored.count());
        }

        return notice;
    }

    private static Optional<UnmaskedPart> knownPart(String name) {
        var part = UnmaskedPart.read(name);

        if (part.isEmpty()) {
            LOG.warn("A part left unmasked that this version cannot read was left out of the file's panel: {}.", name);
        }

        return part;
    }

    /** A notice as stored, before its kind is checked. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record StoredNotice(
            @JsonProperty("kind") String kind,
            @JsonProperty("count") int count
    ) {
    }
}
