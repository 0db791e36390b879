/*
 * Builds a two-column grid of check boxes, one per offered type, sorted by label and ignoring
 * case. Boxes start checked for types in the selected set, and types not offered get no box.
 * Callers read the result back through selected().
 */
package ai.torlavio.solutions.torlavio.sweeper.controller.project;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.ui.BetaTypeMark;
import ai.torlavio.solutions.torlavio.sweeper.util.PiTypeLabels;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.control.CheckBox;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

final class TypeChecklist {

    private final Map<PiType, CheckBox> boxes = new EnumMap<>(PiType.class);

    private final GridPane grid = new GridPane();

    TypeChecklist(Set<PiType> offered, Set<PiType> selected) {
        List<PiType> sorted = new ArrayList<>(offered);
        sorted.sort((a, b) -> PiTypeLabels.labelOf(a).compareToIgnoreCase(PiTypeLabels.labelOf(b)));
        grid.setHgap(10);
        grid.setVgap(6);
        // The i-th sorted type goes to column i % 2, row i / 2. With five types that gives rows 0
        // to 2, and the fifth sits alone in column 0.
        for (int i = 0; i < sorted.size(); i++) {
            PiType type = sorted.get(i);
            CheckBox box = new CheckBox(PiTypeLabels.labelOf(type));
            box.getStyleClass().add("config-check");
            box.setSelected(selected.contains(type));
            BetaTypeMark.markIfBeta(box, type);
            box.setMaxWidth(Double.MAX_VALUE);
            GridPane.setHgrow(box, Priority.ALWAYS);
            boxes.put(type, box);
            grid.add(box, i % 2, i / 2);
        }
    }

    GridPane grid() {
        return grid;
    }

    /**
     * Reports only offered types, in enum order. A fresh EnumSet is built on each call, so later
     * clicks do not change a set already returned.
     */
    Set<PiType> selected() {
        EnumSet<PiType> result = EnumSet.noneOf(PiType.class);
        boxes.forEach((type, box) -> {if (box.isSelected()) {result.add(type);}});
        return result;
    }

    void setAll(boolean on) {
        boxes.values().forEach(box -> box.setSelected(on));
    }
}
