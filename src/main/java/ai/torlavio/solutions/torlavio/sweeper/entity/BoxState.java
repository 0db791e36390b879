/*
 * Review state of a box. next toggles between approved and rejected and sends indeterminate to
 * approved. mostProtective prefers approved, then indeterminate, then rejected.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity;

public enum BoxState {
    INDETERMINATE,
    APPROVED,
    REJECTED;

    public BoxState next() {
        return switch (this) {
            case INDETERMINATE, REJECTED -> APPROVED;
            case APPROVED -> REJECTED;
        };
    }

    public BoxState mostProtective(BoxState other) {
        if (this == APPROVED || other == APPROVED) {
            return APPROVED;
        }
        if (this == INDETERMINATE || other == INDETERMINATE) {
            return INDETERMINATE;
        }
        return REJECTED;
    }
}
