/*
 * Describes one template: its code, display name and version, a threshold kept within [0, 1], and
 * its fields, each of which needs a code and a display name.
 */
package com.torlavio.filescanner.ocr;

import java.util.List;
import java.util.Objects;

/**
 * Описание шаблона документа
 */
public record TemplateDefinition(String code,
                                 String displayName,
                                 String version,
                                 double threshold,
                                 List<FieldDefinition> fields) {
    public record FieldDefinition(String fieldCode, String displayName) {
        public FieldDefinition {
            Objects.requireNonNull(fieldCode, "Field code is null");
            Objects.requireNonNull(displayName, "Display name of field " + fieldCode + " is null");
        }
    }

    public TemplateDefinition {
        Objects.requireNonNull(code, "Template code is null");
        Objects.requireNonNull(displayName, "Display name of template " + code + " is null");
        Objects.requireNonNull(version, "Version of template " + code + " is null");
        // The negated range check also refuses NaN, because NaN fails both comparisons.
        if (!(threshold >= 0 && threshold <= 1)) {
            throw new IllegalArgumentException("Threshold of template " + code + " is not between 0 and 1: "
                    + threshold);
        }
        // The list is copied, so a null list or null element throws.
        fields = List.copyOf(fields);
    }
}
