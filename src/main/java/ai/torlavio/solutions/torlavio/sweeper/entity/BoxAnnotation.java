/*
 * Box annotation on a page, built on an OCR word and tagged with where the box came from and its
 * review state. A missing confidence is stored as NaN and turned back into null when read through
 * knownConfidence or exported as JSON. "Declared" boxes are those that are manual or laid by a
 * cover plan; their words are not treated as read text. The with* and copy methods return new
 * instances instead of changing this one.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.util.StdConverter;
import com.torlavio.filescanner.filescan.OcrWord;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Equality uses origin plus whatever the superclass compares; state is not part of equality.
 */
@EqualsAndHashCode(callSuper = true, of = "origin")
public class BoxAnnotation extends OcrWord {

    public static final String DRAWN_LABEL = "obiekt";

    @Getter
    @Setter
    private BoxState state;
    @Getter
    private final BoxOrigin origin;

    public BoxAnnotation(
            String word,
            int page,
            BoxBounds bounds,
            BoxOrigin origin,
            BoxState state
    ) {
        this(word, page, bounds, origin, state, null);
    }

    public BoxAnnotation(
            String word,
            int page,
            BoxBounds bounds,
            BoxOrigin origin,
            BoxState state,
            Float confidence
    ) {
        // A null confidence becomes NaN, because the superclass stores a primitive float.
        super(
                word,
                page,
                bounds.x(),
                bounds.y(),
                bounds.width(),
                bounds.height(),
                confidence == null ? Float.NaN : confidence
        );
        this.state = state;
        this.origin = origin;
    }

    public BoxAnnotation(
            String word,
            int page,
            BoxBounds bounds,
            BoxOrigin origin
    ) {
        this(word, page, bounds, origin, BoxState.APPROVED);
    }

    public Float knownConfidence() {
        return hasConfidence() ? getConfidence() : null;
    }

    /**
     * On export, NaN becomes null and other values are rounded to one decimal, so 0.87 becomes
     * 0.9.
     */
    @Override
    @JsonSerialize(converter = ExportedConfidence.class)
    public float getConfidence() {
        return super.getConfidence();
    }

    public BoxBounds bounds() {
        return new BoxBounds(getX(), getY(), getW(), getH());
    }

    public boolean hasReadWord() {
        return !isDeclared() && getWord() != null && !getWord().isBlank();
    }

    /**
     * Declared boxes get an empty word but keep their page, bounds, origin, state and confidence;
     * other boxes are returned as they are.
     */
    public BoxAnnotation withoutPlaceholder() {
        return isDeclared()
                ? new BoxAnnotation("", getPage(), bounds(), origin, state, knownConfidence())
                : this;
    }

    public boolean isManual() {
        return origin == BoxOrigin.MANUAL;
    }

    public boolean isDeclared() {
        return origin == BoxOrigin.MANUAL || origin.isLaidByCoverPlan();
    }

    public BoxAnnotation withState(BoxState newState) {
        return new BoxAnnotation(getWord(), getPage(), bounds(), origin, newState, knownConfidence());
    }

    /**
     * Uses the five-argument constructor, so the copy holds NaN as its confidence.
     */
    public BoxAnnotation copyToPage(int targetPage) {
        return new BoxAnnotation(getWord(), targetPage, bounds(), origin, state);
    }

    /**
     * The comparisons are strict, so boxes that only share an edge do not intersect. For example,
     * x=0 with w=10 against x=10 fails at 10 > 10.
     */
    public boolean intersects(BoxAnnotation other) {
        return getX() < other.getX() + other.getW()
                && getX() + getW() > other.getX()
                && getY() < other.getY() + other.getH()
                && getY() + getH() > other.getY();
    }

    static final class ExportedConfidence
            extends StdConverter<Float, Double> {

        @Override
        public Double convert(Float stored) {
            return stored.isNaN()
                    ? null
                    : Math.round(stored * 10.0) / 10.0;
        }
    }
}
