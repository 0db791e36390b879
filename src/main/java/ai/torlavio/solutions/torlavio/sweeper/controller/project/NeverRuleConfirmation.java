/*
 * Watches a review-rule combo and, when the newly selected rule maps to a skip-review path, shows
 * a destructive confirmation card in the modal overlay. Accepting keeps the new rule. Rejecting,
 * or the overlay being hidden any other way, selects again the rule picked before, or the default
 * rule when there was none. A one-shot visibility listener and a shared accepted flag decide, once
 * the overlay hides, whether that restore happens.
 */
package ai.torlavio.solutions.torlavio.sweeper.controller.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ReviewRule;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.DestructiveConfirmCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ReviewPath;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ComboBox;

/**
 * Asks for confirmation when a review rule that skips review is picked in the combo, and puts the
 * previous rule back unless the user accepts.
 */
final class NeverRuleConfirmation {

    private NeverRuleConfirmation() {}

    static void guard(ModalOverlay modalOverlay, ComboBox<ReviewRule> combo,
                      Function<ReviewRule, DestructiveConfirmCardController.Content> content) {
        // The listener runs on every selection change, restores included; a restored rule whose
        // path is not SkipReview asks nothing.
        combo.getSelectionModel().selectedItemProperty().addListener((obs, was, is) -> {
            if (ReviewPath.forRule(is) instanceof ReviewPath.SkipReview skip) {
                ask(modalOverlay, combo, was, content.apply(skip.rule()));
            }
        });
    }

    private static void ask(ModalOverlay modalOverlay, ComboBox<ReviewRule> combo,
                            ReviewRule previous, DestructiveConfirmCardController.Content content) {
        // previous is null when the combo had no selection before this pick, so the default rule
        // is what gets put back.
        ReviewRule restored = previous == null ? ReviewRule.defaultRule() : previous;

        Runnable reject = () -> {
            modalOverlay.hide();
            ConfigCombos.selectSameVariant(combo, restored);
        };

        // Set only by the accept action and read by the visibility listener when the overlay
        // hides.
        AtomicBoolean accepted = new AtomicBoolean(false);
        // Closing the overlay any other way than accepting also restores the previous rule.
        modalOverlay.visibleProperty().addListener(new ChangeListener<>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observed, Boolean was, Boolean showing) {
                // Changes to shown, or to null, are ignored; only becoming hidden settles the
                // question.
                if (!Boolean.FALSE.equals(showing)) return;
                // Removing itself keeps each question's listener to a single run, so listeners
                // from earlier questions do not pile up on the overlay.
                modalOverlay.visibleProperty().removeListener(this);
                if (!accepted.get()) ConfigCombos.selectSameVariant(combo, restored);
            }
        });

        // The flag is set before hide() so the visibility listener sees the acceptance and leaves
        // the new rule selected.
        modalOverlay.show(DestructiveConfirmCardController.load(content, () -> {
            accepted.set(true);
            modalOverlay.hide();
        }, reject));
    }
}
