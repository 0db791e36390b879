package ai.torlavio.solutions.torlavio.sweeper.ui.preview;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

// The cells created so far, held weakly so that cells nobody else holds any more can be collected.
final class LiveCells<C> {

    private final Set<C> cells = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Returns the cell so creation and registration can be done in one expression.
     */
    C add(C cell) {
        cells.add(cell);
        return cell;
    }

    void forEach(Consumer<C> action) {
        // Iterates a copy, so the action cannot disturb the set it is driven over.
        List.copyOf(cells).forEach(action);
    }
}
