/*
 * Mirrors a model of TreeNode objects into a JavaFX TreeItem hierarchy and keeps it live.
 * buildTree walks the model recursively through buildItem, recording each node's item in
 * itemByValue, showing a child only while its node is selected, and adding listeners on selection
 * properties and observable child lists. Each listener added by bindChild and observeList is
 * paired with a remover in pendingUnlisteners, which the next buildTree runs first, so a previous
 * model stops driving the view. configureColumns sets up the type, text and approval columns, the
 * checkboxes turning into actions performed through the history controller, and revealItem expands
 * and scrolls to a box entry, retrying while the view lays out.
 */
package ai.torlavio.solutions.torlavio.sweeper.tree;

import ai.torlavio.solutions.torlavio.sweeper.controller.action.ActionHistoryController;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.Action;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.ActionCommand;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.BatchAction;
import ai.torlavio.solutions.torlavio.sweeper.ui.menu.CopyTextContextMenuBuilder;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.BoxEntry;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.CategoryNode;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.FailedPageViewModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.HitGroupModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.HitGroupViewModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.LeafContainer;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.PageGroupNode;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.TemplateGroup;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.TreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.CheckBoxTreeTableCell;
import javafx.util.Duration;

public class PageTreeBuilder {

    /**
     * Up to 20 retries 40 ms apart, so a reveal keeps trying for about 0.8 s after the first
     * attempt.
     */
    private static final int MAX_SCROLL_ATTEMPTS = 20;
    private static final Duration SCROLL_DELAY = Duration.millis(40);

    static final String OWN_HIT_TEXT = "Własne trafienie";

    /**
     * Gives an empty label for a row without a value; an own hit group shows OWN_HIT_TEXT in place
     * of its kind label.
     */
    static String labelOf(TreeNode item) {
        if (item == null) {
            return "";
        }
        return item instanceof HitGroupViewModel hit && hit.isOwn() ? OWN_HIT_TEXT : item.kindLabel();
    }

    /**
     * One item per model node, so a node that shows up again in a list, or one passed to
     * revealItem, reuses the item built for it; cleared on each buildTree.
     */
    private final Map<TreeNode, TreeItem<TreeNode>> itemByValue = new HashMap<>();
    /**
     * Removers for every listener bindChild and observeList add, run and emptied at the start of
     * the next buildTree.
     */
    private final List<Runnable> pendingUnlisteners = new ArrayList<>();
    final CopyTextContextMenuBuilder contextMenuBuilder = new CopyTextContextMenuBuilder();

    public TreeItem<TreeNode> buildTree(DocumentTree treeModel) {
        // Listeners leave the old model before the map is cleared; otherwise the old model's
        // changes would keep adding items to the old tree.
        pendingUnlisteners.forEach(Runnable::run);
        pendingUnlisteners.clear();
        itemByValue.clear();

        TreeItem<TreeNode> root = new TreeItem<>();
        root.setExpanded(true);

        // Every page gets an item and a selection listener, but only selected pages are added now;
        // an unselected page is inserted later by its listener.
        for (TreeNode page : treeModel.getPages()) {
            TreeItem<TreeNode> pageNode = buildItem(page);
            if (page.isSelected()) {
                root.getChildren().add(pageNode);
            }

            bindChild(root, pageNode, page, treeModel::getPages);

            // buildItem leaves every item expanded; here categories under a page stay open while
            // the hit groups inside them are collapsed.
            for (TreeItem<TreeNode> child : pageNode.getChildren()) {
                if (child.getValue() instanceof CategoryNode) {
                    child.setExpanded(true);
                    child.getChildren().forEach(PageTreeBuilder::collapseBranch);
                }
            }
        }
        // Changes to the page list resync the root's children against the whole list.
        observeList(treeModel.getPages(), childrenUpdater(root));

        return root;
    }

