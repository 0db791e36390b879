/*
 * Answers character, substring, position and line queries for one block by reading the shared
 * ModelStore at the block index fixed at construction. The block's nodes run from valueIdOf up to
 * but not including firstChildOf, and each node's childCountOf is the UTF-16 offset where it
 * starts. findLineIndex binary-searches those starts, so tokenAt, isNamedAt and lineRange can map
 * an offset to its node. tokenAt then dispatches on the node's XmlNode kind, and for Empty nodes
 * it turns char offsets into byte ranges using TextSource widths.
 */
package ai.fenvavio.documents.model;

import ai.fenvavio.documents.exception.MaskingException;
import ai.fenvavio.documents.internal.store.ModelStore;
import ai.fenvavio.documents.internal.store.XmlNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Read-only view over one block's text in a {@link ModelStore}. It performs bounds checks,
 * token position lookup, line range queries and block identification.
 */
final class CharSequenceView {
    /**
     * Cached because each values() call returns a new array; kind() indexes it by the int from
     * parentOf, so a value past the last constant throws.
     */
    private static final BlockKind[] BLOCK_KINDS = BlockKind.values();

    private final ModelStore store;
    private final int blockIndex;
    private final TextSource textSource;

    CharSequenceView(ModelStore store, int blockIndex, TextSource textSource) {
        this.store = store;
        this.blockIndex = blockIndex;
        this.textSource = textSource;
    }

    int length() {
        return store.textLengthOf(blockIndex);
    }

    char charAt(int index) {
        // Valid indices are 0 to length() - 1, so on an empty block every index fails.
        checkRange(index, length() - 1);
        return store.charAt(blockIndex, index);
    }

    private void checkRange(int offset, int maxInclusive) {
        if (offset < 0 || offset > maxInclusive) {
            throw new MaskingException("A position lies outside a block");
        }
    }

    /** Return the whole text of the block. */
    String text() {
        return store.substring(blockIndex, 0, length());
    }

    String substring(Range range) {
        // Only end is checked: Range already ensures 0 <= start <= end, and end may equal length()
        // because the range is half-open.
        checkRange(range.end(), length());
        return store.substring(blockIndex, range.start(), range.end());
    }

    Position tokenAt(int index) {
        checkRange(index, length() - 1);

        // tokenIndex is a node index, not an offset; tokenStart is that node's start offset in the
        // block text.
        int tokenIndex = findLineIndex(index);
        int tokenStart = store.childCountOf(tokenIndex);
        // An index on the low half of a surrogate pair moves back to its high half, but never
        // before the token's first char.
        int effectiveOffset = adjustForSurrogate(index, tokenStart);

        // The switch has no default, so each new XmlNode variant needs a case here. For text and
        // attribute nodes, offset 7 in a token starting at 5 with attributeCountOf 20 gives 22.
        return switch (store.refNodeOf(tokenIndex)) {
            case XmlNode.Element element -> new Position.InDocument();
            case XmlNode.Empty empty -> measureRange(tokenIndex, tokenStart, effectiveOffset);
            case XmlNode.Marker marker -> locateByOffset(tokenIndex);
            case XmlNode.XmlText(String text) -> new Position.InXmlText(text, store.attributeStartOf(tokenIndex),
                    effectiveOffset + store.attributeCountOf(tokenIndex) - tokenStart);
            case XmlNode.XmlAttribute(String name, String value) -> new Position.InXmlAttribute(
                    name,
                    store.attributeStartOf(tokenIndex),
                    value,
                    effectiveOffset + store.attributeCountOf(tokenIndex) - tokenStart);
        };
    }

    private int adjustForSurrogate(int offset, int tokenStart) {
        boolean splitSurrogate = offset > tokenStart
                && Character.isLowSurrogate(charAt(offset))
                && Character.isHighSurrogate(charAt(offset - 1));
        return splitSurrogate ? offset - 1 : offset;
    }

    /**
     * Sums the encoded widths of the code points from {@code start} up to {@code end}, giving the
     * range covered by the code point at {@code end}.
     */
    private Position measureRange(int tokenIndex, int start, int end) {
        long locationStart = store.attributeStartOf(tokenIndex);
        // Steps one code point at a time, two chars for a surrogate pair. With base 100, code
        // points of widths 1 and 2 before end and width 3 at end give 103 to 106.
        for (int index = start; index < end; index += Character.charCount(codePointAt(index))) {
            locationStart += textSource.byteWidth(codePointAt(index));
        }
        return new Position.InRange(new ByteRange(locationStart,
                locationStart + textSource.byteWidth(codePointAt(end))));
    }

