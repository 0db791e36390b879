/*
 * Styles each tree row by its node: sets a copy-text context menu built for the node, shows the
 * node's tooltip text when there is one, and adds a style class to failed-page, page and category
 * rows.
 */
package ai.torlavio.solutions.torlavio.sweeper.tree;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.CategoryNode;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.FailedPageViewModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.PageGroupNode;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.TreeNode;

import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeTableRow;

class StatusRow extends TreeTableRow<TreeNode> {

    /**
     * One tooltip per row, reused and attached only when there is text.
     */
    private final Tooltip tooltip = new Tooltip();
    private final PageTreeBuilder builder;

    StatusRow(PageTreeBuilder builder) {
        this.builder = builder;
    }

    @Override
    protected void updateItem(TreeNode item, boolean empty) {
        super.updateItem(item, empty);
        // Rows are reused for other nodes, so classes from the item shown before are removed
        // first.
        getStyleClass().removeAll("page-row", "page-error-row", "category-row");
        if (!empty && item != null) {
            setContextMenu(builder.contextMenuBuilder.buildFor(item));
        } else {
            setContextMenu(null);
        }
        String text = (!empty && item != null) ? item.tooltipText() : null;
        tooltip.setText(text);
        setTooltip(text == null ? null : tooltip);

        if (!empty && item instanceof FailedPageViewModel) {
            getStyleClass().add("page-error-row");
        } else if (!empty && item instanceof PageGroupNode) {
            getStyleClass().add("page-row");
        } else if (!empty && item instanceof CategoryNode) {
            getStyleClass().add("category-row");
        }
    }
}
