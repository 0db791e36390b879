package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchState;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Where a file with missing template fields stands: awaiting review, let through
 * automatically, or already reviewed.
 */
@RequiredArgsConstructor
enum MissingFieldsState {

  TO_CHECK(CoverageIcon.FIELD_TO_CHECK, "Brak regionu", "wymaga weryfikacji"),
  LET_THROUGH(CoverageIcon.FIELD_LET_THROUGH, "Brak regionu", "przepuszczono automatycznie"),
  REVIEWED(null, "Brak regionu przy przetworzeniu", "plik przejrzany");

  private final CoverageIcon icon;
  @Getter(AccessLevel.PACKAGE)
  private final String title;
  @Getter(AccessLevel.PACKAGE)
  private final String outcome;

  /**
   * Awaiting review wins over reviewedAt; only settled files are split by whether someone reviewed
   * them.
   */
  static MissingFieldsState of(BatchState state, ProjectFileRecord record) {
    if (state == BatchState.AWAITING_REVIEW) {
      return TO_CHECK;
    }
    return record.reviewedAt() == null ? LET_THROUGH : REVIEWED;
  }

  /** Empty for the reviewed case, which gets no badge. */
  Optional<CoverageIcon> icon() {
    return Optional.ofNullable(icon);
  }
}