    /**
     * Descends until it meets a hit group and collapses it; items below a hit group keep their
     * expanded state.
     */
    private static void collapseBranch(TreeItem<TreeNode> item) {
        if (item.getValue() instanceof HitGroupViewModel) {
            item.setExpanded(false);
        } else {
            item.getChildren().forEach(PageTreeBuilder::collapseBranch);
        }
    }

    /**
     * Every item starts expanded, and each model child gets its parent link set here before its
     * own subtree is built.
     */
    private TreeItem<TreeNode> buildItem(TreeNode node) {
        TreeItem<TreeNode> item = new TreeItem<>(node);
        item.setExpanded(true);
        itemByValue.put(node, item);

        for (TreeNode child : node.getChildren()) {
            child.setParent(node);
            TreeItem<TreeNode> childItem = buildItem(child);
            // Children of a hidden hit are still built and bound, so they have items for
            // itemByValue and revealItem, but never appear as rows.
            if (child.isSelected() && !isHiddenHit(node)) {
                item.getChildren().add(childItem);
            }

            bindChild(item, childItem, child, node::getChildren);
        }

        bindCollections(node, item);
        return item;
    }

    /**
     * The order supplier is read when the selection changes, so a newly selected child is placed
     * by the list's order at that moment.
     */
    private void bindChild(TreeItem<TreeNode> parentItem, TreeItem<TreeNode> childItem, TreeNode childValue, Supplier<List<? extends TreeNode>> order) {
        ChangeListener<Boolean> selectionListener = (obs, oldValue, newValue) -> {
            if (Boolean.TRUE.equals(newValue)) {
                // The contains check keeps a repeated true from adding the item twice, and a
                // hidden hit's parent item stays empty.
                if (!parentItem.getChildren().contains(childItem) && !isHiddenHit(parentItem.getValue())) {
                    parentItem.getChildren().add(insertionIndex(order.get(), childValue, parentItem.getChildren()), childItem);
                }
            } else {
                parentItem.getChildren().remove(childItem);
            }
        };
        childValue.selectedProperty().addListener(selectionListener);
        pendingUnlisteners.add(() -> childValue.selectedProperty().removeListener(selectionListener));
    }

    /**
     * Only these four kinds have a child list watched; rows under nodes of other types change only
     * through selection.
     */
    private void bindCollections(TreeNode modelNode, TreeItem<TreeNode> item) {
        Consumer<List<? extends TreeNode>> resync = childrenUpdater(item);
        if (modelNode instanceof HitGroupModel hitGroup) {
            observeList(hitGroup.getItems(), resync);
        } else if (modelNode instanceof CategoryNode category) {
            observeList(category.items(), resync);
        } else if (modelNode instanceof TemplateGroup template) {
            observeList(template.getFields(), resync);
        } else if (modelNode instanceof HitGroupViewModel hitGroup) {
            observeList(hitGroup.children(), resync);
        }
    }

    /**
     * The returned consumer rebuilds the wanted rows from the full child list on each change,
     * building and binding nodes not yet seen and keeping only selected ones.
     */
    private Consumer<List<? extends TreeNode>> childrenUpdater(TreeItem<TreeNode> parentItem) {
        return children -> {
            Runnable sync = () -> {
                List<TreeItem<TreeNode>> desired = new ArrayList<>();
                for (TreeNode childValue : children) {
                    TreeItem<TreeNode> childItem = itemByValue.get(childValue);
                    if (childItem == null) {
                        childItem = buildItem(childValue);
                        // The order for a child found this way is the list given to this update.
                        bindChild(parentItem, childItem, childValue, () -> children);
                    }
                    if (childValue.isSelected()) {
                        desired.add(childItem);
                    }
                }
                // A hidden hit gets an empty list, so any rows under it are removed.
                syncList(parentItem.getChildren(), isHiddenHit(parentItem.getValue()) ? List.of() : desired);
            };
            // List changes may come from other threads, while TreeItem children must change on the
            // FX thread, so off-thread calls are queued.
            if (Platform.isFxApplicationThread()) {
                sync.run();
            } else {
                Platform.runLater(sync);
            }
        };
    }

