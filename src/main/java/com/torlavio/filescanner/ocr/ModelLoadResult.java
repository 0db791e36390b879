package com.torlavio.filescanner.ocr;

import java.util.List;
import java.util.Objects;

/**
 * Итог загрузки набора моделей: годные и отклонённые.
 */
public record ModelLoadResult(List<TemplateDefinition> templates,
                              List<RefusedModel> refused) {
    /**
     * Отклонённая модель: путь к файлу и причина.
     */
    public record RefusedModel(String refusedPath, String reason) {
        public RefusedModel {
            Objects.requireNonNull(refusedPath, "Refused model path is null");
            Objects.requireNonNull(reason, "Reason for refusing " + refusedPath + " is null");
        }
    }

    public ModelLoadResult {
        // Both lists are stored as immutable copies; null lists or elements throw.
        templates = List.copyOf(templates);
        refused = List.copyOf(refused);
    }

    /**
     * Коды шаблонов из годных моделей, по порядку.
     */
    public List<String> templateCodes() {
        // Keeps the order of templates. Duplicate codes are not removed.
        return templates.stream().map(TemplateDefinition::code).toList();
    }
}
