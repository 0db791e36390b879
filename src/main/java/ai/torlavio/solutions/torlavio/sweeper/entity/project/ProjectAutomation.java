package ai.torlavio.solutions.torlavio.sweeper.entity.project;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * What is automated for a project. The {@code type} property names the variant.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        // The names NONE and MASK_SHEET are written into stored data, so renaming them breaks
        // reading what is already stored.
        @JsonSubTypes.Type(value = NoAutomation.class, name = "NONE"),
        @JsonSubTypes.Type(value = MaskSheetAutomation.class, name = "MASK_SHEET")
})
public sealed interface ProjectAutomation permits NoAutomation, MaskSheetAutomation {}
