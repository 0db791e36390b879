package ai.torlavio.solutions.torlavio.sweeper.ui.table;

import java.util.Objects;

import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Text;

/**
 * A table cell for a single string value that cuts long text in the middle instead of at the end,
 * carrying the whole string behind a tooltip whenever it has been cut.
 *
 * <p>It does not wrap, so every row stays one line high, and it keeps both the start and the end
 * of the value visible.
 */
public final class MiddleCutCell<S> extends TableCell<S, String> {

    public static final String ELLIPSIS = "…";

    private final Tooltip whole = new Tooltip();

    public MiddleCutCell() {
        setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
        setEllipsisString(ELLIPSIS);
    }

    @Override
    protected void updateItem(String value, boolean empty) {
        super.updateItem(value, empty);
        // An empty cell shows no text even if a value is passed with it.
        setText(empty ? null : value);
        // Kept current even while the value fits: whether it is cut is decided at layout time.
        whole.setText(empty ? null : value);
    }

    /** Whether the cell is showing less than the whole value, i.e. whether a tooltip adds anything. */
    public boolean isCut() {
        // The text node holds what is actually shown, ellipsis included.
        return getText() != null
                && (lookup(".text") instanceof Text shown && !Objects.equals(shown.getText(), getText()));
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // The tooltip is shown only while the value is cut, and set only when that changes.
        Tooltip expected = isCut() ? whole : null;
        if (getTooltip() != expected) {
            // Setting the tooltip on every layout pass would replace it each time; comparing first
            // leaves it alone.
            setTooltip(expected);
        }
    }
}
