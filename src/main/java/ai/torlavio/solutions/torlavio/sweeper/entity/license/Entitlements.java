package ai.torlavio.solutions.torlavio.sweeper.entity.license;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The set of entitlements a licence grants.
 *
 * <p>Parsed from a comma-separated list of tokens; unknown tokens are ignored.
 */
public record Entitlements(Set<Entitlement> granted) {

    /** Grants nothing. */
    public static final Entitlements NONE = new Entitlements(Set.of());

    /**
     * A null set becomes empty and any other set is copied into an unmodifiable one; Set.copyOf
     * throws on a null element.
     */
    public Entitlements {
        granted = granted == null ? Set.of() : Set.copyOf(granted);
    }

    /** The entitlements a comma-separated list names; null or blank grants nothing. */
    public static Entitlements parse(String commaSeparated) {
        if (commaSeparated == null || commaSeparated.isBlank()) {
            return NONE;
        }
        // An EnumSet drops duplicates, so "pdf.use,pdf.use" grants PDF_USE once.
        var set = EnumSet.noneOf(Entitlement.class);
        // Empty pieces from ",," or a trailing comma match no token and are skipped, like unknown
        // tokens.
        Arrays.stream(commaSeparated.split(","))
                .map(Entitlement::fromToken)
                .forEach(entitlement -> entitlement.ifPresent(set::add));
        return new Entitlements(set);
    }

    /** The granted tokens joined with ", ", or "brak" when none is granted. */
    public String tokens() {
        // The field is never null, since the constructor replaces null with an empty set.
        if (granted.isEmpty()) return "brak";
        // Sorted in enum declaration order.
        return granted.stream()
                .sorted()
                .map(Entitlement::token)
                .collect(Collectors.joining(", "));
    }

    public boolean has(Entitlement entitlement) {
        // A null argument throws instead of answering false.
        return granted.contains(Objects.requireNonNull(entitlement, "entitlement"));
    }
}
