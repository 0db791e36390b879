package ai.fenvavio.documents.internal.dispatch;

import java.util.Objects;
import java.util.Set;

/**
 * A format's content filter: the namespaces and the types it concerns; both sets are copied.
 */
public record ContentFilter(Set<String> namespaces, Set<String> types) {

    /** An empty filter. */
    public static final ContentFilter EMPTY = new ContentFilter(Set.of(), Set.of());

    public ContentFilter {
        // Null sets are rejected; Set.copyOf also rejects null members.
        namespaces = Set.copyOf(Objects.requireNonNull(namespaces, "namespaces"));
        types = Set.copyOf(Objects.requireNonNull(types, "types"));
    }
}
