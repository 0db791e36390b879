package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * How a rect is placed on the sheet: nudged from its group or detached from it. Serialized with a
 * {@code type} tag naming the kind.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        // The name strings are the stored type tags; renaming one stops previously saved JSON from
        // reading back as that kind.
        @JsonSubTypes.Type(value = NudgedFromGroup.class, name = "NUDGED"),
        @JsonSubTypes.Type(value = DetachedFromGroup.class, name = "DETACHED")})
public sealed interface RectPlacement permits NudgedFromGroup, DetachedFromGroup {
}
