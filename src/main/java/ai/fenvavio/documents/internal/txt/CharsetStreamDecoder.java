package ai.fenvavio.documents.internal.txt;

import ai.fenvavio.documents.internal.read.ReadStop;
import ai.fenvavio.documents.model.BlockWriter;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.function.BooleanSupplier;

/**
 * Strict decoding with a charset: malformed or unmappable input makes the decoding return {@code false}.
 */
final class CharsetStreamDecoder implements ByteDecoder {

    private final CharsetDecoder decoder;
    private final CharBuffer charBuffer = CharBuffer.allocate(CancelPoll.COPY_BUFFER_SIZE);

    /**
     * Creates a decoder for a charset.
     *
     * @param charset the charset used to decode the bytes
     */
    CharsetStreamDecoder(Charset charset) {
        this.decoder = strictDecoder(charset);
    }

    /**
     * A decoder of the charset that reports malformed and unmappable sequences.
     *
     * @param charset the charset used to decode the bytes
     * @return the created decoder
     */
    static CharsetDecoder strictDecoder(Charset charset) {
        return charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean decodeInto(BlockWriter sink, ByteBuffer buffer, BooleanSupplier cancel) {
        // reset is needed because the decoder and its buffer are reused between calls, and a call
        // that stopped midway would leave state behind.
        decoder.reset();
        CoderResult result;
        while (true) {

            result = decoder.decode(buffer, charBuffer, true);
            // The buffer is drained after every decode, full or not, so no chars are lost on
            // underflow or error.
            drain(sink);
            if (!result.isOverflow()) {
                break;
            }
            ReadStop.checkCancelled(cancel);
        }
        if (result.isError()) {
            return false;
        }
        // flush gives out chars the decoder still holds; it is skipped after an error since the
        // result is already false.
        CoderResult flushResult = decoder.flush(charBuffer);
        drain(sink);
        return !flushResult.isError();
    }

    private void drain(BlockWriter writer) {
        charBuffer.flip();
        writer.appendChars(charBuffer.array(), 0, charBuffer.limit());
        charBuffer.clear();
    }
}
