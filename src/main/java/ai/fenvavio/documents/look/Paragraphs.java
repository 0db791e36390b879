package ai.fenvavio.documents.look;

import ai.fenvavio.documents.exception.MaskingException;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * The paragraph looks of a document and the rules that draw its list numbers: alignment, spacing,
 * borders and fill.
 *
 * @param defaultStyle the look of the default style
 * @param looks        the per-paragraph looks, each on the block its paragraph opens
 * @param numbers      the rules that draw list numbers
 */
public record Paragraphs(ParagraphStyle defaultStyle, List<Look> looks, List<ListNumber> numbers) {

    /**
     * Refuses the null parts and keeps copies of the lists.
     *
     * @param defaultStyle the look of the default style
     * @param looks        the per-paragraph looks
     * @param numbers      the rules drawing list numbers
     */
    public Paragraphs {
        Objects.requireNonNull(defaultStyle, "defaultStyle");
        Objects.requireNonNull(looks, "looks");
        Objects.requireNonNull(numbers, "numbers");
        // Both lists are copied after the null checks. The copies are unmodifiable and refuse null
        // elements.
        looks = List.copyOf(looks);
        numbers = List.copyOf(numbers);
    }

    /**
     * One paragraph's look, fixed at the block the paragraph opens.
     *
     * @param blockOrdinal the ordinal of the block
     * @param style        the look the block is given
     */
    public record Look(int blockOrdinal, ParagraphStyle style) {

        /**
         * Refuses the null style.
         */
        public Look {
            // The block ordinal is not checked here, unlike the ones in LevelText.
            Objects.requireNonNull(style, "style");
        }
    }

    /**
     * A paragraph's look.
     *
     * @param alignment the alignment, absent when none is given
     * @param spacing   the space before and after and the line spacing
     * @param borders   the borders drawn on the paragraph
     * @param fill      the fill behind the paragraph, absent when none is given
     */
    public record ParagraphStyle(Optional<Alignment> alignment, Spacing spacing,
        List<Border> borders, Optional<Colour> fill) {

        /**
         * Refuses the null parts and keeps a copy of the borders.
         */
        public ParagraphStyle {
            Objects.requireNonNull(alignment, "alignment");
            Objects.requireNonNull(spacing, "spacing");
            Objects.requireNonNull(borders, "borders");
            Objects.requireNonNull(fill, "fill");
            // The borders are kept as an unmodifiable copy, so a style's borders cannot be changed
            // after it is built.
            borders = List.copyOf(borders);
        }

        /**
         * A look with nothing set.
         *
         * @return the style with nothing set
         */
        public static ParagraphStyle defaults() {
            return new ParagraphStyle(Optional.empty(), Spacing.defaults(), List.of(), Optional.empty());
        }

        /**
         * Names only how many borders the look has.
         */
        @Override
        public String toString() {
            // Only the number of borders is shown; alignment, spacing and fill are left out of the
            // text form.
            return "ParagraphStyle[" + borders.size() + " borders]";
        }

        /**
         * The alignment, absent when none is given.
         */
        @Override
        public Optional<Alignment> alignment() {
            return alignment;
        }

        /**
         * The space before and after and the line spacing.
         */
        @Override
        public Spacing spacing() {
            return spacing;
        }

        /**
         * The borders drawn on the paragraph.
         */
        @Override
        public List<Border> borders() {
            return borders;
        }

        /**
         * The fill behind the paragraph, absent when none is given.
         */
        @Override
        public Optional<Colour> fill() {
            return fill;
        }
    }

    /**
     * A paragraph's alignment.
     */
    public enum Alignment {
        /**
         * Aligned left.
         */
        LEFT,
        /**
         * Centred.
         */
        CENTER,
        /**
         * Aligned right.
         */
        RIGHT,
        /**
         * Justified.
         */
        JUSTIFIED,
        /**
         * Distributed.
         */
        DISTRIBUTED
    }

    /**
     * The space before and after a paragraph and its line spacing, each absent when the format
     * omits it.
     *
     * @param before the space before the paragraph
     * @param after  the space after the paragraph
     * @param line   the line spacing
     */
    public record Spacing(OptionalInt before, OptionalInt after, Optional<LineSpacing> line) {

