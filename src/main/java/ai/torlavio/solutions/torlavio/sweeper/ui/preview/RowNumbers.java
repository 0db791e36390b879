package ai.torlavio.solutions.torlavio.sweeper.ui.preview;

import java.util.AbstractList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/** A backing list of the row numbers {@code 0..count-1}, computed on demand rather than stored. */
final class RowNumbers {

    private RowNumbers() {
    }

    /** The numbers {@code 0..count-1}, read-only. */
    static ObservableList<Integer> upTo(int count) {
        // The wrapper rejects changes, and get works the number out on demand, so a million line
        // text costs no list of boxed numbers.
        return FXCollections.unmodifiableObservableList(FXCollections.observableList(new AbstractList<>() {

            @Override
            public Integer get(int index) {
                if (index < 0 || index >= count) {
                    throw new IndexOutOfBoundsException(index);
                }
                return index;
            }

            @Override
            public int size() {
                return count;
            }
        }));
    }
}
