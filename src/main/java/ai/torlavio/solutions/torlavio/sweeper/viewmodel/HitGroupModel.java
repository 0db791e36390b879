/*
 * Builds the per-page part of the review tree: the constructor sorts a page group's hits into one
 * CategoryNode per Category value and keeps approval counts over all boxes beneath them. Selection
 * flows upward, because a change in a category's selection re-derives this node's flag. Approval
 * counting flows up from the boxes through an ApprovalCounter whose supplier walks the current
 * tree on each recount. Hit groups added to a category later are hooked in by a list listener.
 * Subclasses are limited to PageGroupNode and FailedPageViewModel.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import ai.torlavio.solutions.commons.mapper.data.category.Category;
import ai.torlavio.solutions.torlavio.sweeper.entity.HitGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import lombok.Getter;

public abstract sealed class HitGroupModel implements LeafContainer, TreeNode
        permits PageGroupNode, FailedPageViewModel {

    private final int depth;
    @Getter
    private final String kindLabel;
    @Getter
    private final PageGroup group;
    @Getter
    private final ObservableList<CategoryNode> items = FXCollections.observableArrayList();
    @Getter
    private final BooleanProperty selectedProperty = new SimpleBooleanProperty(true);
    /**
     * The supplier streams every box, selected or not; the counter itself skips deselected ones.
     */
    private final ApprovalCounter approval = new ApprovalCounter(() -> leafStream().toList());
    private TreeNode parent;

    protected HitGroupModel(PageGroup group, String kindLabel, NameResolver nameResolver) {
        // The group's page number serves as depth, and, plus one, as the number in the page label.
        this.depth = group.getPage();
        this.kindLabel = kindLabel;
        this.group = group;

        Map<Category, List<HitGroup>> hitsByCategory = new EnumMap<>(Category.class);

        for (HitGroup hit : group.getHits()) {
            // Hits are grouped by their category's Category value; EnumMap keeps enum order.
            // A hit without a category goes under REVIEW, as a saved session reads it back.
            Category inCategory = hit.getCategory() == null || hit.getCategory().getCategory() == null
                    ? Category.REVIEW : hit.getCategory().getCategory();
            // Lists are created lazily, so only categories that have hits get an entry in the map.
            hitsByCategory.computeIfAbsent(inCategory, category -> new ArrayList<>()).add(hit);
        }

        // One node per category, empty categories included.
        for (Category category : Category.values()) {
            // A category without hits gets an immutable empty list but still gets a node.
            List<HitGroup> hits = hitsByCategory.getOrDefault(category, List.of());
            CategoryNode categoryNode = new CategoryNode(category, hits, depth, nameResolver);
            // Wired before the node is added, so any later change to a category's selection
            // re-derives this page's flag.
            categoryNode.selectedProperty().addListener((o, a, b) -> refreshSelection());
            items.add(categoryNode);
        }

        // True only if at least one category is selected.
        refreshSelection();
        // Runs after all categories exist, because the counter's supplier streams through items.
        bindItems();
    }

    private void bindItems() {
        for (CategoryNode node : items) {
            node.getGroups().forEach(this::bindHits);
            // A recount follows every list change, removals included, because the supplier reads
            // the current tree.
            node.getGroups().addListener((ListChangeListener<HitGroupViewModel>) change -> {
                while (change.next()) change.getAddedSubList().forEach(this::bindHits);
                approval.recount();
            });
        }
        // Sets the initial counts once all existing boxes are watched.
        approval.recount();
    }

    private void bindHits(HitGroupViewModel hit) {
        // Watches the boxes the hit group holds at this moment.
        hit.children().forEach(approval::watch);
    }

    @Override
    public Stream<BoxEntry> leafStream() {
        return items.stream().flatMap(CategoryNode::leafStream);
    }

    @Override
    public ReadOnlyBooleanProperty readyProperty() {
        // Ready when there is at least one selected box on the page and every selected box is
        // approved.
        return approval.allApprovedProperty();
    }

    @Override
    public Stream<BoxEntry> leaves() {
        // Unlike leafStream, keeps only selected boxes.
        return leafStream().filter(TreeNode::isSelected);
    }

    public ReadOnlyIntegerProperty approvedCountProperty() {
        return approval.approvedCountProperty();
    }

    public ReadOnlyIntegerProperty totalCountProperty() {
        return approval.totalCountProperty();
    }

    @Override
    public List<TreeNode> getChildren() {
        // Returns a copy, so changes to it do not touch items.
        return new ArrayList<>(items);
    }

    @Override
    public boolean isSelected() {
        return selectedProperty.get();
    }

    @Override
    public void setSelected(boolean value) {
        selectedProperty.set(value);
    }

    @Override
    public BooleanProperty selectedProperty() {
        return selectedProperty;
    }

    @Override
    public void refreshSelection() {
        // Example: with only the REVIEW category selected this gives true, and with none selected
        // it gives false; this overwrites any value set earlier through setSelected.
        selectedProperty.set(items.stream().anyMatch(CategoryNode::isSelected));
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public void setParent(TreeNode parent) {
        this.parent = parent;
    }

    @Override
    public String getPageLabel() {
        // Page index 0 shows as 1; for example, depth 2 gives the kind label followed by 3.
        return kindLabel + " " + (depth + 1);
    }

    @Override
    public int depth() {
        return depth;
    }
}
