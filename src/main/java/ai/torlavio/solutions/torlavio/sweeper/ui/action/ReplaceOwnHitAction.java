package ai.torlavio.solutions.torlavio.sweeper.ui.action;

import ai.torlavio.solutions.torlavio.sweeper.entity.HitGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextPositionAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.OwnHitMapper;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

/**
 * Replacing an own hit group with one that lacks the taken parts.
 *
 * <p>The replacement is built on the first apply, so a redo after undo reuses the same
 * replacement.
 */
public final class ReplaceOwnHitAction implements ActionCommand {

    private final HitGroup ownHit;
    private final List<TextPositionAnnotation> taken;
    private HitGroup replacement;
    /**
     * Below zero means no position was recorded, which undo turns into an empty OptionalInt.
     */
    private int stoodOn = -1;

    public ReplaceOwnHitAction(HitGroup ownHit, List<TextPositionAnnotation> taken) {
        this.ownHit = Objects.requireNonNull(ownHit, "ownHit");
        this.taken = List.copyOf(taken);
    }

    @Override
    public void apply(DocumentTree documentEntity) {
        if (replacement == null) {
            // Built only once, so redo finds the same replacement object that undo removes.
            replacement = OwnHitMapper.removeParts(ownHit, taken, documentEntity.getDocumentType());
        }
        // An empty position lets the tree decide where the replacement goes; the returned index is
        // kept for undo.
        stoodOn = documentEntity.replaceHitGroup(ownHit, replacement, OptionalInt.empty());
    }

    @Override
    public void undo(DocumentTree documentEntity) {
        // back at the position recorded by apply, if there was one
        documentEntity.replaceHitGroup(replacement, ownHit,
                stoodOn < 0 ? OptionalInt.empty() : OptionalInt.of(stoodOn));
    }
}
