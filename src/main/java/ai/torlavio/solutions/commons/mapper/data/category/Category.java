/*
 * Kinds of anonymization hit that IHitCategory implementations report.
 */
package ai.torlavio.solutions.commons.mapper.data.category;

public enum Category {

    AI_ANONYMIZED,
    REVIEW,
    MANUAL_ANONYMIZATION,
    MASK_SHEET,
    DOCUMENT_TEMPLATE;

    /**
     * True only for MASK_SHEET and DOCUMENT_TEMPLATE; every other constant gives false.
     */
    public boolean isLaidByCoverPlan() {
        return this == MASK_SHEET || this == DOCUMENT_TEMPLATE;
    }
}
