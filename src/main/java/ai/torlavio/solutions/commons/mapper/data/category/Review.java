/*
 * Marks a hit that came through review, keeping the ReviewOrigin that produced it as its origin.
 */
package ai.torlavio.solutions.commons.mapper.data.category;

import ai.torlavio.solutions.commons.mapper.data.origin.Origin;
import ai.torlavio.solutions.commons.mapper.data.origin.ReviewOrigin;

import java.util.Optional;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public final class Review implements IHitCategory {

    private ReviewOrigin source;

    @Override
    public Category getCategory() {
        return Category.REVIEW;
    }

    @Override
    public Optional<Origin> getSource() {
        // Throws NullPointerException here if built with a null source, since Optional.of rejects
        // null.
        return Optional.of(source);
    }
}
