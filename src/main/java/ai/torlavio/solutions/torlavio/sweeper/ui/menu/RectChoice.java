package ai.torlavio.solutions.torlavio.sweeper.ui.menu;

import ai.torlavio.solutions.torlavio.sweeper.ui.action.ActionCommand;

/**
 * One labelled choice the context menu offers for a rectangle: the label shown and the command
 * performed.
 */
public record RectChoice(String label, ActionCommand command) {
}
