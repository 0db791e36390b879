package ai.fenvavio.documents.look;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

/**
 * A run's styling: its emphases, size, font and colours, each left absent where the run sets none.
 *
 * <p>{@link #plain()} is a run with no styling at all.
 *
 * @param emphasis the emphases set on the run
 * @param size     the run's size, absent when none is set
 * @param font     the run's font name, absent when none is set
 * @param colours  the run's colours
 */
public record RunStyle(Set<Emphasis> emphasis, OptionalInt size, Optional<String> font, Colours colours) {

    /**
     * Copies the emphases into an unmodifiable set, and refuses the null parts and null emphases.
     */
    public RunStyle {
        // The emphases are copied into an EnumSet, which drops duplicates and keeps enum order.
        // Each element is checked for null as it is copied, so a null element throws.
        EnumSet<Emphasis> copy = EnumSet.noneOf(Emphasis.class);
        Objects.requireNonNull(emphasis, "emphasis")
               .forEach(mark -> copy.add(Objects.requireNonNull(mark, "emphasis element")));
        // Wrapping the copy stops callers changing the emphases through the accessor.
        emphasis = Collections.unmodifiableSet(copy);
        Objects.requireNonNull(size, "size");
        Objects.requireNonNull(font, "font");
        Objects.requireNonNull(colours, "colours");
    }

    /**
     * A run with no emphasis, no size, no font and no colours.
     *
     * @return the plain run styling
     */
    public static RunStyle plain() {
        return new RunStyle(Set.of(), OptionalInt.empty(), Optional.empty(), Colours.plain());
    }

    /**
     * Whether the run is bold.
     *
     * @return true when the emphases carry bold
     */
    public boolean isBold() {
        return emphasis.contains(Emphasis.BOLD);
    }

    /**
     * Whether the run is italic.
     *
     * @return true when the emphases carry italic
     */
    public boolean isItalic() {
        return emphasis.contains(Emphasis.ITALIC);
    }

    /**
     * Whether the run is underlined.
     *
     * @return true when the emphases carry underline
     */
    public boolean isUnderline() {
        return emphasis.contains(Emphasis.UNDERLINE);
    }

    /**
     * Whether the run is hidden.
     *
     * @return true when the emphases carry hidden
     */
    public boolean isHidden() {
        return emphasis.contains(Emphasis.HIDDEN);
    }

    /**
     * Builds the styling with bold set as given.
     *
     * @param on whether the run is bold
     * @return the styling with bold set as given, every other part held over
     */
    public RunStyle withBold(boolean on) {
        // Turning off an emphasis the run does not carry still builds a new styling equal to this
        // one.
        return on ? addEmphasis(Emphasis.BOLD) : removeEmphasis(Emphasis.BOLD);
    }

    /**
     * Builds the styling with italic set as given.
     *
     * @param on whether the run is italic
     * @return the styling with italic set as given, every other part held over
     */
    public RunStyle withItalic(boolean on) {
        return on ? addEmphasis(Emphasis.ITALIC) : removeEmphasis(Emphasis.ITALIC);
    }

    /**
     * Builds the styling with underline set as given.
     *
     * @param on whether the run is underlined
     * @return the styling with underline set as given, every other part held over
     */
    public RunStyle withUnderline(boolean on) {
        return on ? addEmphasis(Emphasis.UNDERLINE) : removeEmphasis(Emphasis.UNDERLINE);
    }

    /**
     * Builds the styling with hidden set as given.
     *
     * @param on whether the run is hidden
     * @return the styling with hidden set as given, every other part held over
     */
    public RunStyle withHidden(boolean on) {
        return on ? addEmphasis(Emphasis.HIDDEN) : removeEmphasis(Emphasis.HIDDEN);
    }

    /**
     * Builds the styling with the size replaced by the one given.
     *
     * @param size the run's size, absent for none
     * @return the styling with the size replaced, every other part held over
     */
    public RunStyle withSize(OptionalInt size) {
        return new RunStyle(emphasis, size, font, colours);
    }

    /**
     * Builds the styling with the font replaced by the one given.
     *
     * @param font the run's font name, absent for none
     * @return the styling with the font replaced, every other part held over
     */
    public RunStyle withFont(Optional<String> font) {
        return new RunStyle(emphasis, size, font, colours);
    }

    /**
     * Builds the styling with the colours replaced by the ones given.
     *
     * @param colours the run's colours
     * @return the styling with the colours replaced, every other part held over
     */
    public RunStyle withColours(Colours colours) {
        return new RunStyle(emphasis, size, font, colours);
    }

    /**
     * The styling with one emphasis added, every other part held over.
     */
    private RunStyle addEmphasis(Emphasis mark) {
        // A fresh set is filled so that this styling's own set is never changed.
        EnumSet<Emphasis> marks = EnumSet.noneOf(Emphasis.class);
        marks.addAll(emphasis);
        marks.add(mark);
        return new RunStyle(marks, size, font, colours);
    }

    /**
     * The styling with one emphasis cleared, every other part held over.
     */
    private RunStyle removeEmphasis(Emphasis mark) {
        EnumSet<Emphasis> marks = EnumSet.noneOf(Emphasis.class);
        marks.addAll(emphasis);
        marks.remove(mark);
        return new RunStyle(marks, size, font, colours);
    }

    /**
     * Names the four emphases, leaving out size, font and colours.
     */
    @Override
    public String toString() {
        // Only the four emphases are shown; size, font and colours are left out.
        return "RunStyle[bold " + isBold() + ", italic " + isItalic() + ", underline "
            + isUnderline() + ", hidden " + isHidden() + "]";
    }

    /**
     * The emphases a run can carry.
     */
    public enum Emphasis {

        /**
         * Bold.
         */
        BOLD,

        /**
         * Italic.
         */
        ITALIC,

        /**
         * Underlined.
         */
        UNDERLINE,

        /**
         * Hidden.
         */
        HIDDEN
    }

    /**
     * A run's colours, each absent where the run sets none.
     *
     * @param color     the text colour
     * @param highlight the highlight colour
     * @param shading   the shading colour
     */
    public record Colours(Optional<Colour> color, Optional<Colour> highlight, Optional<Colour> shading) {

        /**
         * Refuses the null parts.
         */
        public Colours {
            Objects.requireNonNull(color, "color");
            Objects.requireNonNull(highlight, "highlight");
            Objects.requireNonNull(shading, "shading");
        }

        /**
         * The colours with every one absent.
         *
         * @return the colours with every one absent
         */
        public static Colours plain() {
            return new Colours(Optional.empty(), Optional.empty(), Optional.empty());
        }
    }
}
