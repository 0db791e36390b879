/*
 * Keeps three read-only values over a list of boxes: how many are selected, how many of those are
 * approved, and whether all selected ones are approved. The list comes from a supplier that is
 * read afresh on every recount. watch hooks a box's state and selection so that any change
 * triggers a recount. Boxes that were never watched only show up in the counts when recount is
 * called for another reason.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;

import java.util.List;
import java.util.function.Supplier;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;

public final class ApprovalCounter {

    private final Supplier<List<BoxEntry>> boxes;
    private final ReadOnlyBooleanWrapper allApproved = new ReadOnlyBooleanWrapper();
    private final ReadOnlyIntegerWrapper approvedCount = new ReadOnlyIntegerWrapper();
    private final ReadOnlyIntegerWrapper totalCount = new ReadOnlyIntegerWrapper();

    public ApprovalCounter(Supplier<List<BoxEntry>> boxes) {
        this.boxes = boxes;
    }

    public ReadOnlyBooleanProperty allApprovedProperty() {
        return allApproved.getReadOnlyProperty();
    }

    public ReadOnlyIntegerProperty approvedCountProperty() {
        return approvedCount.getReadOnlyProperty();
    }

    public ReadOnlyIntegerProperty totalCountProperty() {
        return totalCount.getReadOnlyProperty();
    }

    public void watch(BoxEntry box) {
        box.stateProperty().addListener((o, a, b) -> recount());
        box.selectedProperty().addListener((o, a, b) -> recount());
    }

    // Counts only selected boxes.
    public void recount() {
        int approved = 0;
        int total = 0;
        for (BoxEntry entry : boxes.get()) {
            if (!entry.isSelected()) continue;
            total++;
            if (entry.getState() == BoxState.APPROVED) approved++;
        }
        approvedCount.set(approved);
        totalCount.set(total);
        // False when nothing is selected, so an empty or fully deselected list never counts as all
        // approved; for example, 3 of 3 gives true and 0 of 0 gives false.
        allApproved.set(total > 0 && approved == total);
    }

}
