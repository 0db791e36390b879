package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Where a mask rectangle applies: on one page or on every page.
 *
 * <p>Written to JSON with its kind under {@code type}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    // These names are what the type property holds in stored JSON; renaming one leaves earlier
    // records unreadable.
    @JsonSubTypes.Type(value = OnPage.class, name = "PAGE"),
    @JsonSubTypes.Type(value = OnEveryPage.class, name = "EVERY_PAGE")
})
public sealed interface RectScope permits OnPage, OnEveryPage {
    // Each scope gives its own name and description for display.
    String displayName();

    String description();
}
