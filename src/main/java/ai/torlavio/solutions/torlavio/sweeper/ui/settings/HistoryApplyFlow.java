package ai.torlavio.solutions.torlavio.sweeper.ui.settings;

import ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.history.HistoryDeletion;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.history.Listing;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

/**
 * The Apply behaviour of the history section: asks for the confirmations the two plans call for, then saves.
 *
 * Holds no state apart from its collaborators.
 */
@RequiredArgsConstructor
final class HistoryApplyFlow {

    private final Supplier<HistoryDeletion> capsPlan;
    private final Supplier<Listing> switchPlan;
    private final Surface surface;

    /**
     * The UI-side effects, one method per thing the flow may do.
     */
    interface Surface {
        /** Whether Apply must stop here. */
        boolean refusesNumbers();

        /** Show a planner's message instead of going on. */
        void say(String message);

        /**
         * Save all settings.
         *
         * @return whether saving succeeded
         */
        boolean saveAll();

        /**
         * proceed continues the Apply chain once the user agrees; saveBefore saves first and
         * reports whether to go on.
         */
        void askSwitchOff(List<ArchiveEntry> entries, Runnable proceed, BooleanSupplier saveBefore);

        /**
         * trim runs only after the user agrees to the new caps.
         */
        void askNewCaps(List<ArchiveEntry> entries, Runnable trim);

        /** Carry out a trim the user already agreed to. */
        void trimToCaps();
    }

    /** Run the whole confirmation chain — the off switch first, then the caps. */
    void run() {
        // false means the switch-off question has not been answered yet.
        proceed(false);
    }

    private void proceed(boolean switchAnswered) {
        if (surface.refusesNumbers()) {
            return;
        }
        // The caps plan is read afresh on every pass, so it reflects the fields as they are after
        // the switch dialog.
        var deletion = capsPlan.get();
        if (deletion instanceof HistoryDeletion.Busy busy) {
            surface.say(busy.message());
            return;
        }
        if (!switchAnswered) {
            var listing = switchPlan.get();
            if (listing instanceof Listing.Blocked blocked) {
                surface.say(blocked.message());
                return;
            }
            if (listing instanceof Listing.Entries entries) {
                // Once confirmed, the chain starts over with the switch answered, so the number
                // and busy checks run again.
                surface.askSwitchOff(entries.entries(), () -> proceed(true), this::saveBeforeClearing);
                return;
            }
        }
        // The caps are asked about only once the switch needs no answer.
        if (deletion instanceof HistoryDeletion.Deletion pending) {
            surface.askNewCaps(pending.entries(), () -> {
                // The numbers are checked again when the user agrees, since they may have changed
                // while the dialog was open. Trimming is skipped if saving fails.
                if (!surface.refusesNumbers() && surface.saveAll()) {
                    surface.trimToCaps();
                }
            });
            return;
        }
        // Nothing to confirm: just save.
        surface.saveAll();
    }

    /**
     * Saves before the history is cleared; {@code false} when Apply must stop.
     */
    private boolean saveBeforeClearing() {
        if (surface.refusesNumbers()) {
            return false;
        }
        // The result of saving is ignored here; only refused numbers stop the clear.
        surface.saveAll();
        return true;
    }
}
