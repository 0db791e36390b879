/*
 * A menu entry: the label to show and the action run when chosen.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.menu;

public interface ContextMenuCommand {

    String getLabel();

    void execute();

}
