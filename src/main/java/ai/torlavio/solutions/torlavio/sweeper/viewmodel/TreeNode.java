package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import java.util.List;
import java.util.stream.Stream;

import javafx.beans.property.BooleanProperty;

/**
 * A node of the review tree: the value held by each {@code TreeItem} of the tree table, with its
 * selection, its children, its parent and the boxes beneath it.
 */
public interface TreeNode {

    boolean isSelected();

    void setSelected(boolean value);

    BooleanProperty selectedProperty();

    /**
     * Re-derives the selection from the node's own state or its children.
     */
    void refreshSelection();

    /**
     * TemplateGroup returns a new list, so changing the result does not change its fields.
     */
    List<TreeNode> getChildren();

    TreeNode getParent();

    void setParent(TreeNode parent);

    /**
     * Every box beneath the node, or the node itself for a box.
     */
    Stream<BoxEntry> leafStream();

    /**
     * Empty unless a node overrides it.
     */
    default String getPageLabel() {
        return "";
    }

    /**
     * The page the node belongs to.
     */
    default int depth() {
        // 0 unless overridden; TemplateGroup and TextHitBox take their parent's.
        return 0;
    }

    /**
     * The text of the type column; the page label unless the node has its own.
     */
    default String kindLabel() {
        return getPageLabel();
    }

    /**
     * The row's tooltip; {@code null} for none.
     */
    default String tooltipText() {
        return null;
    }
}