        /**
         * Refuses the null parts.
         */
        public Spacing {
            Objects.requireNonNull(before, "before");
            Objects.requireNonNull(after, "after");
            Objects.requireNonNull(line, "line");
        }

        /**
         * The spacing with no part set.
         *
         * @return the spacing with no part set
         */
        public static Spacing defaults() {
            return new Spacing(OptionalInt.empty(), OptionalInt.empty(), Optional.empty());
        }

        /**
         * Names the before, after and line parts.
         */
        @Override
        public String toString() {
            return "Spacing[" + before + ", " + after + ", " + line + "]";
        }

        /**
         * The space before the paragraph.
         */
        @Override
        public OptionalInt before() {
            return before;
        }

        /**
         * The space after the paragraph.
         */
        @Override
        public OptionalInt after() {
            return after;
        }

        /**
         * The line spacing.
         */
        @Override
        public Optional<LineSpacing> line() {
            return line;
        }
    }

    /**
     * A line spacing: its rule and its value.
     *
     * @param rule  how the value is read
     * @param value the spacing's value
     */
    public record LineSpacing(Rule rule, int value) {

        /**
         * Refuses the null rule.
         */
        public LineSpacing {
            // The value is not checked against the rule, so its meaning depends on the rule alone.
            Objects.requireNonNull(rule, "rule");
        }

        /**
         * How a line spacing's value is read.
         */
        public enum Rule {
            /**
             * A multiple of the normal line.
             */
            MULTIPLE,
            /**
             * An exact distance.
             */
            EXACT,
            /**
             * A minimum distance.
             */
            AT_LEAST
        }
    }

    /**
     * A list number: its label and where its level text falls.
     *
     * @param ordinal   the number's ordinal
     * @param label     the label text
     * @param levelText where the level text falls, absent when not given
     */
    public record ListNumber(int ordinal, String label, Optional<LevelText> levelText) {

        /**
         * Refuses the null parts.
         *
         * @param ordinal   the number's ordinal
         * @param label     the label text
         * @param levelText where the level text falls, absent when not given
         */
        public ListNumber {
            Objects.requireNonNull(label, "label");
            Objects.requireNonNull(levelText, "levelText");
        }

        /**
         * A list number without a level text.
         *
         * @param ordinal the number's ordinal
         * @param label   the label text
         */
        public ListNumber(int ordinal, String label) {
            // A list number built this way has no level text.
            this(ordinal, label, Optional.empty());
        }

        /**
         * Names the ordinal, leaving out the label.
         */
        @Override
        public String toString() {
            // The label is left out of the text form.
            return "ListNumber[" + ordinal + "]";
        }
    }

    /**
     * Where a level text falls: the block it sits in and the ranges of the label it covers.
     *
     * @param blockOrdinal the ordinal of the block
     * @param inLabel      the ranges within the label
     */
    public record LevelText(int blockOrdinal, List<LabelRange> inLabel) {

        /**
         * Refuses a negative ordinal and a null list, and keeps a copy of the list.
         */
        public LevelText(int blockOrdinal, List<LabelRange> inLabel) {
            // The ordinal is checked before the list, so a negative ordinal throws even when the
            // list is null.
            if (blockOrdinal < 0) {
                throw new MaskingException(
                    "A level text's block ordinal is 0 or more");
            }
            Objects.requireNonNull(inLabel, "inLabel");
            // The parameter is reassigned to the copy before the field is set, so the field never
            // holds the caller's list.
            inLabel = List.copyOf(inLabel);
            this.blockOrdinal = blockOrdinal;
            this.inLabel = inLabel;
        }
    }

    /**
     * A range within a label.
     *
     * @param start where the range begins, 0 or more
     * @param end   where the range ends, at or after its start
     */
    public record LabelRange(int start, int end) {

        /**
         * Refuses a negative start and an end before the start.
         */
        public LabelRange {
            // A range with its end equal to its start is allowed and is empty, for example 3..3.
            if (start < 0 || end < start) {
                throw new MaskingException(
                    "A label range runs forward from 0: " + start + ".." + end);
            }
        }
    }
}
