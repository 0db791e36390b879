package ai.fenvavio.documents.look;

import ai.fenvavio.documents.exception.MaskingException;

import java.util.List;
import java.util.Objects;

/**
 * The charts and diagrams of a document, each with its place among the body's blocks.
 *
 * @param parts the charts and diagrams, in the order given
 */
public record Drawings(List<Drawing> parts) {

    /**
     * Refuses a null list and keeps a copy of it.
     */
    public Drawings {
        // A null list is refused before the copy, and the copy also refuses null elements. The
        // kept list is unmodifiable.
        Objects.requireNonNull(parts, "places");
        parts = List.copyOf(parts);
    }

    /**
     * The drawings of a document that has none.
     *
     * @return the report with no parts
     */
    public static Drawings empty() {
        return new Drawings(List.of());
    }

    /**
     * The charts and diagrams, in the order given.
     *
     * @return the parts
     */
    public List<Drawing> partList() {
        return parts;
    }

    /**
     * What kind of drawing a part is.
     */
    public enum Kind {
        /**
         * A chart.
         */
        CHART,
        /**
         * A diagram.
         */
        DIAGRAM
    }

    /**
     * One chart or diagram part, with its place among the body's blocks.
     *
     * @param ordinal the block ordinal the drawing sits at
     * @param index   the drawing's index
     * @param part    the part holding the drawing
     * @param kind    what kind of drawing the part is
     */
    public record Drawing(int ordinal, int index, String part, Kind kind) {

        /**
         * Refuses a null part or kind and a negative ordinal or index.
         */
        public Drawing(int ordinal, int index, String part, Kind kind) {
            Objects.requireNonNull(part, "part");
            Objects.requireNonNull(kind, "kind");
            // Both values are checked together, so a negative in either one throws.
            if (ordinal < 0 || index < 0) {
                throw new MaskingException(
                    "A drawing's block ordinal and index are 0 or more");
            }
            this.ordinal = ordinal;
            this.index = index;
            this.part = part;
            this.kind = kind;
        }

        /**
         * Names the ordinal, index and kind, leaving out the part.
         */
        @Override
        public String toString() {
            // The part name is left out of the text form.
            return "Drawing[" + ordinal + ", " + index + ", " + kind + "]";
        }
    }
}
