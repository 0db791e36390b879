package ai.fenvavio.documents.internal.leftover;

import ai.fenvavio.documents.format.handler.StateKey;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Per-key stacks of bindings, each tagged with the depth that introduced it, or
 * {@link #UNSCOPED}. Scoped bindings also record their key in scope order, so
 * {@link #releaseThrough} can drop them innermost first.
 */
final class ScopedBindings {

    private static final int UNSCOPED = -1;

    /**
     * One binding; {@code depth} is its scope depth, or {@link #UNSCOPED}.
     */
    private record Binding(Object value, int depth) {
    }

    private final Map<StateKey<?>, Deque<Binding>> bindings = new HashMap<>();

    /**
     * Open scopes (innermost first), each carrying the key it bound.
     */
    private final Deque<StateKey<?>> scopeOrder = new ArrayDeque<>();

    <T> void bindScoped(final StateKey<T> key, final T value, final int depth) {
        // Scoped bindings go on the key's stack and also onto the scope order, which is what
        // releaseThrough walks.
        this.bindings.computeIfAbsent(key, k -> new ArrayDeque<>()).push(new Binding(value, depth));
        this.scopeOrder.push(key);
    }

    <T> void bindUnscoped(final StateKey<T> key, final T value) {
        // Unscoped bindings never enter the scope order, so releaseThrough never removes them.
        this.bindings.computeIfAbsent(key, k -> new ArrayDeque<>()).push(new Binding(value, UNSCOPED));
    }

    void unbindLatest(final StateKey<?> key) {
        final Deque<Binding> stack = this.bindings.get(key);
        if (stack != null) {
            // Removes the most recent unscoped binding only; scoped bindings above it stay, and a
            // missing key or no unscoped binding does nothing.
            stack.stream().filter(b -> b.depth() == UNSCOPED).findFirst().ifPresent(stack::remove);
        }
    }

    <T> Optional<T> current(final StateKey<T> key) {
        final Deque<Binding> stack = this.bindings.get(key);
        // The newest binding wins whether scoped or unscoped.
        return stack == null || stack.isEmpty()
            ? Optional.empty()
            : Optional.of((T) stack.peekFirst().value());
    }

    /**
     * Drops the scoped bindings opened at the given depth or deeper, innermost first.
     */
    void releaseThrough(final int depth) {
        // Stops at the first scope opened shallower than the given depth; scopes below it stay
        // even if deeper, since scopes are released innermost first.
        while (!this.scopeOrder.isEmpty() && canRelease(this.scopeOrder.peek(), depth)) {
            this.scopeOrder.pop();
        }
    }

    private boolean canRelease(final StateKey<?> key, final int depth) {
        final Deque<Binding> stack = this.bindings.get(key);
        // Looks at the newest scoped binding of the key, skipping unscoped ones above it; the
        // key's stack is assumed to exist because the key was pushed when it was bound.
        for (Binding binding : stack) {
            if (binding.depth() != UNSCOPED) {
                if (binding.depth() < depth) {
                    return false;
                }
                // Removing during iteration is safe here only because the method returns right
                // after.
                stack.remove(binding);
                return true;
            }
        }
        // A key with no scoped binding left still lets its scope entry be popped.
        return true;
    }

}
