package ai.torlavio.solutions.torlavio.sweeper.ui.menu;

import ai.torlavio.solutions.torlavio.sweeper.ui.action.ActionCommand;

import java.util.List;

/**
 * How far a rectangle's effect reaches: a command for this page, and optionally one for every
 * page.
 */
public record HereOrEverywhere(ActionCommand here, ActionCommand everywhere) {
    /**
     * A null everywhere command means the rectangle acts on this page only.
     */
    public boolean repeats() {
        return everywhere != null;
    }

    /** The one command under the bare verb, or both commands with the verb spelled after the reach. */
    public List<RectChoice> labelled(String verb) {
        // With one reach the bare verb suffices; with two, the suffix tells them apart, e.g.
        // "Wyłącz na tej stronie".
        if (!repeats()) {
            return List.of(new RectChoice(verb, here));
        }
        return List.of(
                new RectChoice(verb + " na tej stronie", here),
                new RectChoice(verb + " na wszystkich stronach", everywhere));
    }
}
