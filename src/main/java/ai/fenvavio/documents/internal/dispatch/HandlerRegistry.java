package ai.fenvavio.documents.internal.dispatch;

import ai.fenvavio.documents.exception.MaskingException;
import ai.fenvavio.documents.format.handler.ContentTypeElement;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.internal.readguard.ExceptionTranslator;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * A handler index built for one format configuration: dispatch of an element to exactly one handler, fallbacks,
 * and the known/handled content type classification; immutable once built.
 */
public final class HandlerRegistry {

    /** Handlers per element-model key, in list order. */
    private final Map<ContentTypeElement, List<ElementHandler>> handlersByKind;

    /** Fallback handlers per element-model key. */
    private final Map<ContentTypeElement, ElementHandler> fallbackHandlers;

    /** Handlers bound by part type alone, consulted last. */
    private final Map<String, ElementHandler> handlersByName;

    /** All content types with any handler, fallback or not. */
    private final Set<String> knownNames = new LinkedHashSet<>();

    /** The content types with a type-qualified or type-only handler. */
    private final Set<String> handledNames = new LinkedHashSet<>();

    // Join the three indices and derive both name classifications; the kind maps are snapshotted.
    public HandlerRegistry(Map<ContentTypeElement, List<ElementHandler>> byKind,
                           Map<ContentTypeElement, ElementHandler> fallback, Map<String, ElementHandler> byName) {
        // Each handler list is copied and the maps snapshotted, so later changes by the caller do
        // not reach dispatch.
        Map<ContentTypeElement, List<ElementHandler>> kind = new HashMap<>();
        byKind.forEach((key, handlers) -> kind.put(key, List.copyOf(handlers)));
        this.handlersByKind = Map.copyOf(kind);
        this.fallbackHandlers = Map.copyOf(fallback);
        this.handlersByName = Map.copyOf(byName);
        // Derive the name classifications from the three indices.
        fallback.keySet().forEach(key -> knownNames.add(key.contentType()));
        byKind.keySet().forEach(key -> { knownNames.add(key.contentType()); handledNames.add(key.contentType()); });
        // The name indices read the caller's maps and keys as passed in, not the snapshots.
        knownNames.addAll(byName.keySet());
        handledNames.addAll(byName.keySet());
    }

    /**
     * Find the one handler for an element: the type-qualified handlers accepting it, then the fallback,
     * then the handler bound to the part type alone; two acceptors are a programming error.
     */
    public Optional<ElementHandler> findHandler(String partType, QName name, ElementInfo element) {
        ContentTypeElement kind = new ContentTypeElement(partType, name);
        ElementHandler selected = null;
        for (ElementHandler candidate : handlersByKind.getOrDefault(kind, List.of())) {
            // Every type-qualified candidate is asked, not just until the first acceptor, so a
            // second acceptor is always detected.
            if (ExceptionTranslator.call("A handler", () -> candidate.matches(element))) {
                if (selected != null) {
                    throw new MaskingException("Two handlers accepted one element: "
                            + selected.handlerName() + " and " + candidate.handlerName());
                }
                selected = candidate;
            }
        }
        if (selected == null) {
            // The fallback is taken without asking accepts.
            selected = fallbackHandlers.get(kind);
        }
        // The part-type handler is used only when neither a qualified handler nor a fallback
        // exists, and only if it accepts the element.
        return Optional.ofNullable(selected).or(() -> Optional.ofNullable(handlersByName.get(partType))
                .filter(candidate -> ExceptionTranslator.call("A handler", () -> candidate.matches(element))));
    }

    /** Whether the content type has any handler, fallback or not. */
    public boolean isKnownName(String name) {
        return knownNames.contains(name);
    }

    /** Whether the content type has a type-qualified or type-only handler. */
    public boolean isHandledName(String name) {
        return handledNames.contains(name);
    }
}
