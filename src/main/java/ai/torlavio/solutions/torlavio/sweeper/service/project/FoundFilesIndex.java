package ai.torlavio.solutions.torlavio.sweeper.service.project;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The set of names last found per key, telling whether a newly found set differs. */
final class FoundFilesIndex {

    private final Map<String, Set<String>> foundByName = new ConcurrentHashMap<>();

    /**
     * Replaces the key's set; an empty set removes the key. Reports whether a
     * non-empty set differs from the one held before.
     */
    boolean replaceFound(String stateKey, Set<String> found) {
        Objects.requireNonNull(found, "found");
        if (found.isEmpty()) {
            foundByName.remove(stateKey);
            return false;
        }
        // put returns the previous set, or null the first time, so a key seen for the first time
        // counts as changed.
        return !found.equals(foundByName.put(stateKey, Set.copyOf(found)));
    }

    /** Forget every key not in the given set. */
    void retainKnown(Set<String> knownKeys) {
        // Runs on the live key view, so keys are removed from the map itself.
        foundByName.keySet().retainAll(knownKeys);
    }
}
