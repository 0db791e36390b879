/*
 * Wraps one BoxAnnotation as a leaf of the review tree. The box's state lives in a JavaFX
 * property, and every change to it is written back to the annotation. The selection flag is then
 * recomputed from that state and the annotation's origin. The PI type is not stored here but bound
 * to a property supplied by the caller, so it follows that source. The box has no children, and
 * its depth is the annotation's page number.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxOrigin;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;

import java.util.Collections;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public final class AnnotationBox implements BoxEntry {

    @Getter
    private final BoxAnnotation annotation;
    private final ObjectProperty<BoxState> state;
    @Getter
    private final BooleanProperty enabledProperty = new SimpleBooleanProperty(true);
    @Getter
    private final ObjectProperty<PiType> piTypeProperty = new SimpleObjectProperty<>();

    private TreeNode parent;

    public AnnotationBox(BoxAnnotation annotation, ReadOnlyObjectProperty<PiType> markedType) {
        this.annotation = annotation;
        this.state = new SimpleObjectProperty<>(annotation.getState());
        // Bound one-way to markedType, so the value follows that property, and a direct set on
        // piTypeProperty throws while the binding lasts.
        this.piTypeProperty.bind(markedType);

        // Sets the initial selection from the state read from the annotation, before the listener
        // below exists.
        refreshSelection();

        state.addListener((o, a, b) -> {
            // Keeps the annotation's state equal to the property, then re-derives selection. Any
            // state change therefore overrides an earlier setSelected, for example rejecting a
            // MANUAL box deselects it.
            this.annotation.setState(b);
            refreshSelection();
        });
    }

    @Override
    public ObjectProperty<BoxState> stateProperty() {
        return state;
    }

    @Override
    public void setState(BoxState newState) {
        // Null is ignored, so this method never puts null into the state property.
        if (newState != null) state.set(newState);
    }

    @Override
    public BoxState getState() {
        return state.get();
    }

    @Override
    public boolean isSelected() {
        return enabledProperty.get();
    }

    @Override
    public void setSelected(boolean value) {
        enabledProperty.set(value);
    }

    @Override
    public BooleanProperty selectedProperty() {
        return enabledProperty;
    }

    // Rejected boxes that were drawn by hand or suggested by OCR drop out of the selection.
    public boolean isEnabledState() {
        // Example: a REJECTED box of any other origin stays enabled, and an APPROVED MANUAL box
        // stays enabled.
        return state.get() != BoxState.REJECTED ||
                annotation.getOrigin() != BoxOrigin.MANUAL && annotation.getOrigin() != BoxOrigin.OCR_SUGGESTION;
    }

    @Override
    public void refreshSelection() {
        enabledProperty.set(isEnabledState());
    }

    @Override
    public List<TreeNode> getChildren() {
        return Collections.emptyList();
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
    public boolean matchesWord(String query) {
        // Only the word is lower-cased and the query is used as passed, so a query with upper-case
        // letters does not match; a null word never matches.
        return annotation.getWord() != null && annotation.getWord().toLowerCase().contains(query);
    }

    @Override
    public boolean isManual() {
        return annotation.isManual();
    }

    @Override
    public PiType getPiType() {
        return piTypeProperty.get();
    }

    @Override
    public String getWord() {
        return annotation.getWord();
    }

    @Override
    public String getPageLabel() {
        return "";
    }

    @Override
    public int depth() {
        // Here the depth is the annotation's page number, not a level in the tree.
        return annotation.getPage();
    }

}