    // Makes current hold the items of desired in the same order, moving only the items out of place.
    private static <T> void syncList(List<T> current, List<T> desired) {
        // Example: current [A, B, C], desired [C, A]; the first loop removes B giving [A, C], then
        // index 0 moves C to the front giving [C, A] and index 1 already holds A. An item missing
        // from current is added at its index, since removing it first does nothing.
        Set<T> selected = new HashSet<>(desired);
        for (int i = current.size() - 1; i >= 0; i--) {
            if (!selected.contains(current.get(i))) {
                current.remove(i);
            }
        }
        for (int i = 0; i < desired.size(); i++) {
            T item = desired.get(i);
            if (i < current.size() && current.get(i) == item) {
                continue;
            }
            current.remove(item);
            current.add(i, item);
        }
    }

    private void observeList(ObservableList<? extends TreeNode> list, Consumer<List<? extends TreeNode>> onChange) {
        // The change details are ignored; the consumer always gets the whole list.
        ListChangeListener<TreeNode> listener = change -> onChange.accept(list);
        list.addListener(listener);
        pendingUnlisteners.add(() -> list.removeListener(listener));
    }

    public void configureColumns(TreeTableView<TreeNode> treeTableView,
                                 TreeTableColumn<TreeNode, String> typeColumn,
                                 TreeTableColumn<TreeNode, String> textColumn,
                                 TreeTableColumn<TreeNode, Boolean> approveColumn,
                                 ActionHistoryController historyController,
                                 DocumentTree treeModel,
                                 Runnable onApprovalWithdrawn) {
        treeTableView.setEditable(true);
        approveColumn.setEditable(true);

        typeColumn.getStyleClass().add("type-column");
        // The label is a fixed value taken when the cell asks for it, not a binding.
        typeColumn.setCellValueFactory(features -> {
            TreeNode value = features.getValue().getValue();
            return new SimpleStringProperty(labelOf(value));
        });
        typeColumn.setCellFactory(column -> new TypeCell());

        textColumn.setCellValueFactory(features -> {
            TreeNode value = features.getValue().getValue();
            if (value instanceof BoxEntry boxEntry) {
                return new SimpleStringProperty(boxEntry.getWord());
            } else if (value instanceof HitGroupViewModel hitGroup) {
                return new SimpleStringProperty(hitGroup.label());
            } else if (value instanceof TemplateGroup template) {
                return new SimpleStringProperty(template.getName());
            } else if (value instanceof FailedPageViewModel failedPage) {
                return new SimpleStringProperty(failedPage.getPageDescription());
            } else if (value instanceof PageGroupNode pageGroup) {
                // A binding on both counts, so a page row's "approved / total" text updates
                // without the cell being rebuilt.
                return Bindings.createStringBinding(
                        () -> "Zatwierdzone: " + pageGroup.approvedCountProperty().get() + " / " + pageGroup.totalCountProperty().get(),
                        pageGroup.approvedCountProperty(), pageGroup.totalCountProperty());
            }
            return new SimpleStringProperty("");
        });
        textColumn.setCellFactory(column -> new ErrorCell());

        // One property per box, reused whenever the cell asks again, so approvalProperty's
        // listeners are added once per box rather than once per cell update.
        Map<BoxEntry, BooleanProperty> approvals = new HashMap<>();
        approveColumn.setCellValueFactory(features -> {
            TreeNode value = features.getValue().getValue();
            if (value instanceof BoxEntry box) {
                return approvals.computeIfAbsent(box, b -> approvalProperty(b, historyController, treeModel, () -> treeTableView.getSelectionModel().clearSelection(), onApprovalWithdrawn));
            }
            // Containers get a new property on each request; other rows get null.
            return value instanceof LeafContainer container
                    ? batchApprovalProperty(container, historyController, treeModel, onApprovalWithdrawn)
                    : null;
        });
        approveColumn.setCellFactory(CheckBoxTreeTableCell.forTreeTableColumn(approveColumn));
    }

