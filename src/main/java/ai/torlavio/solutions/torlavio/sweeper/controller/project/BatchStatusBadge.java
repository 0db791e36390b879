/*
 * Turns a progress value into a small styled Label pill for batch and file status, picking the
 * text and a CSS class for each case. pill branches on the ProgressInfo variant and builds the
 * Label through badge, using label and styleClass to map a BatchState to its text and class;
 * blockedTooltip is also visible to other classes in the package.
 */
package ai.torlavio.solutions.torlavio.sweeper.controller.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchState;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.FileStep;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ProgressInfo;

import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
final class BatchStatusBadge {

    /**
     * The switch has no default, so a new BatchState constant must be mapped here and in
     * styleClass or the switch expression stops compiling; a null state throws.
     */
    private static String label(BatchState state) {
        return switch (state) {
            case PENDING -> "W kolejce";
            case SCANNING -> FileStep.SCANNING.word();
            case AWAITING_REVIEW -> "Do weryfikacji";
            case DONE -> "Zanonimizowano";
            case ERROR -> "Błąd";
        };
    }

    static Label pill(ProgressInfo status) {
        if (status instanceof ProgressInfo.MessageProgress blocked) {
            // A blocked item gets the queued look and carries the block reason in its tooltip.
            var pill = badge("Zablokowany", "badge-queued");
            pill.setTooltip(blockedTooltip(blocked.text()));
            return pill;
        }
        if (status instanceof ProgressInfo.FileProgress current) {
            return badge(current.file().word(), styleClass(BatchState.SCANNING));
        }
        if (status instanceof ProgressInfo.BatchProgress concluded) {
            return badge(label(concluded.batch()), styleClass(concluded.batch()));
        }
        // Reached for any other variant and for a null status, since instanceof is false for null.
        return badge("Do dopasowania", "badge-queued");
    }

    private static Label badge(String text, String style) {
        var pill = new Label(text);
        // setAll drops the Label's default label style class, so only status-badge and the given
        // class apply.
        pill.getStyleClass().setAll("status-badge", style);
        return pill;
    }

    static Tooltip blockedTooltip(String reason) {
        var tooltip = new Tooltip(reason);
        tooltip.getStyleClass().add("blocked-tooltip");
        return tooltip;
    }

    static String styleClass(BatchState state) {
        return switch (state) {
            case PENDING -> "badge-queued";
            case SCANNING -> "badge-scanning";
            case AWAITING_REVIEW -> "badge-review";
            case DONE -> "badge-done";
            case ERROR -> "badge-error";
        };
    }
}
