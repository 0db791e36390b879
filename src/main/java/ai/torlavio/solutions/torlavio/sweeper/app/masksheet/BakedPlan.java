package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.ui.action.ActionCommand;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet.MaskSheetSummaries;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A baked template fit: the command that lays it, the ids of the regions left off every page, and
 * the regions' numbering.
 */
public record BakedPlan(ActionCommand command, List<String> offPageIds, Map<String, Integer> numbering) {

    public BakedPlan {
        offPageIds = List.copyOf(offPageIds);
        numbering = Map.copyOf(numbering);
    }

    /** The sentence for what was left off every page, or empty when nothing was. */
    public Optional<String> notLaid() {
        String notes = MaskSheetSummaries.outsideNote(numbering, offPageIds);
        // cutNotes returns an empty string when nothing was left off, and that is mapped to an
        // empty Optional.
        return notes.isEmpty() ? Optional.empty() : Optional.of(notes);
    }
}
