package ai.torlavio.solutions.torlavio.sweeper.entity.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.Persisted;
import ai.fenvavio.documents.save.MetadataChoice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

/**
 * The metadata choice as a project records it — the value, exactly as the file holds it.
 */
@Persisted
public record StoredMetadataChoice(JsonNode stored) {

    public static final String FIELD = "metadataChoice";

    /** What saves follow when the project stores no choice. */
    public static final MetadataChoice WHEN_NONE_STORED = MetadataChoice.KEEP;

    /** What saves follow when the stored choice cannot be read. */
    public static final MetadataChoice WHEN_UNREADABLE = MetadataChoice.REMOVE;

    /** The choice a new project starts with. */
    public static final MetadataChoice FOR_A_NEW_PROJECT = MetadataChoice.REMOVE;

    public StoredMetadataChoice {
        // A missing node is stored as JSON null so that isNoneStored covers it; a copy keeps later
        // changes to the caller's tree from reaching this record.
        stored = Objects.requireNonNull(stored, "stored").isMissingNode()
                ? NullNode.getInstance()
                : stored.deepCopy();
    }

    public static StoredMetadataChoice noneStored() {
        return new StoredMetadataChoice(NullNode.getInstance());
    }

    public static StoredMetadataChoice of(MetadataChoice choice) {
        // Stores the exact word that readable() matches, so of(x).forSaves() returns x.
        return new StoredMetadataChoice(TextNode.valueOf(wordOf(Objects.requireNonNull(choice, "choice"))));
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    static StoredMetadataChoice read(JsonNode stored) {
        // Jackson may pass null for an absent value; this maps it to the none-stored state.
        return stored == null ? noneStored() : new StoredMetadataChoice(stored);
    }

    public JsonNode stored() {
        // Hands out a copy, so callers cannot alter the stored tree in place.
        return stored.deepCopy();
    }

    public boolean isNoneStored() {
        return stored.isNull();
    }

    /** True when something is stored but it names no known choice. */
    public boolean isUnreadable() {
        return !isNoneStored() && readable().isEmpty();
    }

    /** The choice saves follow: keep when none is stored, remove when it cannot be read. */
    public MetadataChoice forSaves() {
        return isNoneStored() ? WHEN_NONE_STORED : readable().orElse(WHEN_UNREADABLE);
    }

    public static String wordOf(MetadataChoice choice) {
        // An exhaustive switch with no default: a new MetadataChoice constant fails to compile
        // here until it is given a word.
        return switch (choice) {
            case KEEP -> "KEEP";
            case REMOVE -> "REMOVE";
        };
    }

    private Optional<MetadataChoice> readable() {
        // Only an exact, case-sensitive text match counts; numbers, objects or "keep" all count as
        // unreadable.
        return Arrays.stream(MetadataChoice.values())
                .filter(choice -> stored.isTextual() && wordOf(choice).equals(stored.textValue()))
                .findFirst();
    }

    /** Written back exactly as read, so an unknown value survives a save. */
    @JsonValue
    JsonNode written() {
        return stored();
    }

    /** Include filter that leaves the entry out when no choice is stored. */
    public static final class OmitWhenNoneStored {

        /** Jackson leaves out any value this filter equals. */
        @Override
        public boolean equals(Object value) {
            // Jackson calls equals with the property value, so this works as a test; it is not a
            // real equality.
            return value instanceof StoredMetadataChoice choice && choice.isNoneStored();
        }

        @Override
        public int hashCode() {
            // Constant to stay consistent with the overridden equals.
            return 0;
        }
    }
}
