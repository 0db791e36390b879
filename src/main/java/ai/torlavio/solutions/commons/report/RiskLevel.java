package ai.torlavio.solutions.commons.report;

import java.io.Serializable;

import lombok.Getter;

/**
 * Risk of a scanned item, one constant per result class 0 to 3 that the searches compute; the value
 * round-trips through fromValue.
 */
@Getter
public enum RiskLevel implements Serializable {

    NONE(0),
    LOW(1),
    MEDIUM(2),
    HIGH(3);

    private final int value;

    RiskLevel(int value) {
        this.value = value;
    }

    /**
     * Inverse of getValue, for example fromValue(3) gives HIGH.
     */
    public static RiskLevel fromValue(int value) {
        // Linear search over the four constants.
        for (RiskLevel level : values()) {
            if (level.value == value) {
                return level;
            }
        }
        // A value outside 0 to 3 throws rather than giving null.
        throw new IllegalArgumentException("Unknown risk level: " + value);
    }
}
