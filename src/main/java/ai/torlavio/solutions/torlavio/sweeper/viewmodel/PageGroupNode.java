package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;

/**
 * A hit group model of a page that was read; its selection follows its categories.
 */
public final class PageGroupNode extends HitGroupModel {

    /**
     * Adds no state of its own; only the type sets it apart.
     */
    public PageGroupNode(PageGroup group, String label, NameResolver nameResolver) {
        super(group, label, nameResolver);
    }
}
