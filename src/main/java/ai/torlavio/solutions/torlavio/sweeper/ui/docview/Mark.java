package ai.torlavio.solutions.torlavio.sweeper.ui.docview;

import ai.fenvavio.documents.model.Range;

/**
 * A segment to paint: what it covers and how the sweeper shall read it.
 */
record Mark(Range range, Kind kind) {

  /**
   * The reading applied to a segment.
   */
  enum Kind {
    /**
     * The segment is accepted as it stands.
     */
    APPROVED,
    UNDECIDED,
    SWITCHED_OFF,
    MATCH,
    CURRENT_MATCH,
    DRAGGED,
    ELLIPSIS,
    HIDDEN
  }
}
