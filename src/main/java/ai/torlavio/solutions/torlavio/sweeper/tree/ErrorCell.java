/*
 * Draws a text cell of the tree table, clearing it when empty, adding a warning icon on
 * failed-page rows and switching the truncation mark when the row's node has tooltip text.
 */
package ai.torlavio.solutions.torlavio.sweeper.tree;

import ai.torlavio.solutions.torlavio.sweeper.ui.icon.AppIcon;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.FailedPageViewModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.TreeNode;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;

class ErrorCell extends TreeTableCell<TreeNode, String> {

    /**
     * Captured at construction, before updateItem changes it, so rows without tooltip text get the
     * original mark back.
     */
    private final String defaultEllipsis = getEllipsisString();

    @Override
    protected void updateItem(String text, boolean empty) {
        super.updateItem(text, empty);
        if (empty || text == null) {
            setText(null);
            setGraphic(null);
        } else {
            setText(text);
            TreeItem<?> ti = getTreeTableRow().getTreeItem();
            TreeNode entry = ti == null ? null : (TreeNode) ti.getValue();
            setGraphic(entry instanceof FailedPageViewModel ? AppIcon.of("fas-exclamation-triangle") : null);

            setEllipsisString(entry != null && entry.tooltipText() != null ? "…" : defaultEllipsis);
        }
    }
}
