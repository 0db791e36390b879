package ai.torlavio.solutions.torlavio.sweeper.controller.interaction;

import ai.torlavio.solutions.torlavio.sweeper.controller.action.ActionHistoryController;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxBounds;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxOrigin;
import ai.torlavio.solutions.torlavio.sweeper.service.box.ScreenRect;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.Action;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.ActionType;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BoxCreationController {

    /** The smallest side, in image pixels, worth filing a rectangle with. */
    private static final int MIN_BOX_SIZE = 10;

    private final ActionHistoryController actionHistoryController;

    public BoxCreationController(ActionHistoryController actionHistoryController) {
        this.actionHistoryController = actionHistoryController;
    }

    /**
     * Files a rectangle drawn on the given page as an add action, after
     * dropping one whose width or height is under {@link #MIN_BOX_SIZE}.
     * The bounds are in image pixels.
     *
     * @return whether the rectangle was filed
     */
    public boolean createBoxWithAction(int pageIndex, ScreenRect rect, DocumentTree documentEntityViewModel) {
        // Casts truncate toward zero, so a drawn 9.9 pixel side becomes 9 and is dropped.
        int imageX = (int) rect.x();
        int imageY = (int) rect.y();
        int imageW = (int) rect.width();
        int imageH = (int) rect.height();

        // Both sides must reach the minimum; a 10x9 rectangle is dropped, a 10x10 one is filed.
        if (imageW < MIN_BOX_SIZE || imageH < MIN_BOX_SIZE) {
            // The page is logged one-based, so pageIndex 0 shows as page 1.
            log.info("A rectangle of {}x{} image pixels drawn on page {} is under the minimum of {} " + "and was dropped.", imageW, imageH, pageIndex + 1, MIN_BOX_SIZE);
            return false;
        }

        final BoxAnnotation annotation =
                new BoxAnnotation("obiekt", pageIndex, new BoxBounds(imageX, imageY, imageW, imageH), BoxOrigin.MANUAL);

        // Going through the history controller makes the add undoable; the before and after states
        // are the same because the annotation is new.
        actionHistoryController.perform(
                new Action(ActionType.ADD, annotation, annotation.getState(), annotation.getState()),
                documentEntityViewModel);

        return true;
    }
}
