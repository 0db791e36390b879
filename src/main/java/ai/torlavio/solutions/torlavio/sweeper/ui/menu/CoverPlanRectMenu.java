package ai.torlavio.solutions.torlavio.sweeper.ui.menu;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.AnnotationBox;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;

import java.util.List;
import java.util.Optional;

/**
 * Offers a box laid by some cover plan (the Mask Sheet, the template) the labelled choices for
 * acting on that rectangle; empty when it offers none.
 */
public interface CoverPlanRectMenu {
    /**
     * Empty Optional means no menu for this rectangle, not a menu with no items.
     */
    Optional<List<RectChoice>> choicesFor(AnnotationBox rectangle, DocumentTree document);
}
