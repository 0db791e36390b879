package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;

import java.util.List;

/**
 * The view state.
 */
public sealed interface ViewState2 {
    /**
     * No box and no selection.
     */
    record Idle() implements ViewState2 {
    }

    /**
     * A box and its items.
     */
    record Highlighted(BoxState box, List<ViewHit> items) implements ViewState2 {
        public Highlighted {
            // The items are copied into an unmodifiable list, so changes made by the caller
            // afterwards are not seen.
            items = List.copyOf(items);
        }
    }

    /**
     * A selection and its items.
     */
    record Selected(List<ViewHit> items) implements ViewState2 {
        public Selected {
            // The items are copied into an unmodifiable list, so changes made by the caller
            // afterwards are not seen.
            items = List.copyOf(items);
        }
    }
}