    /**
     * Links a checkbox with a box's state both ways: state changes set the checkbox, and a change
     * to the checkbox becomes a tick action when the state differs from the target.
     */
    static BooleanProperty approvalProperty(BoxEntry box,
                                            ActionHistoryController historyController,
                                            DocumentTree treeModel,
                                            Runnable onSelectionLost,
                                            Runnable onApprovalWithdrawn) {
        BooleanProperty approval = new SimpleBooleanProperty(box.getState() == BoxState.APPROVED);
        box.stateProperty().addListener((obs, oldInternal, newInternal) ->
                approval.set(newInternal == BoxState.APPROVED));
        approval.addListener((obs, wasApproved, isApproved) -> {
            if (Boolean.FALSE.equals(isApproved)) {
                // Unchecking clears the selection even when there is no controller or model to act
                // on.
                onSelectionLost.run();
            }
            if (historyController == null || treeModel == null) {
                return;
            }
            BoxState target = Boolean.TRUE.equals(isApproved) ? BoxState.APPROVED : BoxState.REJECTED;
            // Stops echoes: when the state changed first, for example to APPROVED, the checkbox
            // turns true, the target is APPROVED, equal to the state, and no action is made.
            if (box.getState() != target) {
                ActionCommand action = Action.tick(box, target);
                if (action != null && historyController.perform(action, treeModel)) {
                    onApprovalWithdrawn.run();
                }
            }
        });
        return approval;
    }

    /**
     * Links a container's checkbox with its ready property and ticks all its leaves as one batch
     * when the checkbox changes.
     */
    static BooleanProperty batchApprovalProperty(LeafContainer container,
                                                 ActionHistoryController historyController,
                                                 DocumentTree treeModel,
                                                 Runnable onApprovalWithdrawn) {
        ReadOnlyBooleanProperty ready = container.readyProperty();
        BooleanProperty approval = new SimpleBooleanProperty(ready.get());
        // A one-element array so both lambdas share the same changeable flag.
        boolean[] syncing = {false};
        ready.addListener((obs, wasReady, isReady) -> {
            // While the batch runs, ready changes it causes do not overwrite the checkbox.
            if (syncing[0]) {
                return;
            }
            syncing[0] = true;
            try {
                approval.set(isReady);
            } finally {
                syncing[0] = false;
            }
        });
        approval.addListener((obs, wasApproved, isApproved) -> {
            // Skips changes that come from ready itself, so syncing ready into the checkbox makes
            // no action.
            if (syncing[0]) {
                return;
            }
            if (historyController == null || treeModel == null) {
                return;
            }
            BoxState target = Boolean.TRUE.equals(isApproved) ? BoxState.APPROVED : BoxState.REJECTED;
            // When tickAll returns no actions, nothing is performed.
            List<ActionCommand> actions = Action.tickAll(container.leaves(), target);
            if (actions.isEmpty()) {
                return;
            }
            syncing[0] = true;
            try {
                if (historyController.perform(new BatchAction(actions), treeModel)) {
                    onApprovalWithdrawn.run();
                }
            } finally {
                syncing[0] = false;
            }
        });
        return approval;
    }

    public void configureRows(TreeTableView<TreeNode> treeTableView) {
        treeTableView.setRowFactory(view -> new StatusRow(this));
    }

