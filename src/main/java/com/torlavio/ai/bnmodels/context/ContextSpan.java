package com.torlavio.ai.bnmodels.context;

import java.util.stream.IntStream;

/**
 * An asymmetric span of positions around the candidate: {@code left} preceding positions and
 * {@code right} following ones, each side at most {@link #MAX_DISTANCE}. The candidate itself is
 * never covered.
 */
public record ContextSpan(int left, int right) {

    public static final int MAX_DISTANCE = 64;

    /**
     * Both sides must be non-negative, at most {@link #MAX_DISTANCE}, and not both zero.
     */
    public ContextSpan {

        // Each side must be between 0 and 64, and not both 0. symmetric(0), before(0) and after(0)
        // all throw.
        if (left < 0 || right < 0) {
            throw new IllegalArgumentException("Span sides must not be negative: left=" + left + ", right=" + right);
        }
        if (left > MAX_DISTANCE || right > MAX_DISTANCE) {
            throw new IllegalArgumentException("Span sides must not exceed " + MAX_DISTANCE + ": left=" + left + ", right=" + right);
        }
        if (left == 0 && right == 0) {
            throw new IllegalArgumentException("Span covers no position");
        }
    }

    public static ContextSpan of(final int left, final int right) {

        return new ContextSpan(left, right);
    }

    /**
     * The same reach on both sides.
     */
    public static ContextSpan symmetric(final int radius) {

        return new ContextSpan(radius, radius);
    }

    public static ContextSpan before(final int left) {

        return new ContextSpan(left, 0);
    }

    public static ContextSpan after(final int right) {

        return new ContextSpan(0, right);
    }

    /**
     * {@code false} for 0: the candidate is not its own context.
     */
    public boolean covers(final int offset) {

        return offset != 0 && offset >= -left && offset <= right;
    }

    /**
     * Every covered offset, -left..-1 then 1..right, never 0.
     */
    public IntStream offsets() {

        // For example a left of 2 and a right of 1 gives -2, -1, 1. The order is ascending and
        // matches the node order in contextNodeIds.
        return IntStream.rangeClosed(-left, right).filter(offset -> offset != 0);
    }

    /**
     * The number of covered offsets, since 0 is never counted.
     */
    public int size() {

        return left + right;
    }

    @Override
    public String toString() {

        return "[-" + left + ", +" + right + "]";
    }
}
