package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * The items that failed a check, in their given order, with the message of the first one.
 */
public record ValidationResult<T>(List<T> items, String message) {

    public ValidationResult {
        // List.copyOf refuses a null list or null items and makes the list unmodifiable.
        items = List.copyOf(items);
    }

    /**
     * Checks every item; empty when none fails.
     */
    public static <T> Optional<ValidationResult<T>> collectFailures(List<T> items,
                                                                  Function<T, Optional<String>> check) {
        // Failing items are kept in input order; only the first refusal's message is kept.
        List<T> failed = new ArrayList<>();
        String first = null;
        for (T item : items) {
            Optional<String> refusal = check.apply(item);
            if (refusal.isPresent()) {
                failed.add(item);
                if (first == null) {
                    first = refusal.get();
                }
            }
        }
        return failed.isEmpty() ? Optional.empty() : Optional.of(new ValidationResult<>(failed, first));
    }

    public T first() {
        // Throws on an empty list; collectFailures never builds one, but the constructor accepts
        // it.
        return items.getFirst();
    }
}