    /**
     * Clears the selection when the entry has no item or is not selected, since it has no row;
     * otherwise opens its ancestors and scrolls to it, trying the leaf first and then its hit
     * group.
     */
    public void revealItem(TreeTableView<TreeNode> treeTableView,
                           BoxEntry boxEntry,
                           int visibleYOffset,
                           boolean select,
                           boolean expand) {
        if (treeTableView == null || boxEntry == null) {
            return;
        }
        TreeItem<TreeNode> leaf = itemByValue.get(boxEntry);
        if (leaf == null || !boxEntry.isSelected()) {
            runOnFxThread(() -> treeTableView.getSelectionModel().clearSelection());
            return;
        }

        TreeItem<TreeNode> group = findGroupAncestor(leaf);
        // A negative offset counts as 0; the leaf is placed that many rows below the top.
        int yOffset = Math.max(0, visibleYOffset);
        expandAncestors(leaf);
        if (expand && group != null) {
            group.setExpanded(true);
        }

        runOnFxThread(() -> retryScroll(() -> {
            // A view not yet shown has no skin, so the attempt fails and is retried.
            if (treeTableView.getSkin() == null) {
                return false;
            }
            if (tryScrollTo(treeTableView, leaf, yOffset, select)) {
                return true;
            }
            // A leaf under a hidden hit has no row, so the group row is used instead.
            return group != null && tryScrollTo(treeTableView, group, yOffset, select);
        }));
    }

    private boolean tryScrollTo(TreeTableView<TreeNode> treeTableView,
                                TreeItem<TreeNode> item,
                                int yOffset,
                                boolean select) {
        int row = treeTableView.getRow(item);
        if (row < 0) {
            return false;
        }
        // The row is scrolled to yOffset rows below the top, kept within 0 and the last expanded
        // row; for example row 12 with offset 3 scrolls to row 9.
        treeTableView.scrollTo(clamp(row - yOffset, Math.max(treeTableView.getExpandedItemCount() - 1, 0)));
        if (select && treeTableView.getSelectionModel() != null) {
            treeTableView.getSelectionModel().select(item);
        }
        return true;
    }

    private static void runOnFxThread(Runnable action) {
        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }

    // Repeats the attempt after SCROLL_DELAY until it succeeds or MAX_SCROLL_ATTEMPTS retries are used up.
    private static void retryScroll(BooleanSupplier attempt) {
        // An anonymous class lets run call itself again after each pause, allowing one first
        // attempt and up to MAX_SCROLL_ATTEMPTS more.
        new Object() {
            void run(int remaining) {
                if (attempt.getAsBoolean() || remaining <= 0) {
                    return;
                }
                PauseTransition pause = new PauseTransition(SCROLL_DELAY);
                pause.setOnFinished(event -> run(remaining - 1));
                pause.play();
            }
        }.run(MAX_SCROLL_ATTEMPTS);
    }

    private static void expandAncestors(TreeItem<?> item) {
        for (TreeItem<?> current = item; current != null; current = current.getParent()) {
            current.setExpanded(true);
        }
    }

    /**
     * Starts at the parent and returns the nearest hit group ancestor, or null when there is none.
     */
    private static TreeItem<TreeNode> findGroupAncestor(TreeItem<TreeNode> leaf) {
        return (TreeItem<TreeNode>) Stream.iterate(leaf.getParent(), Objects::nonNull, TreeItem::getParent)
                .filter(p -> p.getValue() instanceof HitGroupViewModel)
                .findFirst()
                .orElse(null);
    }

    // Own hit groups with a single child show no child rows.
    private static boolean isHiddenHit(TreeNode node) {
        return (node instanceof HitGroupViewModel hit) && (hit.isOwn() && hit.hasSingleChild());
    }

    private static int clamp(int value, int max) {
        return Math.min(Math.max(value, 0), max);
    }

    /**
     * Places the child before the first later sibling in model order that is shown; for order [A,
     * B, C, D] with A and D shown, adding B finds C hidden and D at index 1, so B goes to index 1;
     * with none shown it appends.
     */
    private int insertionIndex(List<? extends TreeNode> order, TreeNode added, ObservableList<TreeItem<TreeNode>> currentChildren) {
        for (int i = order.indexOf(added) + 1; i < order.size(); i++) {
            int position = currentChildren.indexOf(itemByValue.get(order.get(i)));
            if (position >= 0) {
                return position;
            }
        }
        return currentChildren.size();
    }

}
