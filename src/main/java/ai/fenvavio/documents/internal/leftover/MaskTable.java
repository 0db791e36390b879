package ai.fenvavio.documents.internal.leftover;

import ai.fenvavio.documents.model.Range;

import java.util.List;

/** The masks of a save, looked up by part and by element step within a part. */
interface MaskTable {

    /** The masks of one part, or null when the part has none. */
    MaskSource forPart(String partName);

    /** The masks of one part, or null when the part has none; the same as {@link #forPart}. */
    default MaskSource maskFor(String partName) {
        // Implementations override forPart only. Both methods return null, not an empty source,
        // for a part without masks.
        return forPart(partName);
    }

    /** The names of the parts holding masks. */
    java.util.Set<String> maskedPartNames();

    /** Whether the part holds masks that are still to be placed. */
    boolean isReplaced(String partName);

    /** Marks the part as handled without a merge: it has no masks left to place. */
    void markPlaced(String partName);

    /** The texts the plan takes out of the part, which new bytes for it must not hold. */
    java.util.Set<String> keysFor(String partName, ai.fenvavio.documents.model.DocumentModel document);

    /** The qualified attribute name a match's attribute key stands for. */
    String attributeName(int attribute);

    /** Whether a match lies in element text rather than in an attribute value. */
    static boolean isText(MaskMatch match) {
        // Attribute keys count from 0, so any negative value marks element text.
        return match.attribute() < 0;
    }

    /** The masks of one part, served step by step as the save walks its elements. */
    interface MaskSource {

        /** Starts a walk of the part: no step has been served yet. */
        void begin();

        /** The masks of the element at a step, ordered by offset. */
        List<MaskMatch> matchesAt(int level);

        /** Whether a mask was left unserved by a walk that ended at the given step. */
        boolean hasMissed(int level);
    }

    /**
     * One masked piece of an element's text or attribute value.
     *
     * @param offset    where the piece starts in the element's text or the attribute value
     * @param span      the piece's range in its text unit
     * @param unit      the text unit the piece belongs to
     * @param readOnly  whether the piece is checked but not written out
     * @param attribute the attribute key, or -1 for element text
     */
    record MaskMatch(int offset, Range span, int unit, boolean readOnly, int attribute) {
    }
}
