package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.EmptyBehaviour;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.RectScope;

/**
 * The controls of the mask-sheet draw table, each addressed by the box of
 * its row.
 */
public interface MaskSheetDrawTableActions {
    /** A kind was chosen for the box. */
    void kindChosen(BoxAnnotation box, String inputPiType);

    /** Pages were chosen for the box's rectangle. */
    void pagesChosen(BoxAnnotation box, RectScope scope);

    /**
     * The empty behaviour was chosen for the box's rectangle.
     */
    void whenEmptyChosen(BoxAnnotation box, EmptyBehaviour behaviour);

    /** The box's rectangle is removed. */
    void remove(BoxAnnotation box);

    /** Points at the box on the canvas. */
    void point(BoxAnnotation box);
}
