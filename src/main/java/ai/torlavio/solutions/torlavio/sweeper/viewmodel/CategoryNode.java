/*
 * Holds one category's hit groups inside a page of the hit tree and derives two flags from them.
 * The checked flag is true when any group is selected. The read-only resolved flag follows a rule
 * that depends on the category. The constructor wraps each HitGroup in a HitGroupViewModel,
 * attaches listeners to the group and its boxes, and then watches the group list so that groups
 * added later get the same listeners. For document templates, every group is also mirrored into a
 * TemplateTree, which then supplies the nodes the tree shows. Both flags are recomputed after
 * construction and after every list change, so callers only need to change the groups.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import ai.torlavio.solutions.commons.mapper.data.category.Category;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.HitGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import lombok.Getter;

public final class CategoryNode implements LeafContainer, TreeNode {

    @Getter
    private final Category category;
    /**
     * Stored only to be returned as this node's depth().
     */
    private final int position;

    @Getter
    private final ObservableList<HitGroupViewModel> groups = FXCollections.observableArrayList();

    @Getter
    private final BooleanProperty checked = new SimpleBooleanProperty(true);

    /**
     * Set only for document templates, where the tree shows the groups under their template nodes.
     * {@code null} for every other category.
     */
    private final TemplateTree templates;

    /**
     * Backs readyProperty(). Only refreshResolved writes it; callers get the read-only view.
     */
    private final ReadOnlyBooleanWrapper resolved = new ReadOnlyBooleanWrapper();

    private TreeNode parent;

    public CategoryNode(
            final Category category,
            final List<HitGroup> hitGroups,
            final int position,
            final NameResolver templateTrace
    ) {
        this.category = category;
        this.position = position;
        // The template tree must exist before addGroups runs, because registerChild passes each
        // initial group to it. Created any later, the initial groups would be missing from
        // items().
        this.templates = (category == Category.DOCUMENT_TEMPLATE) ? new TemplateTree(this, templateTrace) : null;

        addGroups(hitGroups);

        // The list listener is registered after the initial groups are added. Registered first, it
        // would attach listeners and register each initial group a second time.
        observeChildren();

        // No listener has fired for the initial groups yet, so both flags are computed here once.
        refreshSelection();
        refreshResolved();
    }

    private void addGroups(final List<HitGroup> hitGroups) {
        // A null list leaves the category empty, which makes both checked and resolved false.
        if (hitGroups == null) {
            return;
        }

        for (var hitGroup : hitGroups) {
            final var group = new HitGroupViewModel(hitGroup);

            attachListeners(group);

            groups.add(group);
            registerChild(group);
        }
    }

    private void attachListeners(final HitGroupViewModel group) {
        // Resolution depends on each box's state and selection, not just on the group's ready
        // flag, so changes on the boxes also trigger refreshResolved.
        group.selectedProperty().addListener((_, _, _) -> refreshSelection());
        group.readyProperty().addListener((_, _, _) -> refreshResolved());

        group.children().forEach(box -> {
            box.stateProperty().addListener((_, _, _) -> refreshResolved());
            box.selectedProperty().addListener((_, _, _) -> refreshResolved());
        });
    }

    /**
     * Attaches listeners to groups added after construction and removes the template entries of
     * groups that are removed.
     */
    private void observeChildren() {
        groups.addListener((ListChangeListener<HitGroupViewModel>) change -> {
            while (change.next()) {
                // A removed group's template entry is dropped so it no longer shows under its
                // template node.
                if (change.wasRemoved() && templates != null) {
                    change.getRemoved().forEach(templates::removeField);
                }

                if (change.wasAdded()) {
                    for (var group : change.getAddedSubList()) {
                        attachListeners(group);
                        registerChild(group);
                    }
                }
            }

            // Recomputed once after all sub-changes of the batch have been processed.
            refreshSelection();
            refreshResolved();
        });
    }

    private void registerChild(final HitGroupViewModel group) {
        if (templates != null) {
            templates.addField(group);
        }
    }

    /**
     * Children as the tree shows them: the groups themselves, or their template nodes for
     * {@link Category#DOCUMENT_TEMPLATE}.
     */
    public ObservableList<? extends TreeNode> items() {
        return templates != null ? templates.getNodes() : groups;
    }

    /**
     * The template a group belongs to, if the node groups its children by template.
     */
    public Optional<TemplateGroup> findTemplate(final HitGroupViewModel group) {
        return templates != null ? templates.findGroup(group) : Optional.empty();
    }

    @Override
    public String kindLabel() {
        return switch (category) {
            case AI_ANONYMIZED -> "Zanonimizowane AI";
            case REVIEW -> "Do weryfikacji";
            case MANUAL_ANONYMIZATION -> "Ręczna anonimizacja";
            case MASK_SHEET -> "Nakładka";
            case DOCUMENT_TEMPLATE -> "Szablony dokumentów";
        };
    }

    @Override
    public int depth() {
        return position;
    }

    @Override
    public ReadOnlyBooleanProperty readyProperty() {
        return resolved.getReadOnlyProperty();
    }

    /**
     * Boxes under this category; for AI-anonymized hits each group contributes only its matching
     * children, every other category yields all leaves.
     */
    @Override
    public Stream<BoxEntry> leaves() {
        if (category == Category.AI_ANONYMIZED) {
            // For example, a group with three boxes of which one matches contributes one box here
            // but all three to leafStream().
            return groups.stream().flatMap(HitGroupViewModel::matchingChildren);
        }

        return leafStream();
    }

    @Override
    public Stream<BoxEntry> leafStream() {
        return groups.stream().flatMap(HitGroupViewModel::leafStream);
    }

    @Override
    public boolean isSelected() {
        return checked.get();
    }

    @Override
    public void setSelected(final boolean value) {
        checked.set(value);
    }

    @Override
    public BooleanProperty selectedProperty() {
        return checked;
    }

    @Override
    public List<TreeNode> getChildren() {
        // Returns a copy, so callers can change the returned list without touching the observable
        // children.
        return new ArrayList<>(items());
    }

    @Override
    public void refreshSelection() {
        // A direct setSelected(true) lasts only until a group's selection changes, because this
        // then overwrites checked from the groups. An empty category yields false.
        checked.set(groups.stream().anyMatch(HitGroupViewModel::isSelected));
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public void setParent(final TreeNode parent) {
        this.parent = parent;
    }

    private void refreshResolved() {
        resolved.set(switch (category) {
            // AI-anonymized categories resolve through the groups' own ready flags. All other
            // categories resolve through the approval state of their selected boxes.
            case AI_ANONYMIZED -> allReviewed();

            case REVIEW, MANUAL_ANONYMIZATION, MASK_SHEET, DOCUMENT_TEMPLATE -> allBoxesApproved();
        });
    }

    private boolean allReviewed() {
        // An empty category is never resolved, even though allMatch is true on an empty stream.
        return !groups.isEmpty() && groups.stream().allMatch(group -> group.readyProperty().get());
    }

    private boolean allBoxesApproved() {
        // Only selected boxes count. With no selected box the category is unresolved rather than
        // vacuously approved. For example, with 3 selected boxes of which 2 are APPROVED, the
        // result is false.
        final var active = leafStream().filter(TreeNode::isSelected).count();

        if (active == 0) {
            return false;
        }

        final var approved = leafStream()
                .filter(TreeNode::isSelected)
                .filter(box -> box.getState() == BoxState.APPROVED)
                .count();

        return approved == active;
    }
}
