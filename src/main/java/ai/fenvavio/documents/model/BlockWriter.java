package ai.fenvavio.documents.model;

import ai.fenvavio.documents.exception.MaskingException;
import ai.fenvavio.documents.internal.store.ModelStore;
import ai.fenvavio.documents.internal.store.TextBlock;
import ai.fenvavio.documents.internal.store.XmlNode;
import ai.fenvavio.documents.look.RunStyle;

import java.util.Objects;

/**
 * Writes one block of a model: names where its text lies in the file, appends the
 * text, marks its runs and closes it.
 */
public final class BlockWriter {

    private final ModelStore store;
    private final TextBlock block;
    private final ModelBuilder owner;
    private final int startIndex;
    private boolean placed;
    private boolean closed;

    BlockWriter(ModelStore store, TextBlock block, ModelBuilder owner) {
        this.store = store;
        this.block = block;
        this.owner = owner;
        // The ordinal is fixed from the store's count when the writer opens, so blocks opened
        // later get higher ordinals.
        this.startIndex = block.count();
    }

    /** The ordinal the block will receive. */
    public int startIndex() {
        return startIndex;
    }

    /** The UTF-16 length of the text written so far; runs are marked end-exclusive against it. */
    public int textLength() {
        checkOpen();
        return block.textLength();
    }

    /** Place this block at a byte offset. No text goes with it. */
    public void setOffset(long offset) {
        checkOpen();
        // The store keeps offsets as int, so anything above Integer.MAX_VALUE is refused before
        // the narrowing cast below.
        if (offset < 0 || offset > Integer.MAX_VALUE) {
            throw new MaskingException("A byte offset lies outside any file the library reads");
        }
        // Zero length: this names a position only, and sets placed so plain text may follow.
        store.addNode(block, XmlNode.EMPTY, (int) offset, 0);
        placed = true;
    }

    /** Name the part and the range in it where the following text lies. */
    public void addPart(String entity, int innerStart, int innerEnd) {
        Objects.requireNonNull(entity, "part");
        checkOpen();
        store.addNode(block, new XmlNode.XmlText(entity), innerStart, innerEnd);
        placed = true;
    }

    /** Name the attribute and its range where the following text lies. */
    public void addRange(Position.InXmlAttribute start) {
        Objects.requireNonNull(start, "start");
        checkOpen();
        store.addNode(block, new XmlNode.XmlAttribute(start.part(), start.attribute()),
                start.element(), start.offset());
        placed = true;
    }

    /** Append plain text, at the place the block already named. */
    public void appendText(CharSequence chars) {
        Objects.requireNonNull(chars, "chars");
        // Plain text needs a place named first; appendText and appendChars fail until setOffset,
        // addPart or addRange has run.
        checkPlaced();
        block.appendText(chars);
    }

    /** Append plain text from a character array range. */
    public void appendChars(char[] chars, int index, int count) {
        Objects.requireNonNull(chars, "chars");
        checkPlaced();
        block.appendChars(chars, index, count);
    }

    /**
     * Append a character the file holds in bytes, under the marker that locates it.
     */
    public void addCodePoint(int byValue, ByteRange bytes) {
        Objects.requireNonNull(bytes, "bytes");
        checkOpen();
        // Lone surrogates (0xD800 to 0xDFFF) pass isValidCodePoint, so they are tested apart;
        // supplementary code points append as two UTF-16 units.
        final boolean surrogate = byValue >= 0xD800 && byValue <= 0xDFFF;
        if (!Character.isValidCodePoint(byValue) || surrogate) {
            throw new MaskingException("A character held by bytes is one code point, not a surrogate");
        }
        // An empty byte span cannot hold a character, and the end must fit the int offsets the
        // store keeps.
        if (bytes.start() == bytes.end() || bytes.end() > Integer.MAX_VALUE) {
            throw new MaskingException("A character is held by at least one byte, inside any file the library reads");
        }
        // The node stores start and length; a span of bytes 10 to 13 is stored as 10 and 3.
        store.addNode(block, XmlNode.MARKER, (int) bytes.start(), (int) (bytes.end() - bytes.start()));
        block.appendText(Character.toString(byValue));
        // The marker covers only this character, so later plain text needs a new place named.
        placed = false;
    }

    private void checkOpen() {
        if (closed) {
            throw new MaskingException("A closed block takes no more text");
        }
    }

    private void checkPlaced() {
        checkOpen();
        if (!placed) {
            throw new MaskingException("A block's text was appended before its place in the file was named");
        }
    }

    /** Append text under an empty node; empty text is ignored. */
    public void addText(CharSequence chars) {
        Objects.requireNonNull(chars, "chars");
        checkOpen();
        if (chars.isEmpty()) {
            return;
        }
        // Empty text returns above, so no empty node is added for it.
        store.addEmpty(block);
        block.appendText(chars);
        // Text under an empty node has no file place, so the next plain append must name one
        // again.
        placed = false;
    }

    /** Mark a run over a span of the text written so far. */
    public void addRun(Range range, RunStyle style) {
        Objects.requireNonNull(range, "range");
        Objects.requireNonNull(style, "style");
        checkOpen();
        // Only the end is checked against the text written so far; the start goes unchecked here.
        if (range.end() > block.textLength()) {
            throw new MaskingException("A run ends past the text written so far");
        }
        block.addNodeIds(range.start(), range.end(), owner.styleIndex(style));
    }

    /**
     * Seal this block and hand it to the builder; a closed block takes no more text.
     * @throws MaskingException if the block was already closed
     */
    public void close() {
        // A second close fails here before the block is released or handed to the builder again.
        checkOpen();
        closed = true;
        store.release(block);
        owner.closeBlock(this);
    }
}
