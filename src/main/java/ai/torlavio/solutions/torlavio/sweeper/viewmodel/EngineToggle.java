/*
 * Describes the engine's start/stop button for a scheduler phase: which action it offers, whether
 * it can be clicked, and the icon classes and Polish label to show. While the scheduler is
 * starting or running the button offers STOP, and otherwise START. It is disabled during the
 * STARTING and STOPPING transitions. A null phase gives an enabled START button.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import java.util.List;

public record EngineToggle(Intent intent, boolean enabled) {

    private static final String ICON_PLAY = "icon-play";
    private static final String ICON_STOP = "icon-stop";
    public static final List<String> ICON_CLASSES = List.of(ICON_PLAY, ICON_STOP);

    private static final String FA_PLAY = "fas-play";
    private static final String FA_STOP = "fas-stop";

    public static EngineToggle of(SchedulerPhase phase) {
        if (phase == null) return new EngineToggle(Intent.START, true);
        return new EngineToggle(intentFor(phase), !phase.isInTransition());
    }

    private static Intent intentFor(SchedulerPhase phase) {
        return switch (phase) {
            case STARTING, RUNNING -> Intent.STOP;
            case STOPPED, STOPPING -> Intent.START;
        };
    }

    public String faIcon() {
        return intent == Intent.STOP ? FA_STOP : FA_PLAY;
    }

    public String iconClass() {
        return intent == Intent.STOP ? ICON_STOP : ICON_PLAY;
    }

    public String label() {
        return intent == Intent.STOP ? "Zatrzymaj silnik" : "Uruchom silnik";
    }

    public enum Intent {START, STOP}

}
