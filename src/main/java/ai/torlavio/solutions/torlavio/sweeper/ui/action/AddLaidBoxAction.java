/*
 * Lays one box on the document tree, and undo lifts that same box again, mirroring
 * RemoveLaidBoxAction.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.action;

import ai.torlavio.solutions.torlavio.sweeper.entity.LaidBox;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;

/**
 * Laying a box, as an ActionCommand.
 */
public record AddLaidBoxAction(LaidBox laid) implements ActionCommand {

    @Override
    public void apply(DocumentTree documentEntityVM) {
        documentEntityVM.layBox(laid);
    }

    @Override
    public void undo(DocumentTree documentEntityVM) {
        // Lifts the same instance that apply laid.
        documentEntityVM.liftBox(laid);
    }
}
