package ai.torlavio.solutions.torlavio.sweeper.controller.action;

import ai.torlavio.solutions.torlavio.sweeper.ui.action.ActionCommand;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableBooleanValue;

import lombok.extern.slf4j.Slf4j;

/**
 * Undo/redo stacks for the action history.
 *
 * The redo stack clears whenever a new action is performed. The controller does not hold a
 * document reference; the document is supplied at call time.
 */
@Slf4j
public class ActionHistoryController {

    /**
     * The head of each deque is its top. Every action on the undo stack has been applied and every
     * action on the redo stack has been undone, so one action is never on both.
     */
    private final Deque<ActionCommand> undoStack = new ArrayDeque<>();
    private final Deque<ActionCommand> redoStack = new ArrayDeque<>();

    private final BooleanProperty canUndo = new SimpleBooleanProperty(false);
    private final BooleanProperty canRedo = new SimpleBooleanProperty(false);

    private Runnable onChanged;

    private ObservableBooleanValue readOnly = new SimpleBooleanProperty(false);

    /** @param onChanged fired after every perform, undo and redo. */
    public void setOnChanged(Runnable onChanged) {
        this.onChanged = onChanged;
    }

    /**
     * Flag that blocks every change. While it holds, {@link #perform} is refused and undo and redo
     * do nothing.
     */
    public void setReadOnly(ObservableBooleanValue readOnly) {
        this.readOnly = Objects.requireNonNull(readOnly, "readOnly");
    }

    /** Drops both stacks. */
    public void clear() {
        undoStack.clear();
        redoStack.clear();
        refreshUndoRedoState();
    }

    /** Applies an action and pushes it on the undo stack, dropping the now stale redo history. */
    public boolean perform(ActionCommand action, DocumentTree viewModel) {
        // A refused change is neither applied nor recorded. The stacks, the flags and onChanged
        // stay untouched, and false tells the caller it was dropped.
        if (readOnly.get()) {
            log.warn(
                    "A change reached the history for a read-only document; the control that"
                            + " offered it should have been disabled.");
            return false;
        }
        // The action is applied before it is pushed, so if apply throws, nothing is recorded and
        // the redo history survives.
        action.apply(viewModel);
        undoStack.push(action);
        redoStack.clear();
        refreshUndoRedoState();
        fireChanged();
        return true;
    }

    /** Rolls back the most recent action, moving it to the redo stack. */
    public void undo(DocumentTree viewModel) {
        // A read-only document or an empty stack makes undo a no-op. No flag changes and no
        // listener fires.
        if (readOnly.get() || undoStack.isEmpty()) {
            return;
        }
        ActionCommand action = undoStack.pop();
        action.undo(viewModel);
        redoStack.push(action);
        // The flags are refreshed before the listener runs, so onChanged already sees the new
        // canUndo and canRedo.
        refreshUndoRedoState();
        fireChanged();
    }

    /** Reapplies the most recently undone action, moving it back to the undo stack. */
    public void redo(DocumentTree viewModel) {
        if (readOnly.get() || redoStack.isEmpty()) {
            return;
        }
        ActionCommand action = redoStack.pop();
        action.apply(viewModel);
        undoStack.push(action);
        refreshUndoRedoState();
        fireChanged();
    }

    private void fireChanged() {
        if (onChanged != null) {
            onChanged.run();
        }
    }

    public BooleanProperty canUndoProperty() {
        return canUndo;
    }

    public BooleanProperty canRedoProperty() {
        return canRedo;
    }

    /**
     * The flags mirror stack emptiness, so every change to either stack has to be followed by this
     * call.
     */
    private void refreshUndoRedoState() {
        canUndo.set(!undoStack.isEmpty());
        canRedo.set(!redoStack.isEmpty());
    }
}
