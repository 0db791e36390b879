/*
 * Records the versions a scan ran with, namely app, engine, dictionary and template models, as
 * JSON that leaves out null fields and an empty model list. The compact constructor cleans the
 * model list on every build, including withTemplateModels.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity.project;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ScanVersions(
        String app,
        String engine,
        String dictionary,
        String dictionarySerial,
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        List<TemplateModel> templateModels) {

    // Drops missing entries and models without a version.
    public ScanVersions {
        // A null list becomes empty. For example, [A with a version, null, B without one] keeps
        // only A, and toList makes the result unmodifiable.
        templateModels = templateModels == null ? List.of() : templateModels.stream()
                .filter(Objects::nonNull)
                .filter(model -> model.version() != null)
                .toList();
    }

    public ScanVersions withTemplateModels(List<TemplateModel> models) {
        return new ScanVersions(app, engine, dictionary, dictionarySerial, models);
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<TemplateModel> templateModels() {
        return templateModels;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record TemplateModel(String code, String name, String version) {}
}
