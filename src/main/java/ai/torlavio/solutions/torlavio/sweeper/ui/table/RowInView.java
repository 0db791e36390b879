package ai.torlavio.solutions.torlavio.sweeper.ui.table;

import javafx.scene.control.TableView;
import javafx.scene.control.skin.VirtualFlow;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

/**
 * Brings a row on screen if a table has scrolled past it: a change to the items does not scroll
 * the table to follow a moved row.
 */
@UtilityClass
@Slf4j
public class RowInView {

    /** Scrolls the table's virtual flow so that the row is visible. */
    public static void reveal(TableView<?> table, int row) {
        // A table that is not laid out yet has no bounds to scroll by.
        table.layout();
        if (table.lookup(".virtual-flow") instanceof VirtualFlow flow) {
            flow.scrollTo(row);
            // A second layout lets the flow settle on its new position before the row is used.
            table.layout();
        } else {
            log.warn("The table has no virtual flow to scroll; row {} may be out of view.", row);
        }
    }
}
