package ai.fenvavio.documents.internal.txt;

import ai.fenvavio.documents.format.DocumentFormat;
import ai.fenvavio.documents.format.FormatInput;
import ai.fenvavio.documents.internal.read.ReadStop;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.BlockSource;
import ai.fenvavio.documents.model.BlockWriter;
import ai.fenvavio.documents.model.ModelBuilder;
import ai.fenvavio.documents.read.ReadOutcome;

import java.nio.ByteBuffer;

/**
 * Reads a plain text body from an input, decoded with the encoding the detection found.
 *
 * <p>The reader walks the bytes one line at a time and decodes each line as a body block. It cuts a
 * line at a carriage return and line feed pair, or at either on its own. Each block carries the
 * offset where its line begins. The cancellation check runs once per line.
 *
 * @see TxtDetector.DetectResult
 */
final class PlainTextReader {

    /** The code unit a line cuts on: a carriage return. */
    private static final int CARRIAGE_RETURN = 0x0D;

    /** The code unit a line cuts on: a line feed. */
    private static final int LINE_FEED = 0x0A;

    /** The input read, whose cancellation flag the reader polls. */
    private final FormatInput format;

    /** The input's bytes. */
    private final byte[] bytes;

    /** Building the body and its blocks. */
    private final ModelBuilder body;

    /** What the detection found: the encoding, where the text starts and the decoder. */
    private final Detection layout;

    /** The code units of the detected encoding. */
    private final CodeUnits units;

    /** A code unit's width in bytes. */
    private final int unitWidth;

    /** The blocks emitted so far, numbering them. */
    private int blockCount;

    /**
     * Prepares a reader and records the detected encoding on the body, in one of two ways depending
     * on whether the detection was heuristic.
     */
    PlainTextReader(DocumentFormat documentFormat, FormatInput in,
        TxtDetector.DetectResult result) {
        // The reader keeps the input so it can poll its cancellation flag once per line.
        this.format = in;
        bytes = in.bytes();
        layout = result.detection();
        units = layout.codeUnits();
        unitWidth = units.width();
        body = in.toReadRequest(documentFormat);
        // A heuristic detection records the encoding as fixed; an explicit detection records it
        // plainly.
        if (result.heuristic()) {
            body.setFixedFileEncoding(layout.container());
        } else {
            body.setFileEncoding(layout.container());
        }
    }

    /**
     * Emits one block per line, starting at the offset the detection gives, then finishes the body.
     *
     * <p>When a line does not decode, the read stops with a failure carrying the detection's refusal.
     */
    ReadOutcome read() {
        // The detection's length is where the text begins, so any leading bytes it consumed are
        // never emitted as a line.
        int start = layout.length();
        while (start < bytes.length) {
            // Polling once per line keeps a cancelled read from walking the rest of the bytes,
            // however many lines they hold.
            ReadStop.checkCancelled(format.cancel());
            int end = nextLineEnd(start);
            // The first line that fails to decode ends the read, and the blocks emitted before it
            // are left unfinished.
            if (!emitBlock(start, end)) {
                return new ReadOutcome.Failed(layout.refusal());
            }
            // The next start is always past the end, so each pass moves forward and the loop ends.
            start = nextLineStart(end);
        }
        return ReadOutcome.outcomeOf(body.finish());
    }

    /**
     * Where the line that starts at the given position ends: just before the next carriage return
     * or line feed, or the end of the bytes.
     */
    private int nextLineEnd(int from) {
        int end = from;
        // The scan steps a whole code unit at a time, so a 0x0D or 0x0A byte inside a wider unit
        // never cuts a line. In UTF-16, for example, only the unit 0x000D cuts, not the byte 0x0D
        // standing alone.
        while (end < bytes.length && !unitIs(end, CARRIAGE_RETURN) && !unitIs(end, LINE_FEED)) {
            end += unitWidth;
        }
        // An odd trailing byte can step the end one unit past the array, so the end is clamped to
        // the array's length.
        return Math.min(end, bytes.length);
    }

    /** True when the code unit at the given position is the given value. */
    private boolean unitIs(int pos, int unit) {
        // The bound check lets callers probe one unit past a line's end, as the pair test does,
        // without reading outside the array.
        return pos < bytes.length && units.unitAt(bytes, pos) == unit;
    }

    /** Where the next line begins, stepping a carriage return and line feed pair together. */
    private int nextLineStart(int end) {
        // At the end of the bytes there is no line break to step over.
        if (end >= bytes.length) {
            return end;
        }
        // A carriage return followed by a line feed counts as one break. In UTF-16 it steps 4
        // bytes, and a lone break steps 2.
        boolean pair = unitIs(end, CARRIAGE_RETURN) && unitIs(end + unitWidth, LINE_FEED);
        // A line feed followed by a carriage return is two breaks, so an empty line is emitted
        // between them.
        return end + (pair ? 2 * unitWidth : unitWidth);
    }

    /**
     * Decodes one line, from {@code start} to {@code end}, into a body block set at the line's
     * offset. The bytes are decoded through a byte buffer over the slice, so a line is never copied.
     *
     * @return true when the line decoded; false when the decoder refused it
     */
    private boolean emitBlock(int start, int end) {
        // Block numbers start at 1 and rise by one per line, empty lines included.
        BlockWriter block = body.openBlock(BlockKind.BODY, BlockSource.at(++blockCount));
        // The offset is a byte position in the input, not a character count.
        block.setOffset(start);
        boolean ok = layout.decoder().decodeInto(block, ByteBuffer.wrap(bytes, start, end - start),
            format.cancel());
        // The block is closed even when the decode fails, before the failure is returned.
        block.close();
        return ok;
    }
}
