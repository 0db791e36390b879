/*
 * Typed handles into handler state, where the type parameter ties each stored value's type to its
 * key and the name only labels it.
 */
package ai.fenvavio.documents.format.handler;

import java.util.Objects;

/** Typed key into handler state. */
public final class StateKey<T> {

    private final String name;

    private StateKey(final String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    /**
     * Each call returns a new key that compares by identity, since equals is not overridden, so
     * two keys with the same name stay distinct.
     */
    public static <T> StateKey<T> of(final String name) {
        return new StateKey<>(name);
    }

    @Override
    public String toString() {
        return "StateKey[" + name + "]";
    }
}
