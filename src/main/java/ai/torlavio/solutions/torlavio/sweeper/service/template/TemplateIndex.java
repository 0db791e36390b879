package ai.torlavio.solutions.torlavio.sweeper.service.template;

import com.torlavio.filescanner.ocr.TemplateDefinition;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Template-code lookups over the delivered template definitions, for display names and field order. A code the definitions do not know
 * falls back to the code itself, with one warning per code.
 */
@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
final class TemplateIndex {

    /**
     * The delivered templates, keyed by template code.
     */
    private final Map<String, TemplateDefinition> byCode;

    /**
     * The codes already warned about, so each unknown template or field is logged once.
     */
    private final Set<String> warned = new HashSet<>();

    /**
     * Indexes the delivered definitions; of templates sharing a code, the first is kept.
     *
     * @param templates the delivered templates
     * @return the index over those templates
     */
    static TemplateIndex of(List<TemplateDefinition> templates) {
        // The merge function keeps the first template, so duplicate codes do not throw as toMap
        // otherwise would.
        return new TemplateIndex(templates.stream().collect(Collectors.toMap(TemplateDefinition::code,
                Function.identity(), (first, ignored) -> first)));
    }

    /**
     * @param code the template code the claim named
     * @return the template's display name, or the code unchanged when the template is gone from the definitions
     */
    String templateName(String code) {
        return findTemplate(code)
                .map(TemplateDefinition::displayName)
                .orElseGet(() -> {
                    warnOnce(code, "Template '" + code + "' is not among those the install described");
                    return code;
                });
    }

    /**
     * @param templateCode the template the claim named
     * @param fieldCode the field code
     * @return the field's display name within that template, or the code unchanged when either is gone from the definitions
     */
    String fieldName(String templateCode, String fieldCode) {
        return findField(templateCode, fieldCode)
                .map(TemplateDefinition.FieldDefinition::displayName)
                .orElseGet(() -> {
                    // The key joins both codes, so the same field code under two templates is
                    // warned about separately.
                    warnOnce(templateCode + "/" + fieldCode, "Field '"
                            + fieldCode + "' is not among those template '" + templateCode + "' declares to the install");
                    return fieldCode;
                });
    }

    /**
     * Orders a template's field codes by the order the template declares its fields in. Codes the definitions do not know sort after the
     * known ones, in natural order.
     *
     * @param templateCode the template the fields belong to
     * @return the comparator for that template's field codes
     */
    Comparator<String> fieldOrder(String templateCode) {
        var delivered = findTemplate(templateCode)
                .map(template -> template.fields().stream().map(TemplateDefinition.FieldDefinition::fieldCode).toList())
                .orElse(List.of());
        // Unknown codes get Integer.MAX_VALUE and are then sorted by natural order: with declared
        // fields b, a, the codes z, a, y, b sort as b, a, y, z.
        return Comparator
                .<String>comparingInt(code -> delivered.contains(code) ? delivered.indexOf(code) : Integer.MAX_VALUE)
                .thenComparing(Comparator.naturalOrder());
    }

    private void warnOnce(String subject, String message) {
        // Set.add returns false for a subject already seen, so each one is logged once per index.
        if (this.warned.add(subject)) {
            log.warn("{}; the trace of this file names it by its code.", message);
        }
    }

    private Optional<TemplateDefinition> findTemplate(String templateCode) {
        return Optional.ofNullable(this.byCode.get(templateCode));
    }

    private Optional<TemplateDefinition.FieldDefinition> findField(String templateCode, String fieldCode) {
        return findTemplate(templateCode)
                .flatMap(template -> template.fields().stream().filter(field -> field.fieldCode().equals(fieldCode)).findFirst());
    }
}
