package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import java.util.stream.Stream;

import javafx.beans.property.ReadOnlyBooleanProperty;

/**
 * A tree node whose boxes can be approved together from its own row.
 */
public interface LeafContainer {

    /**
     * The boxes a batch approval of this node acts on.
     */
    Stream<BoxEntry> leaves();

    /**
     * True while the node counts as fully approved.
     */
    ReadOnlyBooleanProperty readyProperty();
}
