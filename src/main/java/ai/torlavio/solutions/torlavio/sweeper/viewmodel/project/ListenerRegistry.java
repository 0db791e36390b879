/*
 * Keeps, per key, the published import reports and at most one consumer. A late subscriber first
 * gets the stored reports replayed, then each new one as it is published, until it unsubscribes;
 * retracted reports are not replayed again.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class ListenerRegistry {
    private final Map<String, List<ImportReport>> listsByKey = new HashMap<>();
    private final Map<String, Consumer<ImportReport>> consumersByKey = new HashMap<>();

    public void subscribe(String key, Consumer<ImportReport> consumer) {
        consumersByKey.put(key, consumer);
        // Replays a snapshot, so the consumer may retract entries during the replay; a second
        // subscribe on the same key replaces the earlier consumer.
        List.copyOf(listsByKey.getOrDefault(key, List.of())).forEach(consumer);
    }

    public void unsubscribe(String key, Consumer<ImportReport> consumer) {
        consumersByKey.remove(key, consumer);
    }

    public void publish(String key, ImportReport entry) {
        // Removed reports are neither stored nor forwarded.
        if (entry.isRemoved()) return;
        listsByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(entry);
        var consumer = consumersByKey.get(key);
        if (consumer != null) consumer.accept(entry);
    }

    public void retract(String key, ImportReport entry) {
        var list = listsByKey.get(key);
        if (list == null) return;
        // Matches by identity, so an equal but distinct report stays; an emptied list drops its
        // key.
        list.removeIf(candidate -> candidate == entry);
        if (list.isEmpty()) listsByKey.remove(key);
    }
}
