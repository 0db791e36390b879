/*
 * Two-valued hit scale tied to a boolean, where MULTIPLE is true and SINGLE is false.
 */
package ai.torlavio.solutions.commons.report;

import java.io.Serializable;

import lombok.Getter;

@Getter
public enum HitScale implements Serializable {

    SINGLE(false),
    MULTIPLE(true);

    /**
     * Lombok names the getter isValue because the field is a primitive boolean.
     */
    private final boolean value;

    HitScale(boolean value) {
        this.value = value;
    }

    public boolean isSingle() {
        return this == SINGLE;
    }

    public boolean isMultiple() {
        return this == MULTIPLE;
    }

    /**
     * Inverse of the stored flag: fromBoolean(true) gives MULTIPLE, so fromBoolean(x).isValue()
     * always equals x.
     */
    public static HitScale fromBoolean(boolean value) {
        return value ? MULTIPLE : SINGLE;
    }
}
