package ai.fenvavio.documents.look;

import java.util.Objects;
import java.util.OptionalInt;

/**
 * A piece of text a document holds outside its blocks' flow: a field code, a watermark or a
 * drop-down choice.
 *
 * @param position the piece's position
 * @param kind     what kind of piece it is
 * @param shownIn  the block that shows the piece, absent when none does
 */
public record OffPage(int position, Kind kind, OptionalInt shownIn) {

    /**
     * Refuses the null kind and block.
     */
    public OffPage {
        // The position is not checked and may be any int.
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(shownIn, "shownIn");
    }

    /**
     * What kind of off-page piece it is.
     */
    public enum Kind {
        /**
         * A field code.
         */
        FIELD_CODE,
        /**
         * A watermark.
         */
        WATERMARK,
        /**
         * A choice of a drop-down control.
         */
        DROP_DOWN_CHOICE
    }
}
