/*
 * Menu entry that sets a box's empty behaviour in the mask-sheet draft and then calls onChanged.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.menu;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.EmptyBehaviour;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet.AnnotationSettings;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class MaskSheetEmptyBehaviourMenuAction implements ContextMenuCommand {

    private static final String CHOSEN = "✓ ";

    private final AnnotationSettings draft;
    private final BoxAnnotation box;
    private final EmptyBehaviour choice;
    private final Runnable onChanged;

    @Override
    public String getLabel() {
        // A check mark prefixes the label when the draft already holds this behaviour for the box;
        // ContextMenuBuilder reads the label at build time.
        return (draft.behaviourOf(box) == choice ? CHOSEN : "") + choice.displayName();
    }

    @Override
    public void execute() {
        draft.setBehaviour(box, choice);
        onChanged.run();
    }

}
