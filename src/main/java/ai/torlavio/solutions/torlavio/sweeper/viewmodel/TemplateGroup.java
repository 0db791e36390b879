/*
 * Tree node for one document template. It holds an observable list of the hit groups of its fields
 * and derives its own selection from theirs. Each time the list changes, or the selection of any
 * field added to it changes, the node recomputes its flag. Depth and place in the tree come from
 * the parent set by whoever files the node.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import lombok.Getter;

/**
 * Tree node of one document template under the template category, holding the hit groups of its
 * fields; selected while any of its fields is.
 */
public final class TemplateGroup implements TreeNode {

    @Getter
    private final String name;
    @Getter
    private final ObservableList<HitGroupViewModel> fields = FXCollections.observableArrayList();
    /**
     * Starts true and holds that value until the first change to the field list triggers a
     * recompute.
     */
    private final BooleanProperty selected = new SimpleBooleanProperty(true);
    private TreeNode parent;

    public TemplateGroup(String name) {
        this.name = name;
        // Each added field gets a listener on its selection, so ticking a field on or off updates
        // this node. The recompute after the loop covers adds and removals alike.
        fields.addListener((ListChangeListener<HitGroupViewModel>) change -> {
            while (change.next()) {
                change.getAddedSubList().forEach(field ->
                        field.selectedProperty().addListener((o, a, b) -> refreshSelection()));
            }
            refreshSelection();
        });
    }

    @Override
    public boolean isSelected() {
        return selected.get();
    }

    @Override
    public void setSelected(boolean value) {
        selected.set(value);
    }

    @Override
    public BooleanProperty selectedProperty() {
        return selected;
    }

    @Override
    public void refreshSelection() {
        // The node is selected if at least one field is; with no fields it becomes false.
        selected.set(fields.stream().anyMatch(HitGroupViewModel::isSelected));
    }

    @Override
    public List<TreeNode> getChildren() {
        // Returns a fresh copy, so changes to the returned list never reach the fields.
        return new ArrayList<>(fields);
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
    public Stream<BoxEntry> leafStream() {
        return fields.stream().flatMap(HitGroupViewModel::leafStream);
    }

    @Override
    public int depth() {
        // Has no level of its own and reports the parent's depth, or 0 before a parent is set.
        return parent == null ? 0 : parent.depth();
    }

    @Override
    public String kindLabel() {
        return "Szablon";
    }
}
