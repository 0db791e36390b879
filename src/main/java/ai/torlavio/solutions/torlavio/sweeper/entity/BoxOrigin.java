/*
 * Where a box came from. Only MASK_SHEET and TEMPLATE count as laid by a cover plan.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity;

public enum BoxOrigin {
    MANUAL,
    OCR,
    OCR_SUGGESTION,
    MASK_SHEET,
    TEMPLATE;

    public boolean isLaidByCoverPlan() {
        return this == MASK_SHEET || this == TEMPLATE;
    }
}
