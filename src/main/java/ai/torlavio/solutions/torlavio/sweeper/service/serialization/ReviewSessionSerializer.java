/*
 * Writes ReviewSession objects to JSON bytes and reads them back, upgrading older JSON through
 * versioned schema migrations. On write, a session for which readAcceptedChanges or
 * readOtherwiseByOlderVersions is true, or whose own hits are non-empty, gets an extra annotations
 * entry of kind OWN_HITS_HELD. On read, every such entry is stripped first, migrations then run on
 * the JSON tree, and only the result is bound to ReviewSession.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.serialization;

import ai.torlavio.solutions.torlavio.sweeper.entity.session.ReviewSession;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.List;

public class ReviewSessionSerializer {
    private static final String ANNOTATIONS_KEY = "annotations";
    private static final String KIND_KEY = "kind";
    private static final String OWN_HITS_HELD_KIND = "OWN_HITS_HELD";
    private final ObjectMapper mapper;
    private final List<SchemaMigration> migrations;

    public ReviewSessionSerializer(ObjectMapper mapper) {
        this(mapper, List.of());
    }

    public ReviewSessionSerializer(ObjectMapper mapper, List<SchemaMigration> migrations) {
        this.mapper = mapper;
        // Sorting by version lets applyMigrations chain consecutive upgrades in a single pass.
        this.migrations = migrations.stream()
                .sorted((first, second) -> Integer.compare(first.getVersion(), second.getVersion()))
                .toList();
    }

    public byte[] serialize(ReviewSession session) throws IOException {
        if (!requiresOwnHitsMarker(session)) {
            return mapper.writeValueAsBytes(session);
        }
        ObjectNode node = mapper.valueToTree(session);
        // withArray adds the annotations array when the tree has none, so the marker entry can
        // always be appended.
        node.withArray(ANNOTATIONS_KEY).addObject().put(KIND_KEY, OWN_HITS_HELD_KIND);
        return mapper.writeValueAsBytes(node);
    }

    private static boolean requiresOwnHitsMarker(ReviewSession session) {
        return session.readAcceptedChanges() || session.readOtherwiseByOlderVersions() || !session.getOwnHits()
                .isEmpty();
    }

    public ReviewSession deserialize(byte[] bytes) throws IOException {
        // Markers are removed before migrations, so neither the migrations nor the ReviewSession
        // binding ever see the OWN_HITS_HELD entry.
        JsonNode source = removeOwnHitsMarkers(mapper.readTree(bytes));
        JsonNode migrated = applyMigrations(source);
        return mapper.treeToValue(migrated, ReviewSession.class);
    }

    private static JsonNode removeOwnHitsMarkers(JsonNode node) {
        if (node.get(ANNOTATIONS_KEY) instanceof ArrayNode annotations) {
            // Walking backwards keeps the indices of not-yet-visited entries valid while entries
            // are removed.
            for (int index = annotations.size() - 1; index >= 0; index--) {
                if (OWN_HITS_HELD_KIND.equals(annotations.get(index).path(KIND_KEY).asText())) {
                    annotations.remove(index);
                }
            }
        }
        return node;
    }

    private JsonNode applyMigrations(JsonNode source) {
        // JSON without a schemaVersion field is treated as version 11.
        int version = source.path("schemaVersion").asInt(11);
        JsonNode current = source;
        for (SchemaMigration migration : migrations) {
            // Example: at version 11 with migrations 11, 12 and 14, the first two run and the
            // version ends at 13, so 14 is skipped; of two migrations sharing a version, only the
            // first runs.
            if (migration.getVersion() == version) {
                current = migration.migrate(current);
                version++;
            }
        }
        return current;
    }

    public interface SchemaMigration {
        int getVersion();

        JsonNode migrate(JsonNode node);
    }
}
