package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;

import java.util.List;

/**
 * What releasing a selection would do: nothing, give its items a box state, or add an own hit.
 */
public sealed interface SelectionIntent {
    /**
     * No box and no selection.
     */
    record Idle() implements SelectionIntent {
    }

    /**
     * A box and its items.
     */
    record Highlighted(BoxState box, List<ViewHit> items) implements SelectionIntent {
        /**
         * List.copyOf also throws NullPointerException for a null list or a null item.
         */
        public Highlighted {
            // The items are copied into an unmodifiable list, so changes made by the caller
            // afterwards are not seen.
            items = List.copyOf(items);
        }
    }

    /**
     * A selection and its items.
     */
    record Selected(List<ViewHit> items) implements SelectionIntent {
        /**
         * An empty list stays an empty selection; it is not turned into Idle.
         */
        public Selected {
            // The items are copied into an unmodifiable list, so changes made by the caller
            // afterwards are not seen.
            items = List.copyOf(items);
        }
    }
}
