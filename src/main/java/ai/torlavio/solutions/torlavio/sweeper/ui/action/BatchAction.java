/*
 * Runs several commands as one step: apply in list order, undo in reverse order.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.action;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public record BatchAction(List<ActionCommand> actions) implements ActionCommand {

    public BatchAction(List<ActionCommand> actions) {
        // Copied so later edits to the caller's list leave the batch unchanged.
        this.actions = List.copyOf(actions);
    }

    @Override
    public void apply(DocumentTree documentEntityVM) {
        for (var action : actions) {
            action.apply(documentEntityVM);
        }
    }

    @Override
    public void undo(DocumentTree documentEntityVM) {
        // Undo in reverse order.
        var reversed = new ArrayList<>(actions);
        // Reversing means [A, B] undoes B before A, unwinding later steps first.
        Collections.reverse(reversed);
        for (var action : reversed) {
            action.undo(documentEntityVM);
        }
    }
}
