/*
 * Pairs a fixed text position with a state that can change through its setter.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;

import lombok.Getter;
import lombok.Setter;

/**
 * A text position to mask, with its state; approved unless given otherwise.
 */
public class TextPositionAnnotation {

    @Getter
    private final TextPosition textPosition;

    @Setter
    @Getter
    private BoxState state;

    public TextPositionAnnotation(TextPosition textPosition) {
        this.textPosition = textPosition;
        this.state = BoxState.APPROVED;
    }

    /**
     * The state is stored as given, null included, with no approved default applied.
     */
    public TextPositionAnnotation(TextPosition textPosition, BoxState state) {
        this.textPosition = textPosition;
        this.state = state;
    }
}
