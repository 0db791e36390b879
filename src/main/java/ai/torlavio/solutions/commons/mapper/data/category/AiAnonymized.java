/*
 * Marks a hit as found by automatic anonymization: its category is always AI_ANONYMIZED and it
 * carries no origin.
 */
package ai.torlavio.solutions.commons.mapper.data.category;

import ai.torlavio.solutions.commons.mapper.data.origin.Origin;

import java.util.Optional;

public final class AiAnonymized implements IHitCategory {

    @Override
    public Category getCategory() {
        return Category.AI_ANONYMIZED;
    }

    @Override
    public Optional<Origin> getSource() {
        return Optional.empty();
    }
}
