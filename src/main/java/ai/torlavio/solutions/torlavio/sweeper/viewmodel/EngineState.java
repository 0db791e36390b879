/*
 * Maps the scheduler phase, plus whether a file is being handled, to a display state with a Polish
 * label and a CSS class name. A null phase counts as PAUSED. RUNNING becomes PROCESSING when a
 * file is in action and WAITING otherwise.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
public enum EngineState {

    PAUSED("Wstrzymany", "engine-paused"),
    STARTING("Uruchamianie", "engine-starting"),
    WAITING("Oczekuje", "engine-waiting"),
    PROCESSING("Przetwarzanie", "engine-processing"),
    STOPPING("Zatrzymywanie", "engine-stopping");

    private final String label;
    private final String cssClass;

    public static EngineState of(SchedulerPhase phase, boolean fileInAction) {
        if (phase == null) return PAUSED;
        return switch (phase) {
            case STOPPED -> PAUSED;
            case STARTING -> STARTING;
            case RUNNING -> fileInAction ? PROCESSING : WAITING;
            case STOPPING -> STOPPING;
        };
    }

}
