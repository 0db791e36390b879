/*
 * Marks a hit anonymized by hand, keeping the ManualOrigin it was given as its origin, such as
 * freehand or selected.
 */
package ai.torlavio.solutions.commons.mapper.data.category;

import ai.torlavio.solutions.commons.mapper.data.origin.ManualOrigin;
import ai.torlavio.solutions.commons.mapper.data.origin.Origin;

import java.util.Optional;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public final class ManualAnonymization implements IHitCategory {

    private ManualOrigin source;

    @Override
    public Category getCategory() {
        return Category.MANUAL_ANONYMIZATION;
    }

    @Override
    public Optional<Origin> getSource() {
        // Optional.of throws NullPointerException when the constructor was given null, so a source
        // must be supplied.
        return Optional.of(source);
    }
}
