/*
 * Static factories, called from within the package, that build the label-and-text rows of the
 * coverage popup: an info row, a no-templates row, a sheet row, template rows, an
 * unrecognised-pages row and a missing-field row. Page lists are shown as a distinct-page count
 * plus PageRanges.formatLimited capped at three, and counts go through PolishPlurals.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateTrace;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.templatesummary.PageRanges;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/** One row of the coverage popup: a label and the text beside it. */
public record CoverageDetail(String label, String text) {

  /** Templates listed in full up to this many; beyond it, fewer are listed plus a summary row. */
  private static final int MAX_LISTED = 4;
  /**
   * With more than MAX_LISTED templates, only this many get their own row and one summary row
   * follows, so the list never exceeds four rows: five templates give three rows plus a summary
   * for two.
   */
  private static final int SHOWN_WHEN_TRUNCATED = 3;

  static CoverageDetail infoRow(String text) {
    return new CoverageDetail("Brak informacji", text);
  }

  static CoverageDetail noTemplatesRow() {
    return new CoverageDetail("Brak", "plik przetworzono bez szablonów i nakładki");
  }

  static CoverageDetail sheetRow(String name, boolean byHandProcessed) {
    return new CoverageDetail(name, "nakładka · nałożona " + (byHandProcessed ? "ręcznie" : "automatycznie"));
  }

  static List<CoverageDetail> templateRows(List<TemplateGroup> templates) {
    int listed = templates.size() <= MAX_LISTED ? templates.size() : SHOWN_WHEN_TRUNCATED;
    var rows = new ArrayList<CoverageDetail>();
    templates.stream().limit(listed).forEach(template -> rows.add(new CoverageDetail(
        template.templateName(),
        "szablon · " + pageSummary(template.pages()))));
    if (templates.size() > listed) {
      rows.add(new CoverageDetail(
          PolishPlurals.andMoreTemplates(templates.size() - listed),
          "pełna lista w szczegółach pliku"));
    }
    return rows;
  }

  /**
   * The checks run in order: a whole-file trace wins over any page list, and only a trace with
   * neither unrecognised nor claimed pages is reported as a file without pages.
   */
  static Optional<CoverageDetail> unrecognisedRow(TemplateTrace trace) {
    String text;
    if (trace.wholeFile()) {
      text = "cały plik";
    } else if (!trace.unrecognised().isEmpty()) {
      text = pageSummary(trace.unrecognised());
    } else if (!trace.claimed().isEmpty()) {
      // No unrecognised pages to report.
      return Optional.empty();
    } else {
      text = "plik nie ma stron";
    }
    return Optional.of(new CoverageDetail("Nierozpoznane", text));
  }

  static CoverageDetail missingFieldRow(
      List<TemplateTrace.MissingField> missingFields, MissingFieldsState state) {
    // Distinct gaps are keyed by template code and field code, so the same field missing on
    // several pages counts once; Arrays.asList is used because List.of rejects null elements.
    Set<List<String>> templatesWithGaps = new LinkedHashSet<>();
    missingFields.forEach(missingField -> templatesWithGaps.add(
        Arrays.asList(missingField.templateCode(), missingField.fieldCode())));

    String subject = templatesWithGaps.size() == 1
        ? fieldLabel(missingFields.get(0))
        : PolishPlurals.fieldsCount(templatesWithGaps.size());
    String pages = PageRanges.formatLimited(missingFields.stream()
        .map(TemplateTrace.MissingField::page)
        .toList(), 3);
    return new CoverageDetail(state.getTitle(), subject + ", s. " + pages + " · " + state.getOutcome());
  }

  private static String fieldLabel(TemplateTrace.MissingField missingField) {
    return missingField.fieldName() != null ? missingField.fieldName()
        : missingField.fieldCode() != null ? missingField.fieldCode() : "—";
  }

  private static String pageSummary(List<Integer> pages) {
    // Duplicates are dropped only for the count: pages 1, 1, 2 give a count of 2, while the full
    // list still goes to formatLimited.
    long pageCount = pages.stream().distinct().count();
    return pageCount + " s. (" + PageRanges.formatLimited(pages, 3) + ")";
  }
}
