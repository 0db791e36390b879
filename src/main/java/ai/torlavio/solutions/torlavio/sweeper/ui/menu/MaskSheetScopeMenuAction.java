/*
 * Menu entry that sets a box's scope in the mask-sheet draft and then calls onChanged.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.menu;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.RectScope;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet.AnnotationSettings;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class MaskSheetScopeMenuAction implements ContextMenuCommand {

    private static final String CHOSEN = "✓ ";

    private final AnnotationSettings draft;
    private final BoxAnnotation box;
    private final RectScope choice;
    private final Runnable onChanged;

    @Override
    public String getLabel() {
        // Scopes are matched by class, not value: a draft holding an OnPage for any page marks the
        // OnPage entry as chosen.
        return (draft.scopeOf(box).getClass().equals(choice.getClass()) ? CHOSEN : "")
                + choice.displayName();
    }

    @Override
    public void execute() {
        draft.setScope(box, choice);
        onChanged.run();
    }

}
