/*
 * Marks a hit laid by a mask sheet: its category is MASK_SHEET, counted by isLaidByCoverPlan, and
 * its origin is always empty.
 */
package ai.torlavio.solutions.commons.mapper.data.category;

import ai.torlavio.solutions.commons.mapper.data.origin.Origin;

import java.util.Optional;

public final class MaskSheetAnonymization implements IHitCategory {

    @Override
    public Category getCategory() {
        return Category.MASK_SHEET;
    }

    @Override
    public Optional<Origin> getSource() {
        return Optional.empty();
    }
}
