package ai.torlavio.solutions.torlavio.sweeper.ui.menu;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.AnnotationBox;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Offers a Mask Sheet rectangle the disabling choices, labelled by their reach through
 * {@link HereOrEverywhere}; no menu when the function gives none.
 */
public record MaskSheetRectMenu(Function<AnnotationBox, HereOrEverywhere> disabling) implements CoverPlanRectMenu {
    @Override
    public Optional<List<RectChoice>> choicesFor(AnnotationBox rectangle, DocumentTree document) {
        // A null from the function gives an empty Optional and so no menu for this rectangle.
        return Optional.ofNullable(disabling.apply(rectangle))
                .map(reach -> reach.labelled("Wyłącz"));
    }
}
