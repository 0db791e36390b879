package ai.torlavio.solutions.torlavio.sweeper.ui.action;

/**
 * Typ akcji na dokumencie.
 */
public enum ActionType {
    ADD,           // Dodanie boxa
    REMOVE,        // Usunięcie boxa
    /**
     * Only this type uses the before and after states.
     */
    STATE_CHANGE   // Zmiana stanu boxa
}
