/*
 * Turns a user action on a box into an action run through the shared action history, which keeps
 * it undoable. Manual annotation boxes are removed; every other box moves to the next value of its
 * state.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.box;

import ai.torlavio.solutions.torlavio.sweeper.controller.action.ActionHistoryController;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.Action;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.ActionType;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.AnnotationBox;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.BoxEntry;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class BoxActionHandler {

    private final ActionHistoryController actionHistory;

    public void applyAction(BoxEntry box,DocumentTree tree){
        // A null box is ignored without touching the history.
        if(box == null) return;
        if (box instanceof AnnotationBox ab && ab.isManual()) {
            // Removal records the current state as both before and after, because only the
            // annotation goes away and its state is unchanged.
            final var action = new Action(ActionType.REMOVE,ab.annotation(), box.getState(), box.getState());
            actionHistory.perform(action,tree);
        } else {
            final var action = Action.stateChange(box, box.getState(), box.getState().next());
            // When stateChange yields no action, nothing is recorded in the history.
            if (action == null) return;
            actionHistory.perform(action, tree);
        }
    }
}
