/*
 * Runs one RectChoice's command through the undo history and runs the follow-up callback only when
 * history reports the command was performed.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.menu;

import ai.torlavio.solutions.torlavio.sweeper.controller.action.ActionHistoryController;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;

import lombok.RequiredArgsConstructor;

/** Performs one choice a {@link CoverPlanRectMenu} offered. */
@RequiredArgsConstructor
public class CoverPlanRectMenuAction implements ContextMenuCommand {

    private final ActionHistoryController history;
    private final RectChoice choice;
    private final DocumentTree docVM;
    private final Runnable afterChange;

    @Override
    public String getLabel() {
        return choice.label();
    }

    @Override
    public void execute() {
        // A false result from perform skips afterChange, so no follow-up runs for a change that
        // did not happen.
        if (history.perform(choice.command(), docVM)) {
            afterChange.run();
        }
    }

}
