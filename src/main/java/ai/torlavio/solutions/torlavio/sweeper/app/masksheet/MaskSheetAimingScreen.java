package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import java.util.List;
import java.util.function.Consumer;

/**
 * The screen on which the user aims at the places a mask sheet must cover.
 */
@FunctionalInterface
public interface MaskSheetAimingScreen {

    /**
     * Offers {@code subjects} for aiming and reports the approved aims in
     * {@code onApproved}; {@code onCancel} runs instead if the user abandons them.
     */
    void open(List<AimSubject> subjects, Consumer<ApprovedAims> onApproved, Runnable onCancel);
}
