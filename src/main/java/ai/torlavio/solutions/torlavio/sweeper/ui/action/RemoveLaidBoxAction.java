/*
 * Lifts one laid box from the document tree and lays it back on undo; lastToFirst builds such
 * commands for a whole list in reverse order.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.action;

import ai.torlavio.solutions.torlavio.sweeper.entity.LaidBox;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;

import java.util.ArrayList;
import java.util.List;

public record RemoveLaidBoxAction(LaidBox laid) implements ActionCommand {

    /**
     * Removal commands in <em>descending</em> order (last → first).
     */
    public static List<ActionCommand> lastToFirst(List<? extends LaidBox> lads) {
        List<ActionCommand> actions = new ArrayList<>();
        // For [a, b, c] this yields removals of c, b, a; an empty list yields none.
        for (int i = lads.size() - 1; i >= 0; i--) {
            actions.add(new RemoveLaidBoxAction(lads.get(i)));
        }
        return actions;
    }

    @Override
    public void apply(DocumentTree documentEntity) {
        documentEntity.liftBox(laid);
    }

    @Override
    public void undo(DocumentTree documentEntity) {
        documentEntity.layBox(laid);
    }
}
