/*
 * Maps each ProjectStatus to the Polish text and the CSS style class of its badge. Both switch
 * expressions cover every constant with no default branch, so a new status constant stops
 * compilation until both methods handle it.
 */
package ai.torlavio.solutions.torlavio.sweeper.controller.project;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ProjectStatus;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Lombok makes the no-argument constructor private, so only the static methods are used.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
final class ProjectStatusBadge {

    static String label(ProjectStatus status) {
        return switch (status) {
            case IDLE -> "Brak plików";
            case QUEUED -> "W kolejce";
            case AWAITING_AIM -> "Do dopasowania";
            case AWAITING_SETUP -> "Do zatwierdzenia";
            case BLOCKED -> "Zablokowany";
            case PROCESSING -> "Przetwarzanie";
            case DONE -> "Wszystko gotowe";
            case WAITING -> "Do weryfikacji";
            case ERROR -> "Błąd";
            case SAVED_BY_NEWER_VERSION -> "Z nowszej wersji";
        };
    }

    static String styleClass(ProjectStatus status) {
        return switch (status) {
            case IDLE -> "badge-idle";
            // The four statuses still waiting to run share the queued style, and
            // SAVED_BY_NEWER_VERSION reuses it below.
            case QUEUED, AWAITING_AIM, AWAITING_SETUP, BLOCKED -> "badge-queued";
            case PROCESSING -> "badge-scanning";
            case DONE -> "badge-done";
            case WAITING -> "badge-review";
            case ERROR -> "badge-error";
            case SAVED_BY_NEWER_VERSION -> "badge-queued";
        };
    }
}
