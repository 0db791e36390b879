package ai.torlavio.solutions.torlavio.sweeper.ui.action;

import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateAim;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;

/**
 * The template aim recorded as a step on the edit timeline: apply writes the new aim,
 * undo writes back the previous one.
 */
public record RecordTemplateAimAction(TemplateAim aim, TemplateAim previous) implements ActionCommand {

    @Override
    public void apply(DocumentTree documentEntity) {
        // Redo writes the same stored aim again; nothing is recomputed.
        documentEntity.applyTemplateAim(aim);
    }

    @Override
    public void undo(DocumentTree documentEntity) {
        // A null previous aim is passed through as it is.
        documentEntity.applyTemplateAim(previous);
    }
}
