package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * One sheet page's manual-override state.
 * <p>
 * <b>{@code hidden}</b> — ids of rects deliberately left unprinted.
 * <p>
 * <b>{@code adjusted}</b> — the per-rect transform correction, keyed by rect id.
 * <p>
 * <b>{@code paper}</b> — the page's paper correction. It is dropped whenever no rect is adjusted.
 * <p>
 * Immutable.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PageOverride(Set<String> hidden, Map<String, GroupTransform> adjusted,
                           @JsonInclude(JsonInclude.Include.NON_NULL) GroupTransform paper) {

    public PageOverride {
        // The set is copied before wrapping, so later changes to the caller's set never reach this
        // record; insertion order is kept.
        hidden = hidden == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(hidden));
        adjusted = adjusted == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(adjusted));
        // Paper is tied to adjustments: with an empty adjusted map any paper given is discarded,
        // even identity.
        paper = adjusted.isEmpty() ? null : paper;
    }

    /** Overrides with no paper correction. */
    public PageOverride(Set<String> hidden, Map<String, GroupTransform> adjusted) {
        this(hidden, adjusted, null);
    }

    /** The empty page: nothing hidden, nothing adjusted, no paper correction. */
    public static PageOverride none() {
        return new PageOverride(Set.of(), Map.of());
    }

    /** True when nothing is hidden and nothing is adjusted. */
    public boolean isEmpty() {
        // Paper is not consulted, since it cannot exist without an adjustment.
        return hidden.isEmpty() && adjusted.isEmpty();
    }

    /** This override with its paper correction replaced. */
    public PageOverride withPaper(GroupTransform paper) {
        return new PageOverride(hidden, adjusted, paper);
    }

    /** This override with {@code rectId} also deliberately hidden. */
    public PageOverride hiding(String rectId) {
        Set<String> h = new LinkedHashSet<>(hidden);
        h.add(rectId);
        return new PageOverride(h, adjusted, paper);
    }

    /** This override with {@code rectId}'s deliberate hide dropped. */
    public PageOverride showing(String rectId) {
        Set<String> h = new LinkedHashSet<>(hidden);
        h.remove(rectId);
        return new PageOverride(h, adjusted, paper);
    }

    /** This override with {@code change} composed onto {@code rectId}'s existing adjustment. */
    public PageOverride adjusting(String rectId, GroupTransform change) {
        GroupTransform prior = adjusted.get(rectId);
        // Offsets and angle add while scale multiplies, so prior (2, 0, 10°, ×2) then change (1,
        // 3, 5°, ×0.5) gives (3, 3, 15°, ×1).
        return replacing(rectId, prior == null ? change
                : new GroupTransform(prior.dx() + change.dx(), prior.dy() + change.dy(),
                prior.angleDeg() + change.angleDeg(), prior.scale() * change.scale()));
    }

    /**
     * This override with {@code rectId}'s adjustment set to exactly {@code correction} (an identity transform
     * drops the entry). The paper correction is carried as known here.
     */
    public PageOverride replacing(String rectId, GroupTransform correction) {
        Map<String, GroupTransform> a = new LinkedHashMap<>(adjusted);
        // Tidying first lets a near-identity correction count as identity and remove the entry.
        GroupTransform tidy = correction.tidied();
        if (tidy.isIdentity()) {
            a.remove(rectId);
        } else {
            a.put(rectId, tidy);
        }
        // With nothing left adjusted, paperKnown yields identity instead of null, but the
        // constructor then drops it again; it survives only while some rect stays adjusted.
        return new PageOverride(hidden, a, paperKnown());
    }

    /** This override with {@code rectId}'s adjustment removed. */
    public PageOverride withoutAdjustment(String rectId) {
        Map<String, GroupTransform> a = new LinkedHashMap<>(adjusted);
        a.remove(rectId);
        return new PageOverride(hidden, a, paper);
    }

    /** This override with {@code rectId} fully removed — its adjustment dropped AND its hide cleared. */
    public PageOverride without(String rectId) {
        // Order does not matter here: each step touches only one of the two collections.
        return showing(rectId).withoutAdjustment(rectId);
    }

    /**
     * This override with {@code rectId}'s hide and adjustment replaced by that rect's state in {@code source}.
     * Where {@code source} recorded no hide/adjustment the rect's entry is cleared. When every remaining
     * adjustment matches {@code source}'s, the source's paper correction is taken; otherwise the paper known
     * here is kept.
     */
    public PageOverride restoring(String rectId, PageOverride source) {
        Set<String> h = new LinkedHashSet<>(hidden);
        if (source.hidden.contains(rectId)) {
            h.add(rectId);
        } else {
            h.remove(rectId);
        }
        Map<String, GroupTransform> a = new LinkedHashMap<>(adjusted);
        a.remove(rectId);
        GroupTransform prior = source.adjusted.get(rectId);
        if (prior != null) {
            a.put(rectId, prior);
        }
        // Vacuously true when no adjustment remains, so the source's paper is taken, then dropped
        // by the constructor.
        boolean atSource = a.entrySet().stream()
                .allMatch(e -> e.getValue().equals(source.adjusted.get(e.getKey())));
        // Only a page whose adjustments all equal the source's may inherit the source's paper;
        // otherwise the current paper stays.
        return new PageOverride(h, a, atSource ? source.paper : paperKnown());
    }

    // The paper correction as known here, or identity when it is unset and nothing is adjusted.
    private GroupTransform paperKnown() {
        return paper == null && adjusted.isEmpty() ? GroupTransform.identity() : paper;
    }

    /** The paper correction, or {@code null} when there is none. Serialized only when present. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public GroupTransform paper() {
        return paper;
    }
}
