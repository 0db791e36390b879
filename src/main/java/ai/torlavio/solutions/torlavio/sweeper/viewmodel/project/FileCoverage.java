/*
 * Turns one file's batch state, path and stored record into a FileCoverage: a primary icon, label
 * and rank, badge icons, and the popup rows from CoverageDetail. forFile first sends files with no
 * record, or still pending, scanning or failed, to an UNKNOWN dash. Otherwise it groups the trace
 * by template, keeps the sheet only for binary paths, derives the missing-fields state, and builds
 * badges and details before picking the label. The label follows a fixed priority: templates, then
 * sheet, then trace, then a scan marker, else unknown.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchState;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.AppliedBy;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetSummary;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateTrace;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * How a file was covered: one primary label, the badge icons beside it, and the rows the
 * detail popup shows.
 */
public record FileCoverage(CoverageIcon icon, String label, Rank rank, List<CoverageIcon> badges,
    List<CoverageDetail> details) {

  /** What the primary label could say about the file. */
  public enum Rank {
    NAME, UNRECOGNISED, NONE, UNKNOWN
  }

  static final String DASH = "—";
  static final String UNNAMED_SHEET = "Nakładka bez nazwy";

  /**
   * List.copyOf makes both lists unmodifiable and throws on a null list or a null element, so
   * builders must never add a null icon or row.
   */
  public FileCoverage {
    badges = List.copyOf(badges);
    details = List.copyOf(details);
  }

  /** Builds the summary for one file's record, or a dash-and-info for a file with no record. */
  public static FileCoverage forFile(BatchState state, String path, ProjectFileRecord claims) {
    // A null record in AWAITING_REVIEW or DONE also lands here and gets the no-record reason from
    // stateReason.
    if (claims == null || state == BatchState.PENDING || state == BatchState.SCANNING
        || state == BatchState.ERROR) {
      return unknownFile(stateReason(state));
    }

    var trace = claims.templateTrace();
    var templates = TemplateGroup.groupByTemplate(trace);
    var sheet = DocumentTypes.isBinaryPath(path) ? claims.sheet() : null;
    boolean byHand = sheet != null && sheet.appliedBy() == AppliedBy.HAND;
    // The sheet badge only appears beside a template label; without templates the sheet itself
    // becomes the primary label.
    boolean showSheet = !templates.isEmpty() && byHand;
    var missing = trace != null && !trace.missing().isEmpty()
        ? Optional.of(MissingFieldsState.of(state, claims))
        : Optional.<MissingFieldsState>empty();

    // Badges and details are built once for every branch below, though the NONE branch replaces
    // the details with a single no-templates row.
    var badges = buildBadges(showSheet, byHand, missing);
    var details = buildDetails(trace, templates, sheet, byHand, missing);

    if (!templates.isEmpty()) {
      String first = templates.get(0).templateName();
      // Three template groups give the plural count from PolishPlurals.templatesCount instead of
      // the first template's name.
      String label = templates.size() == 1 ? first : PolishPlurals.templatesCount(templates.size());
      return new FileCoverage(CoverageIcon.TEMPLATE, label, Rank.NAME, badges, details);
    }
    if (sheet != null) {
      return new FileCoverage(CoverageIcon.SHEET, sheetLabel(sheet), Rank.NAME, badges, details);
    }
    if (trace != null) {
      return new FileCoverage(CoverageIcon.UNRECOGNISED, "Nie rozpoznano", Rank.UNRECOGNISED,
          badges, details);
    }
    if (claims.scannedWith() != null) {
      // Processed, but neither templates nor a sheet covered it.
      return new FileCoverage(null, "Brak", Rank.NONE, badges, List.of(CoverageDetail.noTemplatesRow()));
    }
    return unknownFile("plik przetworzony przed wersją 2.3.0 albo jego zapis zmieniła "
        + "starsza wersja programu — nie da się potwierdzić, czym go zakryto");
  }

  /** The popup rows joined into one line. */
  public String detailsText() {
    return details.stream()
        .map(detail -> detail.label() + ", " + detail.text())
        .collect(Collectors.joining("; "));
  }

  private static List<CoverageDetail> buildDetails(TemplateTrace trace,
      List<TemplateGroup> templates, MaskSheetSummary sheet, boolean byHand,
      Optional<MissingFieldsState> missing) {
    var details = new ArrayList<>(CoverageDetail.templateRows(templates));
    if (trace != null) {
      CoverageDetail.unrecognisedRow(trace).ifPresent(details::add);
    }
    if (sheet != null) {
      details.add(CoverageDetail.sheetRow(sheetLabel(sheet), byHand));
    }
    // trace is not null here, because missing is only present when the trace had missing entries.
    missing.ifPresent(state -> details.add(CoverageDetail.missingFieldRow(trace.missing(), state)));
    return details;
  }

  private static List<CoverageIcon> buildBadges(boolean showSheet, boolean byHand,
      Optional<MissingFieldsState> missing) {
    var badges = new ArrayList<CoverageIcon>();
    if (showSheet) {
      badges.add(CoverageIcon.SHEET);
    }
    // showSheet implies byHand, so BY_HAND appears whenever the sheet was applied by hand, with or
    // without templates.
    if (showSheet || byHand) {
      badges.add(CoverageIcon.BY_HAND);
    }
    missing.flatMap(MissingFieldsState::icon).ifPresent(badges::add);
    return badges;
  }

  private static String sheetLabel(MaskSheetSummary sheet) {
    return sheet.sheetName() == null || sheet.sheetName().isBlank() ? UNNAMED_SHEET : sheet.sheetName();
  }

  private static FileCoverage unknownFile(String reason) {
    return new FileCoverage(null, DASH, Rank.UNKNOWN, List.of(), List.of(CoverageDetail.infoRow(reason)));
  }

  private static String stateReason(BatchState state) {
    // The switch has no default, so adding a BatchState constant fails compilation until it is
    // given a reason here.
    return switch (state) {
      case PENDING -> "plik nie został jeszcze przetworzony";
      case SCANNING -> "plik jest przetwarzany";
      case ERROR -> "przetwarzanie nie powiodło się";
      case AWAITING_REVIEW, DONE -> "program nie ma zapisu o tym pliku";
    };
  }
}
