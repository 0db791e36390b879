package ai.torlavio.solutions.torlavio.sweeper.ui.action;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetSummary;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;

import java.util.function.Consumer;

/**
 * The mask sheet trace recorded as a step on the edit timeline — the counterpart of
 * {@link RecordTemplateAimAction}. Every written state is also passed to {@code onRecord}.
 */
public record RecordMaskSheetTraceAction(MaskSheetSummary trace, MaskSheetSummary previous,
                                         Consumer<MaskSheetSummary> onRecord) implements ActionCommand {

    @Override
    public void apply(DocumentTree documentEntity) {
        // Apply and undo go through the same write so the tree and the onRecord listener never
        // disagree.
        write(documentEntity, trace);
    }

    @Override
    public void undo(DocumentTree documentEntity) {
        write(documentEntity, previous);
    }

    private void write(DocumentTree documentEntity, MaskSheetSummary state) {
        documentEntity.applyMaskSheet(state);
        // The listener also hears undo, when it gets the previous summary, which may be null.
        onRecord.accept(state);
    }
}
