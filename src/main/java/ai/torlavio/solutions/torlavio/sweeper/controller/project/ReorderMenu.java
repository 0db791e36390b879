/*
 * Builds the move items for an overflow menu: four items keyed by ListMove plus a note item.
 * refresh asks the decision supplier for a new ReorderDecision, enables only the moves it allows
 * and shows its note when there is one. followedBy places the moves, the note and a separator
 * ahead of other actions. forRow builds a menu whose decision and moves both look up the opened
 * row's key when they run.
 */
package ai.torlavio.solutions.torlavio.sweeper.controller.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ListMove;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.DrawerOverflowMenu;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.MenuShortcut;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ReorderDecision;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

final class ReorderMenu {

    private final CustomMenuItem note;
    private final Label noteText;
    /**
     * EnumMap iterates in ListMove declaration order, so the menu order and forEach follow the
     * enum, not the order of the put calls.
     */
    private final Map<ListMove, MenuItem> moves = new java.util.EnumMap<>(ListMove.class);
    private final Supplier<ReorderDecision> decision;

    ReorderMenu(Supplier<ReorderDecision> decision, Consumer<ListMove> onMove) {
        // Without a given width the note measures its height against its preferred width, so wrapped
        // text is not cut to a single line.
        noteText = new Label() {
            @Override
            protected double computePrefHeight(double width) {
                return super.computePrefHeight(width < 0 ? getPrefWidth() : width);
            }
        };
        note = DrawerOverflowMenu.note(noteText);
        moves.put(ListMove.UP, DrawerOverflowMenu.item("Przesuń w górę", "fas-angle-up", MenuShortcut.MOVE_UP));
        moves.put(ListMove.DOWN, DrawerOverflowMenu.item("Przesuń w dół", "fas-angle-down", MenuShortcut.MOVE_DOWN));
        moves.put(ListMove.TO_TOP, DrawerOverflowMenu.item("Przesuń na początek", "fas-angle-double-up",
                MenuShortcut.MOVE_TO_TOP));
        moves.put(ListMove.TO_BOTTOM, DrawerOverflowMenu.item("Przesuń na koniec", "fas-angle-double-down",
                MenuShortcut.MOVE_TO_BOTTOM));
        // Each item sends its own move to onMove; the callback does not recheck the decision, so a
        // disabled item is the only guard.
        moves.forEach((move, item) -> item.setOnAction(e -> onMove.accept(move)));
        this.decision = decision;
    }

    /** The moves and the note, a separator, then the actions given. */
    List<MenuItem> followedBy(List<MenuItem> actions) {
        List<MenuItem> items = new ArrayList<>(moves.values());
        // The note is always in the list; refresh decides whether it is visible.
        items.add(note);
        items.add(new SeparatorMenuItem());
        items.addAll(actions);
        return items;
    }

    /**
     * A menu for the row that was opened. When no row is opened, the empty decision is used and no
     * move is made.
     */
    static <K> ReorderMenu forRow(Supplier<Optional<K>> opened,
                                  Function<K, ReorderDecision> decide,
                                  java.util.function.BiConsumer<K, ListMove> onMove) {
        // opened.get() runs separately in each lambda, so both use the key current at call time;
        // with no key the empty decision is used and a move does nothing.
        return new ReorderMenu(
                () -> opened.get().map(decide).orElseGet(ReorderDecision::emptyDecision),
                move -> opened.get().ifPresent(key -> onMove.accept(key, move)));
    }

    void refresh() {
        ReorderDecision decision = this.decision.get();
        // For example, a decision that allows only DOWN and TO_BOTTOM leaves UP and TO_TOP
        // disabled.
        moves.forEach((move, item) -> item.setDisable(!decision.allows(move)));
        // Clearing the text when there is no note keeps an earlier note from lingering in the
        // hidden item.
        noteText.setText(decision.optionalNote().orElse(""));
        note.setVisible(decision.optionalNote().isPresent());
    }
}
