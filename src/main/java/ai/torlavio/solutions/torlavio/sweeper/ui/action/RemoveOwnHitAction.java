package ai.torlavio.solutions.torlavio.sweeper.ui.action;

import ai.torlavio.solutions.torlavio.sweeper.entity.HitGroup;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;

import java.util.Objects;
import java.util.OptionalInt;

/**
 * Removing an own hit group, as an ActionCommand.
 *
 * <p>Apply remembers where the group stood, and undo puts it back there.
 */
public final class RemoveOwnHitAction implements ActionCommand {

    private final HitGroup ownHit;
    /**
     * Empty until the first apply; undo before apply passes an empty position.
     */
    private OptionalInt stoodOn = OptionalInt.empty();

    public RemoveOwnHitAction(HitGroup ownHit) {
        this.ownHit = Objects.requireNonNull(ownHit, "ownHit");
    }

    @Override
    public void apply(DocumentTree documentEntity) {
        // Each apply records the position anew, so a redo after undo stays correct.
        stoodOn = documentEntity.removeHitGroup(ownHit);
    }

    @Override
    public void undo(DocumentTree documentEntity) {
        documentEntity.insertHitGroup(ownHit, stoodOn);
    }
}
