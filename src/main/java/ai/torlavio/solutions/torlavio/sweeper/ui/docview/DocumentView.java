package ai.torlavio.solutions.torlavio.sweeper.ui.docview;

import ai.torlavio.solutions.torlavio.sweeper.service.docview.EditListener;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.Tick;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.TextMatch;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.ViewHit;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.ViewMode;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.HitAddress;
import ai.fenvavio.documents.plan.MaskPlan;
import ai.fenvavio.documents.save.MetadataChoice;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javafx.scene.Node;

/**
 * The shared document viewer contract.
 *
 * <p>A view is given a {@link DocumentModel} to {@link #show}, then renders the document body,
 * its view-hits, the zoom, matched-text highlights and the masking preview.
 */
public interface DocumentView {

  /** The JavaFX node to embed in the host layout. */
  Node node();

  /** Render a freshly loaded document. */
  void show(DocumentModel document);

  /** The view-hits for the current review. */
  void showHits(List<ViewHit> hits);

  /**
   * Re-mark the view-hits without re-rendering the body.
   *
   * @param hits  the full current set of view-hits
   * @param ticks the ticks to mark
   */
  void updateHits(List<ViewHit> hits, Collection<Tick> ticks);

  /** Switch the view mode. */
  void setMode(ViewMode mode);

  /** Set the metadata choice the view reflects. */
  void setMetadataChoice(MetadataChoice choice);

  /** Paint the preview overlay for a masking plan. */
  void showPreview(MaskPlan plan);

  /** Clear the preview overlay. */
  void hidePreview();

  /** Zoom about a point in the host viewport's coordinates. */
  void setZoomAt(double viewportX, double viewportY, double factor);

  /** Set the absolute zoom. */
  void setZoom(double zoom);

  /** The zoom to open the document at, given the fit-to-width zoom. */
  double openingZoom(double fitWidthZoom);

  /** Scroll so the given tick's hit is in view. */
  void reveal(Tick tick);

  /** Highlight the given matches, the one at {@code activeIndex} as the current match. */
  void showMatches(List<TextMatch> matches, int activeIndex);

  /** Briefly highlight the body of the given hits. */
  void flash(List<HitAddress> addresses);

  /** Supplies the optional label shown for a tick. */
  @FunctionalInterface
  interface HitLabels {
    /**
     * Returns an Optional so a tick may have no label at all. This is the interface's single
     * abstract method, so a lambda or method reference taking a Tick can be passed to
     * setHitLabels.
     */
    Optional<String> of(Tick tick);
  }

  /** How a hit's label is composed. */
  void setHitLabels(HitLabels labels);

  /** The listener that receives viewer gestures. */
  void setListener(EditListener listener);

  /** Drop the document and all its overlays. */
  void clear();
}