    private Position locateByOffset(int tokenIndex) {
        long locationStart = store.attributeStartOf(tokenIndex);
        // The stored count, not the text, sets the length: start 40 with count 6 gives 40 to 46.
        int charOffset = store.attributeCountOf(tokenIndex);
        return new Position.InRange(new ByteRange(locationStart, locationStart + charOffset));
    }

    private int codePointAt(int index) {
        char first = charAt(index);
        if (Character.isHighSurrogate(first) && index + 1 < length() && Character.isLowSurrogate(charAt(index + 1))) {
            return Character.toCodePoint(first, charAt(index + 1));
        }
        return first;
    }

    boolean isNamedAt(int index) {
        checkRange(index, length() - 1);
        int tokenIndex = findLineIndex(index);
        return isLabelAt(tokenIndex);
    }

    Range lineRange(int index) {
        checkRange(index, length() - 1);
        return new Range(lineStartOffset(index), lineEndOffset(index));
    }

    private int lineStartOffset(int index) {
        int previousNode = store.previousNodeStart(findLineIndex(index));
        // The max keeps the start node inside this block's run of nodes.
        int lineStart = Math.max(previousNode + 1, store.valueIdOf(blockIndex));
        return store.childCountOf(lineStart);
    }

    private int lineEndOffset(int index) {
        int nextLine = store.nextNodeStart(findLineIndex(index));
        // A next node at or past firstChildOf lies outside this block, so the line runs to the end
        // of the text.
        if (nextLine < store.firstChildOf(blockIndex)) {
            return store.childCountOf(nextLine);
        }
        return length();
    }

    private boolean isLabelAt(int index) {
        return store.refNodeOf(index) instanceof XmlNode.Element;
    }

    private int findLineIndex(int offset) {
        int low = store.valueIdOf(blockIndex);
        int high = store.firstChildOf(blockIndex) - 1;
        while (low < high) {
            // Rounding the midpoint up ensures progress when low = mid. The loop finds the last
            // node whose start is <= offset, so starts 0, 5, 9 with offset 7 give the node
            // starting at 5.
            int mid = (low + high + 1) >>> 1;
            if (store.childCountOf(mid) <= offset) low = mid;
            else high = mid - 1;
        }
        return low;
    }

    /** Return one token anchor for each non-empty line, in line order. */
    List<Anchor> tokens() {
        List<Anchor> result = new ArrayList<>();
        int lastNode = store.firstChildOf(blockIndex);
        int start = store.valueIdOf(blockIndex);
        for (int current = start; current < lastNode; current++) {
            int line = store.childCountOf(current);
            // The last node's text runs to length(); each other node's runs to the next node's
            // start.
            int nextLine = current + 1 < lastNode ? store.childCountOf(current + 1) : length();
            // Nodes with equal starts hold no text and yield no anchor.
            if (line < nextLine) {
                Range range = new Range(line, nextLine);
                Position position = tokenAt(line);
                result.add(new Anchor(range, position));
            }
        }
        return result;
    }

    /** Return the identifier of the block. */
    BlockId label() {
        int line = store.nameIdOf(blockIndex);

        // Attribute a with value b and number 3 gives a#3@b; Empty, Marker and Element nodes give
        // line:3.
        return switch (store.nodeOf(blockIndex)) {
            case XmlNode.Empty empty -> new BlockId("line:" + line);
            case XmlNode.Marker marker -> new BlockId("line:" + line);
            case XmlNode.Element element -> new BlockId("line:" + line);
            case XmlNode.XmlText(String text) -> new BlockId(text + "#" + line);
            case XmlNode.XmlAttribute(String name, String value) -> new BlockId(
                    name + "#" + line + "@" + value);
        };
    }

    BlockKind kind() {
        return BLOCK_KINDS[store.parentOf(blockIndex)];
    }

    Optional<StoredAddress.Entry> locatePage() {
        int line = store.nameIdOf(blockIndex);
        // Text nodes are keyed by their value and attribute nodes by their name, each with the
        // number that label uses.
        return switch (store.nodeOf(blockIndex)) {
            case XmlNode.XmlText(String value) -> Optional.of(new StoredAddress.Entry(value, line));
            case XmlNode.XmlAttribute(String name, String value) -> Optional.of(new StoredAddress.Entry(name, line));
            case XmlNode.Empty empty -> Optional.empty();
            case XmlNode.Marker marker -> Optional.empty();
            case XmlNode.Element element -> Optional.empty();
        };
    }
}
