/*
 * Marks a hit laid by a document template: its category is DOCUMENT_TEMPLATE, for which
 * isLaidByCoverPlan is true, and its origin is always empty.
 */
package ai.torlavio.solutions.commons.mapper.data.category;

import ai.torlavio.solutions.commons.mapper.data.origin.Origin;

import java.util.Optional;

public final class DocumentTemplateAnonymization implements IHitCategory {

    @Override
    public Category getCategory() {
        return Category.DOCUMENT_TEMPLATE;
    }

    @Override
    public Optional<Origin> getSource() {
        return Optional.empty();
    }
}
