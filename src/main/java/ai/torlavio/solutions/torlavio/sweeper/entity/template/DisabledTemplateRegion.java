package ai.torlavio.solutions.torlavio.sweeper.entity.template;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxBounds;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A template region that has been switched off.
 *
 * @param page the 0-based page the region stands on
 * @param bounds the region's rectangle
 * @param field the field carrying the region
 * @param fieldName what the region is called, should the field be unknown
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record DisabledTemplateRegion(
        int page,
        BoxBounds bounds,
        TemplateField field,
        String fieldName
) {
}
