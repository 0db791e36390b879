/*
 * Maps the outcomes TRUE, FALSE and BLOCKED to fixed int values 0, 1 and 2.
 */
package com.torlavio.ai;

import lombok.Getter;

public enum Outcomes {
    TRUE(0), FALSE(1), BLOCKED(2);

    @Getter
    private final int value;
    Outcomes(int value) {
        this.value = value;
    }
}
