/*
 * Turns ContextMenuCommands into a JavaFX ContextMenu styled with WIDE_MENU, one MenuItem per
 * command labelled by getLabel and running execute when chosen.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.menu;

import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

public class ContextMenuBuilder {

    /** The style class put on every menu this builder makes. */
    public static final String WIDE_MENU = "annotation-menu";

    public ContextMenu build(List<ContextMenuCommand> commands) {
        // A single group, so no dividers appear.
        return buildGrouped(List.of(commands));
    }

    /**
     * One menu, groups told apart by a divider; empty groups are skipped.
     */
    public ContextMenu buildGrouped(List<List<ContextMenuCommand>> groups) {
        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add(WIDE_MENU);
        for (List<ContextMenuCommand> commands : groups) {
            if (commands.isEmpty()) continue;
            // A divider goes only between non-empty groups: groups [a], [], [b, c] give a,
            // divider, b, c.
            if (!menu.getItems().isEmpty()) menu.getItems().add(new SeparatorMenuItem());
            for (ContextMenuCommand command : commands) {
                // The label is read once here, so a label that reflects state, such as a check
                // mark, shows the state as of building.
                MenuItem item = new MenuItem(command.getLabel());
                item.setOnAction(e -> command.execute());
                menu.getItems().add(item);
            }
        }
        return menu;
    }

}
