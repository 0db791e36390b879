package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.DocumentTemplates;
import com.torlavio.filescanner.ocr.TemplateDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * One row in the document-templates popup: the checkbox title plus a muted hint line.
 */
public record TemplateRow(String code, String title, String hint, boolean selected, boolean present) {

  /**
   * Appended to the bare code, since a template absent from the definitions has no display name to
   * show.
   */
  static final String MISSING_SUFFIX = " — nie ma go w tej instalacji";

  /**
   * Builds the ticklist: one row per known template, ticked when templates are disabled or
   * its code is ticked, followed by one ticked row per ticked code whose template is not
   * among the known ones, marked as not present.
   */
  public static List<TemplateRow> buildRows(List<TemplateDefinition> definitions, DocumentTemplates templates) {
    Set<String> ticked = templates.tickedCodes();

    List<TemplateRow> rows = new ArrayList<>();
    // With templates disabled every known row shows ticked, whatever the ticked codes say.
    definitions.forEach(definition -> rows.add(new TemplateRow(
        definition.code(),
        definition.displayName(),
        fieldsSummary(definition),
        !templates.enabled() || ticked.contains(definition.code()),
        true)));

    // Ticked codes with no matching definition still get a row, so the tick is neither dropped nor
    // hidden; they come after all known templates and are always shown ticked.
    templates.tickedMissingFrom(definitions.stream().map(TemplateDefinition::code).toList()).forEach(missingCode ->
        rows.add(new TemplateRow(missingCode, missingCode + MISSING_SUFFIX, "", true, false)));

    // The returned list is unmodifiable.
    return List.copyOf(rows);
  }

  private static String fieldsSummary(TemplateDefinition definition) {
    return definition.fields().isEmpty()
        ? ""
        : "Pola: " + definition.fields().stream()
            .map(TemplateDefinition.FieldDefinition::displayName)
            .collect(Collectors.joining(", "));
  }
}
