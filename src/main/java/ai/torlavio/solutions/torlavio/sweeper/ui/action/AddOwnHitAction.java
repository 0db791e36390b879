/*
 * Adds an own hit group to the document tree, and undo removes that same group again.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.action;

import ai.torlavio.solutions.torlavio.sweeper.entity.HitGroup;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;

/**
 * Adding an own hit group, as an ActionCommand.
 */
public record AddOwnHitAction(HitGroup ownHit) implements ActionCommand {

    @Override
    public void apply(DocumentTree documentEntity) {
        documentEntity.addHitGroup(ownHit);
    }

    @Override
    public void undo(DocumentTree documentEntity) {
        // The position removeHitGroup returns is discarded here.
        documentEntity.removeHitGroup(ownHit);
    }
}
