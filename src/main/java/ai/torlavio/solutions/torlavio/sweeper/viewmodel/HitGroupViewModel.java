package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import ai.torlavio.solutions.commons.mapper.data.category.Category;
import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.config.RuntimeDetectionSettings;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.HitGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateField;
import ai.torlavio.solutions.torlavio.sweeper.util.PiTypeLabels;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * A model representing a hit group in the document view model: its boxes or text hits as
 * children, its label and its selection.
 */
@Accessors(fluent = true)
public final class HitGroupViewModel implements LeafContainer, TreeNode {

    /**
     * The group's page.
     */
    @Getter
    private final int depth;

    /**
     * The group's label: its name, followed by its score for types listed in
     * {@link RuntimeDetectionSettings#PERSONAL_TYPES} when the score is positive.
     */
    @Getter
    private final String label;

    /**
     * The group's category; null when the group has none.
     */
    @Getter
    private final Category category;

    /**
     * The group's score.
     */
    @Getter
    private final double score;

    /**
     * The template field of the group; null when it has none.
     */
    @Getter
    private final TemplateField templateField;

    /**
     * The original hit group.
     */
    @Getter
    private final HitGroup hitGroup;

    /**
     * The type of the hit group.
     */
    @Getter
    private final ObjectProperty<PiType> piType = new SimpleObjectProperty<>();

    /**
     * The hit group's content.
     */
    private final ObservableList<BoxEntry> children = FXCollections.observableArrayList();

    /**
     * Whether at least one child is selected.
     */
    @Getter
    private final BooleanProperty matching = new SimpleBooleanProperty(true);

    /**
     * The counter gets a supplier rather than the list, because the children are only filled later
     * in the constructor.
     */
    private final ApprovalCounter rollup = new ApprovalCounter(() -> this.children);

    private TreeNode parent;

    /**
     * Allocates a new instance of the {@code HitGroupViewModel} class around a hit group.
     *
     * @param hitGroup The hit group to take the properties from.
     */
    public HitGroupViewModel(HitGroup hitGroup) {
        this.hitGroup = hitGroup;
        this.depth = hitGroup.getPage();
        this.score = hitGroup.getScore();
        this.templateField = hitGroup.getTemplateField();
        // The category stays null when the group has none, which kindLabel relies on when it
        // compares to the template category.
        this.category = hitGroup.getCategory() == null ? null : hitGroup.getCategory().getCategory();
        this.piType.set(hitGroup.getType());
        PiType type = this.piType.get();
        // The score is shown only for personal types and only when strictly positive; example:
        // name "Jan" with score 0.5 gives "Jan (0.5000)".
        if (RuntimeDetectionSettings.PERSONAL_TYPES.contains(type) && score > 0.0) {
            this.label = hitGroup.getName() + " (" + String.format("%.4f", score) + ")";
        } else {
            this.label = hitGroup.getName();
        }
        // Box content yields AnnotationBox children and text content yields TextHitBox; any
        // other content leaves the group with no children.
        if (hitGroup.getContent() instanceof BoxHitContent content) {
            content.annotations().forEach(annotation -> {
                AnnotationBox entry = new AnnotationBox(annotation, this.piType);
                entry.setParent(this);
                // Each child's selection change recomputes the group's selection, so matching
                // follows its children.
                entry.selectedProperty().addListener((observable, oldValue, newValue) -> {
                    this.refreshSelection();
                });
                this.children.add(entry);
            });
        } else if (hitGroup.getContent() instanceof TextHitContent content) {
            content.annotations().forEach(annotation -> {
                TextHitBox entry = new TextHitBox(annotation, this.piType);
                entry.setParent(this);
                entry.selectedProperty().addListener((observable, oldValue, newValue) -> {
                    this.refreshSelection();
                });
                this.children.add(entry);
            });
        }
        // Run once after filling, since the listeners fire only on later changes; a group with no
        // children ends unselected.
        this.refreshSelection();
        // Children are watched only here, so entries added later to the observable list are not
        // counted by the rollup.
        this.children.forEach(this.rollup::watch);
        this.rollup.recount();
    }

