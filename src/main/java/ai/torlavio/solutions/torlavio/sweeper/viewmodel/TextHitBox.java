/*
 * Review-tree leaf for one text hit. Its review state starts from the annotation and is written
 * back to it on each change. Its personal-data type mirrors the marked-type property it is bound
 * to. Its selection lives in the enabled flag, which each state change resets to true.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.entity.AddressedTextPosition;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextPositionAnnotation;
import ai.fenvavio.documents.model.HitAddress;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Text hit backed by a TextPositionAnnotation; its review state is written back to the annotation
 * and its type follows the marked-type property. Text hits always stay selectable.
 */
@Accessors(fluent = true)
public final class TextHitBox implements BoxEntry {

    @Getter
    private final TextPositionAnnotation annotation;
    private final ObjectProperty<BoxState> state;
    @Getter
    private final BooleanProperty enabledProperty = new SimpleBooleanProperty(true);
    /**
     * Bound in the constructor, so it follows the marked type and can't be set directly while
     * bound.
     */
    @Getter
    private final ObjectProperty<PiType> piTypeProperty = new SimpleObjectProperty<>();

    private TreeNode parent;

    public TextHitBox(TextPositionAnnotation annotation, ReadOnlyObjectProperty<PiType> markedType) {
        this.annotation = annotation;
        this.state = new SimpleObjectProperty<>(annotation.getState());
        this.piTypeProperty.bind(markedType);
        // Keeps the annotation in step with the property. Resetting the selection here means a box
        // ticked off before a state change is ticked on again afterwards.
        state.addListener((o, a, b) -> {
            this.annotation.setState(b);
            refreshSelection();
        });
    }

    /**
     * The masking library address of the hit, when its position carries one.
     */
    public Optional<HitAddress> address() {
        // Only an AddressedTextPosition can supply an address; a null address there also gives
        // empty.
        return annotation.getTextPosition() instanceof AddressedTextPosition addressed
                ? Optional.ofNullable(addressed.getAddress())
                : Optional.empty();
    }

    @Override
    public ObjectProperty<BoxState> stateProperty() {
        return state;
    }

    @Override
    public void setState(BoxState newState) {
        // A null state is ignored, so the state and the annotation keep their last value.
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

    @Override
    public void refreshSelection() {
        // Text hits can't be deselected by re-deriving: this always sets the flag back to true.
        enabledProperty.set(true);
    }

    @Override
    public List<TreeNode> getChildren() {
        // A leaf, so it has no children.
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
        // Only the word is lower-cased, so the query must already be lower case; a hit on "Jan"
        // matches "jan" but never "Jan".
        String word = getWord();
        return word != null && word.toLowerCase().contains(query);
    }

    @Override
    public PiType getPiType() {
        return piTypeProperty.get();
    }

    @Override
    public String getWord() {
        // Null when the annotation has no text position; matchesWord then reports no match.
        return annotation.getTextPosition() == null ? null : annotation.getTextPosition().getText();
    }

    @Override
    public int depth() {
        // Reports the parent's depth, or 0 before the box is attached.
        return parent == null ? 0 : parent.depth();
    }
}
