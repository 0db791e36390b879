package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * The aiming screen's ways of leaving it, and which screen is on display, so that a screen
 * replaced by another one is let go of.
 */
@Slf4j
public final class AimingScreenExits {

    /** The exit of the screen on display right now, if one is. */
    private Exit showing;

    /** One screen's ways of leaving it. */
    @RequiredArgsConstructor
    public final class Exit {

        private final Runnable discard;
        private final Runnable onLeave;
        /**
         * Guards the whole exit, so discard, next and onLeave each run at most once per screen.
         */
        private boolean ended;

        /** Leaves with nothing further to do. */
        public void leave() {
            endWith(() -> {});
        }

        /**
         * Ends the screen: discards, then runs {@code next}, then {@code onLeave}, each even when the
         * one before it throws. A repeat call does nothing at all.
         */
        public void endWith(Runnable next) {
            if (ended) {
                return;
            }
            ended = true;
            // Clears the display only when it still points at this screen, so ending an older
            // screen never forgets a newer one that has been shown since.
            if (showing == this) {
                showing = null;
            }
            // The nested finally blocks make onLeave run even when discard or next throws; the
            // first exception still propagates.
            try {
                discard.run();
            } finally {
                try {
                    next.run();
                } finally {
                    onLeave.run();
                }
            }
        }
    }

    /** One screen's exit: what to discard and what to run once it is left. */
    public Exit forScreen(Runnable discard, Runnable onLeave) {
        return new Exit(discard, onLeave);
    }

    /** The screen of {@code exit} is on display. */
    public void shown(Exit exit) {
        showing = exit;
    }

    /** Something else has taken the screen: the one on display is left. */
    public void replaced() {
        // Calls leave(), which clears showing itself; a second replaced() call then does nothing.
        if (showing != null) {
            log.info("The aiming screen was replaced by another screen; its file is let go of.");
            showing.leave();
        }
    }
}
