package ai.torlavio.solutions.torlavio.sweeper.ui.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.paint.Color;
import javafx.util.Duration;

/**
 * A table whose freshly moved row must be seen and selected: scrolled into view, selected so that
 * Up/Down continue from it rather than jump to the top row, and marked in a colour that fades out.
 */
public final class ReorderableTable<T> {

    private static final Color MOVED = Color.web("#eee9fb");
    private static final Color SELECTED = Color.web("#f6f5fd");

    private static final Duration FADE = Duration.seconds(1);

    private final TableView<T> table;
    private final Function<T, ?> key;

    private final List<TableRow<T>> rows = new ArrayList<>();
    /** 0.0 paints the moved colour, 1.0 the selected one; animated from 0 to 1. */
    private final DoubleProperty fade = new SimpleDoubleProperty(1);

    /** The key of the moved row, or {@code null} once the mark has faded. */
    private Object highlighted;
    private Timeline fading;

    public ReorderableTable(TableView<T> table, Function<T, ?> key) {
        this.table = Objects.requireNonNull(table, "table");
        this.key = Objects.requireNonNull(key, "key");
        // Every fade step repaints all claimed rows, so the colour moves smoothly.
        fade.addListener((o, was, now) -> rows.forEach(this::paint));
    }

    /** Claims a row cell of the table, so that it paints and repaints with the moved row. */
    public void decorate(TableRow<T> row) {
        rows.add(row);
        // Cells are reused, so a row repaints whenever it takes a different item, gaining or
        // losing the mark.
        row.itemProperty().addListener((o, was, now) -> paint(row));
    }

    /** Scrolls to, selects and marks the row with the given key; no-op if it is no longer listed. */
    public void showMoved(Object movedKey) {
        int index = select(movedKey);
        if (index < 0) {
            return;
        }
        RowInView.reveal(table, index);
        highlighted = movedKey;
        // A second move restarts the fade, so two timelines never write the fade value at once.
        if (fading != null) {
            fading.stop();
        }
        fade.set(0);
        rows.forEach(this::paint);
        fading = new Timeline(new KeyFrame(FADE, new KeyValue(fade, 1)));
        // Clearing the key when the fade ends removes the inline style, so the theme's selected
        // colour shows again.
        fading.setOnFinished(e -> {
            highlighted = null;
            rows.forEach(this::paint);
        });
        fading.play();
    }

    /** Selects the row with the given key; {@code -1} and no change if there is none. */
    public int select(Object selectedKey) {
        // A null key never matches, so it returns -1 and leaves the selection as it was.
        return selectedKey == null ? -1 : selectFirst(item -> selectedKey.equals(key.apply(item)));
    }

    /**
     * Selects the row with the given key, or failing that the first row matching {@code fallback};
     * {@code -1} and no change if neither matches.
     */
    public int select(Object selectedKey, Predicate<T> fallback) {
        int chosen = select(selectedKey);
        return chosen >= 0 ? chosen : selectFirst(fallback);
    }

    private int selectFirst(Predicate<T> wanted) {
        List<T> items = table.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (wanted.test(items.get(i))) {
                table.getSelectionModel().clearAndSelect(i);
                // Focus follows selection, so keyboard navigation continues from the selected row.
                table.getFocusModel().focus(i);
                return i;
            }
        }
        return -1;
    }

    /** The key of the selected row, or {@code null} when nothing is selected. */
    public Object selectedKey() {
        T selected = table.getSelectionModel().getSelectedItem();
        return selected == null ? null : key.apply(selected);
    }

    private void paint(TableRow<T> row) {
        T item = row.getItem();
        boolean moved = highlighted != null && item != null && highlighted.equals(key.apply(item));
        // An empty style hands the row back to the stylesheet.
        row.setStyle(moved ? "-fx-background-color: " + shade(fade.get()) + ";" : "");
    }

    /** Between the two shades; {@code fade} 0.0 is the moved (lavender) one, 1.0 the selected one. */
    static String shade(double fade) {
        Color c = MOVED.interpolate(SELECTED, fade);
        // Channels run 0.0 to 1.0 and are scaled to 0 to 255, so a red of 1.0 gives ff.
        return String.format("#%02x%02x%02x",
                Math.round(c.getRed() * 255), Math.round(c.getGreen() * 255), Math.round(c.getBlue() * 255));
    }
}
