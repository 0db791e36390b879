package ai.fenvavio.documents.internal.txt;

import ai.fenvavio.documents.formats.txt.TxtEncoding;
import ai.fenvavio.documents.internal.read.ReadStop;
import ai.fenvavio.documents.model.BlockWriter;
import ai.fenvavio.documents.model.ByteRange;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Decoder for text mixing UTF-8 sequences with Windows-1250 bytes. Runs of bytes that form UTF-8
 * sequences are decoded as UTF-8; every other byte is decoded by the Windows-1250 table on its own.
 */
final class MixedByteDecoder implements ByteDecoder {

    /** All 256 byte values mapped to code points per Windows-1250. */
    private static final List<Integer> WINDOWS_1250_CODE_POINTS = buildCodePointTable();

    private final CharsetStreamDecoder utf8Decoder = new CharsetStreamDecoder(StandardCharsets.UTF_8);

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean decodeInto(BlockWriter sink, ByteBuffer buffer, BooleanSupplier cancel) {
        boolean ok = new Run(sink, buffer, cancel).run();
        // The position is set to the limit by hand because Run reads the backing array and never
        // advances the buffer.
        buffer.position(buffer.limit());
        return ok;
    }

    private static List<Integer> buildCodePointTable() {
        byte[] bytes = new byte[256];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        return new String(bytes, Charset.forName(TxtEncoding.WINDOWS_1250.charsetName()))
                .chars()
                .boxed()
                .toList();
    }

    private final class Run {

        private final BlockWriter sink;
        private final byte[] bytes;
        private final int start;
        private final int limit;
        private final BooleanSupplier cancel;

        Run(BlockWriter sink, ByteBuffer buffer, BooleanSupplier cancel) {
            this.sink = sink;
            // buffer.array() requires a heap buffer with a backing array; positions here are array
            // indices, valid when the array offset is zero.
            this.bytes = buffer.array();
            this.start = buffer.position();
            this.limit = buffer.limit();
            this.cancel = cancel;
        }

        /**
         * Walks the bytes, flushing UTF-8 runs and writing each other byte as a single code point.
         */
        boolean run() {
            int runStart = start;
            int nextCheck = start + CancelPoll.CHECK_STEP;
            int pos = start;
            while (pos < limit) {

                if (pos >= nextCheck) {
                    ReadStop.checkCancelled(cancel);
                    nextCheck += CancelPoll.CHECK_STEP;
                }
                // A length of 0 means the byte starts no complete UTF-8 sequence and is decoded
                // alone.
                int seqLen = Utf8Scanner.sequenceLength(bytes, pos, limit);
                if (seqLen != 0) {
                    pos += seqLen;
                    continue;
                }
                // The pending UTF-8 run is written first so the output keeps the byte order.
                if (!flushRange(runStart, pos)) {
                    return false;
                }
                // Windows-1250 leaves some bytes undefined, so those give the replacement code
                // point from the table.
                int intValue = WINDOWS_1250_CODE_POINTS.get(bytes[pos] & 0xFF);
                sink.addCodePoint(intValue, new ByteRange(pos, pos + 1));
                pos++;
                runStart = pos;
            }
            return flushRange(runStart, limit);
        }

        /**
         * Decodes a UTF-8 run as UTF-8, first setting the sink's offset when the run is not at the start.
         *
         * @param from first byte of the run
         * @param to   end of the run, exclusive
         * @return {@code true} if the run decoded without error
         */
        private boolean flushRange(int from, int to) {
            if (from == to) {
                return true;
            }
            if (from > start) {
                // A run that starts after a single byte needs the sink offset set to its first
                // byte so its text is placed at that position.
                sink.setOffset(from);
            }
            return utf8Decoder.decodeInto(
                    sink, ByteBuffer.wrap(bytes, from, to - from), cancel);
        }
    }
}
