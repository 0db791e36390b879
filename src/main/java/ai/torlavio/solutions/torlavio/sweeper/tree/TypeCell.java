/*
 * Shows the type label and passes the row's piType to BetaTypeMark only when the row is a hit
 * group whose piType label equals the shown text, and null otherwise.
 */
package ai.torlavio.solutions.torlavio.sweeper.tree;

import ai.torlavio.solutions.torlavio.sweeper.util.PiTypeLabels;
import ai.torlavio.solutions.torlavio.sweeper.ui.BetaTypeMark;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.HitGroupViewModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.TreeNode;

import javafx.scene.control.TreeTableCell;

class TypeCell extends TreeTableCell<TreeNode, String> {

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        setText(empty ? null : item);

        TreeNode row = (!empty && getTableRow() != null) ? getTableRow().getItem() : null;
        var beta = row instanceof HitGroupViewModel g
                && g.piType() != null && PiTypeLabels.labelOf(g.piType()).equals(item)
                ? g.piType() : null;
        BetaTypeMark.markIfBeta(this, beta);
    }
}