    /**
     * Gets a stream of leaves, i.e., document boxes.
     *
     * @return a stream of leaves, i.e., document boxes.
     * @see #children
     */
    @Override
    public Stream<BoxEntry> leafStream() {
        return this.children.stream();
    }

    /**
     * Gets the rollup telling whether all children are approved.
     */
    @Override
    public ReadOnlyBooleanProperty readyProperty() {
        return this.rollup.allApprovedProperty();
    }

    /**
     * Gets a stream of leaves, i.e., document boxes.
     *
     * @return a stream of leaves, i.e., document boxes.
     * @see #children
     */
    @Override
    public Stream<BoxEntry> leaves() {
        return this.leafStream();
    }

    /**
     * Gets a stream of the selected leaves.
     *
     * @return a stream of the selected leaves.
     */
    public Stream<BoxEntry> matchingChildren() {
        return this.leafStream().filter(TreeNode::isSelected);
    }

    @Override
    public List<TreeNode> getChildren() {
        // Returns a copy; changing it does not touch the group's children.
        return new ArrayList<>(this.children);
    }

    /**
     * Gets the hit group's content.
     *
     * @return the hit group's content.
     */
    public ObservableList<BoxEntry> children() {
        return this.children;
    }

    /**
     * Gets whether at least one child is selected.
     *
     * @return whether at least one child is selected.
     */
    @Override
    public boolean isSelected() {
        return this.matching.get();
    }

    /**
     * Sets whether the group is selected.
     *
     * @param value whether the group is selected.
     */
    @Override
    public void setSelected(boolean value) {
        this.matching.set(value);
    }

    /**
     * Gets the property stating whether at least one child is selected.
     *
     * @return the property stating whether at least one child is selected.
     */
    @Override
    public BooleanProperty selectedProperty() {
        return this.matching;
    }

    /**
     * Recomputes whether at least one child is selected.
     *
     * @see #matching
     */
    @Override
    public void refreshSelection() {
        boolean value = this.children.stream().anyMatch(TreeNode::isSelected);
        this.matching.set(value);
    }

    /**
     * Gets the parent node.
     *
     * @return the parent node.
     */
    @Override
    public TreeNode getParent() {
        return this.parent;
    }

    /**
     * Sets the parent node.
     *
     * @param parent the parent node.
     */
    @Override
    public void setParent(TreeNode parent) {
        this.parent = parent;
    }

    /**
     * A line describing the kind of the group: a template field for a template category, else the
     * label of its type from {@link PiTypeLabels}.
     *
     * @return A line describing the kind of the group.
     */
    @Override
    public String kindLabel() {
        if (this.category == Category.DOCUMENT_TEMPLATE) {
            return "Pole szablonu";
        }
        return PiTypeLabels.labelOf(this.piType.get());
    }

    /**
     * The group's tooltip: its label and the label of its template field.
     * <p>
     * Null when the group has no template field.
     *
     * @return The group's tooltip.
     */
    @Override
    public String tooltipText() {
        return this.templateField == null ? null : this.label + "\n" + this.templateField.label();
    }

    /**
     * Tells whether the lower-cased label contains the given text.
     *
     * @param content The string to check for.
     * @return True if the label contains the string; otherwise, false.
     */
    public boolean matchesText(String content) {
        // Only the label is lower-cased, so the argument must already be lower-case to match; a
        // null label never matches.
        return this.label != null && this.label.toLowerCase().contains(content);
    }

    /**
     * The type of the hit group.
     *
     * @return The type of the hit group.
     */
    public PiType piType() {
        return this.piType.get();
    }

    /**
     * Tells whether the group has a single child.
     *
     * @return True if the group has a single child; otherwise, false.
     */
    public boolean hasSingleChild() {
        return this.children.size() == 1;
    }

    /**
     * States whether the group's hits are the reviewer's own.
     *
     * @return True if the group's hits are those of the reviewer; otherwise, false.
     */
    public boolean isOwn() {
        return this.hitGroup.isOwn();
    }
}
