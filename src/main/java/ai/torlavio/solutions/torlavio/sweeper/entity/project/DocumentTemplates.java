package ai.torlavio.solutions.torlavio.sweeper.entity.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * The template step's document-level settings.
 *
 * <p>The default is <b>off</b>: the whole step is opt-in.
 * {@code @JsonIgnoreProperties(ignoreUnknown = true)}: settings saved by a
 * later version may hold fields this one does not know.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record DocumentTemplates(
        boolean enabled,
        UnrecognisedPagePolicy unrecognisedPages,
        List<AppliedTemplate> ticked
) {

    /**
     * The field key of these settings.
     */
    public static final String FIELD = "documentTemplates";

    /**
     * Turning the step off discards the policy and the ticks, so a disabled record always equals
     * off().
     */
    public DocumentTemplates {
        if (!enabled) {
            unrecognisedPages = UnrecognisedPagePolicy.ENGINE_DECIDES;
            ticked = List.of();
        }
        // Also covers an enabled record read without a policy.
        if (unrecognisedPages == null)
            unrecognisedPages = UnrecognisedPagePolicy.ENGINE_DECIDES;
        // Runs after the off branch, so ticked is never null here; oncePerCode also returns an
        // unmodifiable list.
        ticked = ticked == null ? List.of() : oncePerCode(ticked);
    }

    /**
     * Off and empty.
     */
    public static DocumentTemplates off() {
        return new DocumentTemplates(false, UnrecognisedPagePolicy.ENGINE_DECIDES, List.of());
    }

    /**
     * The tick, if this code is ticked.
     */
    public Optional<AppliedTemplate> ticked(String code) {
        // Codes are unique after construction, so the first match is the only one; a null code
        // never matches.
        return ticked.stream().filter(t -> t.code().equals(code)).findFirst();
    }

    /**
     * The ticked template whose code is the one of this page's template page;
     * empty when the page has none or its code is not ticked.
     */
    public Optional<AppliedTemplate> claiming(PageGroup page) {
        // A page without a template page, or with an unticked code, gives empty.
        return Optional.ofNullable(page.getTemplatePage()).flatMap(claim -> ticked(claim.templateCode()));
    }

    /**
     * The codes ticked, as a sorted set.
     */
    public Set<String> tickedCodes() {
        // A new TreeSet each call, so callers may modify it; tickedMissingFrom relies on that.
        var codes = new TreeSet<String>();
        ticked.forEach(t -> codes.add(t.code()));
        return codes;
    }

    /**
     * The ticked codes that are not among {@code known}.
     */
    public Set<String> tickedMissingFrom(Collection<String> known) {
        Set<String> missing = tickedCodes();
        missing.removeAll(known);
        return missing;
    }

    /**
     * Keeps the first tick per code, in order, dropping null ticks and
     * missing or blank codes.
     */
    private static List<AppliedTemplate> oncePerCode(List<AppliedTemplate> all) {
        var seen = new LinkedHashMap<String, AppliedTemplate>();
        for (var tick : all)
            if (tick != null && tick.code() != null && !tick.code().isBlank())
                seen.putIfAbsent(tick.code(), tick);
        return List.copyOf(seen.values());
    }

}
