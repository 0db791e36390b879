/*
 * Persisted mask sheet: a named list of mask rectangles plus the aspect and pixel size of the page
 * they were drawn on. File pages are normalised against a pattern length taken from OnPage scopes.
 * covers, mismatchOn and liesTheOtherWayOn consider only the rects that apply to that normalised
 * page. A rect without its own known source page falls back to the sheet's page, and renaming or
 * changing ownership returns a new record.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.entity.Persisted;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown = true)
@Persisted
public record MaskSheet(
    String id,
    String name,
    String description,
    Instant createdAt,
    MaskSheetSource source,
    int structureVersion,
    double sourceAspect,
  int sourceWidthPx,
  int sourceHeightPx,
  List<MaskRect> rects) implements CoverPlanRects {

  public static final int CURRENT_STRUCTURE_VERSION = 3;

  /**
   * Sheets below this structure version are reported as outdated.
   */
  public static final int MINIMUM_USABLE_STRUCTURE_VERSION = 2;

  /**
   * Relative tolerance of 2 percent for comparing page aspects; SIZE_TOLERANCE plays the same role
   * for pixel width and height.
   */
  public static final double ASPECT_TOLERANCE = 0.02;

  public static final double SIZE_TOLERANCE = 0.02;

  private static final DateTimeFormatter CREATED_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");

  public MaskSheet {
    // Null values are replaced with defaults, and the rect list is copied so the record stays
    // unmodifiable.
    rects = rects == null ? List.of() : List.copyOf(rects);
    source = source == null ? MaskSheetSource.USER : source;
    description = description == null ? "" : description;

    // A missing version (zero or less) is inferred. A sheet with a known pixel size counts as
    // version 2, the minimum usable; otherwise it counts as version 1, which outdated reports.
    structureVersion =
        structureVersion > 0 ? structureVersion : (sourceWidthPx > 0 && sourceHeightPx > 0 ? MINIMUM_USABLE_STRUCTURE_VERSION : 1);
  }

  public boolean outdated() {
    return structureVersion < MINIMUM_USABLE_STRUCTURE_VERSION;
  }

  public SourcePage sourcePage() {
    return new SourcePage(sourceAspect, sourceWidthPx, sourceHeightPx);
  }

  @Override
  public SourcePage sourcePageOf(MaskRect rect) {
    var rectPage = rect.sourcePage();
    // A rect measured on its own known page keeps that page; any other rect uses the sheet-level
    // page.
    return rectPage.isKnown() ? rectPage : this.sourcePage();
  }

  @Override
  public Optional<MaskRect> geometryOn(String rectId, int filePage) {
    // The file page is ignored and lookup goes by id alone, so a rect has the same geometry on
    // every page.
    return rectById(rectId);
  }

  public MaskSheet renamedTo(String newName) {
    return new MaskSheet(
        id(),
        newName,
        description,
        createdAt,
        source,
        structureVersion,
        sourceAspect,
        sourceWidthPx,
        sourceHeightPx,
        rects);
  }

  public MaskSheet asUserOwned() {
    return source == MaskSheetSource.USER
        ? this
        : new MaskSheet(
        id(),
        name,
        description,
        createdAt,
        MaskSheetSource.USER,
        structureVersion,
        sourceAspect,
        sourceWidthPx,
        sourceHeightPx,
        rects);
  }

  public boolean covers(int page, boolean repeatsPagePattern) {
    int wantedPage = normalizedPage(page, repeatsPagePattern);
    return rects.stream().anyMatch(rect -> rect.appliesTo(wantedPage));
  }

  @Override
  public int normalizedPage(int page, boolean repeatsPagePattern) {
    if (!repeatsPagePattern) {
      return page;
    }

    // Under a repeating pattern the page wraps by the pattern length. With OnPage scopes up to
    // page 2 the length is 3, so file page 7 maps to 1. With no OnPage rects the length is 0 and
    // the page stays unchanged.
    int patternLength = patternLength();
    return patternLength <= 0 ? page : page % patternLength;
  }

  /**
   * One more than the highest OnPage index, or 0 when no rect has an OnPage scope.
   */
  public int patternLength() {
    return rects.stream()
        .map(MaskRect::scope)
        .filter(OnPage.class::isInstance)
        .map(OnPage.class::cast)
        .mapToInt(OnPage::page)
        .max()
        .orElse(-1)
        + 1;
  }

  public boolean appliesToPage(PageCanvas canvas, boolean repeatsPagePattern) {
    return canvas != null && covers(canvas.page(), repeatsPagePattern);
  }

  public boolean fits(PageCanvas canvas) {
    return sourcePage().fits(canvas);
  }

  public Optional<MaskSheetMismatch> mismatchOn(PageCanvas canvas, boolean repeatsPagePattern) {
    if (canvas == null) {
      return Optional.empty();
    }

    // Checks only rects that apply to the normalised page and have a known source page. A shape
    // mismatch on any of them returns PAGE_SHAPE at once, while size differences are collected and
    // reported as PAGE_SIZE only if no shape mismatch turns up.
    int wantedPage = normalizedPage(canvas.page(), repeatsPagePattern);
    boolean differentSize = false;
    for (var rect : rects) {
      if (!rect.appliesTo(wantedPage)) {
        continue;
      }

      var pomiar = sourcePageOf(rect);
      if (!pomiar.isKnown()) {
        continue;
      }

      if (!pomiar.fits(canvas)) {
        return Optional.of(MaskSheetMismatch.PAGE_SHAPE);
      }

      differentSize |= pomiar.hasSize() && differsInSize(pomiar, canvas);
    }

    return differentSize ? Optional.of(MaskSheetMismatch.PAGE_SIZE) : Optional.empty();
  }

  /**
   * True when any rect that applies to the normalised page has a source page that
   * SourcePage.liesTheOtherWay reports for this canvas and turnedSideways value.
   */
  public boolean liesTheOtherWayOn(PageCanvas canvas, boolean repeatsPagePattern, boolean turnedSideways) {
    int wantedPage = normalizedPage(canvas.page(), repeatsPagePattern);
    return rects.stream()
        .filter(rect -> rect.appliesTo(wantedPage))
        .anyMatch(rect -> sourcePageOf(rect).liesTheOtherWay(canvas, turnedSideways));
  }

  private static boolean differsInSize(SourcePage moja, PageCanvas canvas) {
    return differsBy(canvas.widthPx(), moja.widthPx()) > SIZE_TOLERANCE || differsBy(canvas.heightPx(), moja.heightPx()) > SIZE_TOLERANCE;
  }

  /**
   * Relative difference against the sheet's pixel size: a file width of 1030 against 1000 gives
   * 0.03, which is above SIZE_TOLERANCE.
   */
  private static double differsBy(int plik, int szkielet) {
    return (double) Math.abs(plik - szkielet) / szkielet;
  }

  public String createdLabel() {
    // Formats the creation date as day.month.year in the system default time zone; a null date
    // shows a dash.
    return createdAt == null ? "—" : CREATED_FORMAT.format(createdAt.atZone(ZoneId.systemDefault()));
  }

  public boolean hasEveryPageRect() {
    return rects.stream().anyMatch(rect -> rect.scope() instanceof OnEveryPage);
  }
}
