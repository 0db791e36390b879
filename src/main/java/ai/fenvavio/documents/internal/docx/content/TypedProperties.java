/*
 * Collects property names a document typed and showed, lowercased, in one instance per scope, and
 * after conversion reports a stored-value refusal when any name appears in both sets; for example
 * typed Client and shown CLIENT both become client and trigger it.
 */
package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.StateKey;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Property names a document typed and showed; a name that is both is a stored value. */
final class TypedProperties implements ConversionContext.AfterHook {

    private static final StateKey<TypedProperties> typedAndShownKey =
            StateKey.of("typed and shown properties");

    private final Set<String> typed = new HashSet<>();
    private final Set<String> shown = new HashSet<>();

    static TypedProperties of(ConversionContext ctx) {
        // Callers in the same scope share one instance, so names added from different handlers
        // meet in the same sets.
        return ctx.getOrCreateScoped(typedAndShownKey, TypedProperties::new);
    }

    void addTyped(String name) {
        typed.add(name.toLowerCase(Locale.ROOT));
    }

    void addShown(String name) {
        shown.add(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void run(ConversionContext ctx) {
        // A single refusal is reported however many names overlap.
        if (shown.stream().anyMatch(typed::contains))
            ctx.reportRefusal(StandardReadRefusal.STORED_VALUE);
    }

    @Override
    public String toString() {
        return "TypedProperties[" + typed.size() + " typed, " + shown.size() + " shown]";
    }
}
