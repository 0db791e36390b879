package ai.fenvavio.documents.internal.txt;

import ai.fenvavio.documents.exception.MaskingException;
import ai.fenvavio.documents.formats.txt.TxtEncoding;
import ai.fenvavio.documents.internal.read.ReadStop;
import ai.fenvavio.documents.model.BlockWriter;
import ai.fenvavio.documents.model.TextSource;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Table-driven decoder for Windows-1250 or ISO-8859-2 text, covering all 256 byte values.
 * A byte the charset does not define maps to the char with the byte's own value.
 */
final class SingleByteDecoder implements ByteDecoder, TextSource {

    /** Number of byte values in the table. */
    static final int TABLE_SIZE = 256;

    /** What the charset gives for a byte it does not define. */
    private static final char REPLACEMENT_CHAR = '\uFFFD';

    private final String charset;

    /** Byte value to decoded char. */
    private final char[] charTable = new char[TABLE_SIZE];

    /** Decoded char to byte value, for encoding. */
    private final Map<Integer, Byte> byteByChar;

    private SingleByteDecoder(Charset codec) {
        this.charset = codec.name();
        Map<Integer, Byte> map = new HashMap<>();
        for (int i = 0; i < TABLE_SIZE; i++) {
            String s = new String(new byte[]{(byte) i}, codec);
            // An undefined byte comes back as U+FFFD; the byte's own value is used instead so
            // every byte decodes and each char maps back to one byte.
            char c = s.length() == 1 && s.charAt(0) != REPLACEMENT_CHAR ? s.charAt(0) : (char) i;
            charTable[i] = c;
            // Should two bytes give the same char, the later byte wins in the reverse map.
            map.put((int) c, (byte) i);
        }
        // Map.copyOf makes the reverse map unmodifiable.
        this.byteByChar = Map.copyOf(map);
    }

    /**
     * Creates the decoder for a one-byte encoding.
     *
     * @param encoding the encoding
     * @return the decoder created for it
     */
    static SingleByteDecoder of(TxtEncoding encoding) {
        if (encoding != TxtEncoding.WINDOWS_1250 && encoding != TxtEncoding.ISO_8859_2) {
            throw new MaskingException("Encoding " + encoding + " is not a one-byte encoding of txt");
        }
        return new SingleByteDecoder(Charset.forName(encoding.charsetName()));
    }

    /**
     * Character for an unsigned byte value.
     *
     * @param value a byte
     * @return the character from the table
     */
    char charOf(byte value) {
        return charTable[value & 0xFF];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String name() {
        return charset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int byteWidth(int codePoint) {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canEncode(int codePoint) {
        // True exactly when the code point has a byte in this charset, so only such code points
        // are accepted as the mask character.
        return byteByChar.containsKey(codePoint);
    }

    /**
     * {@inheritDoc}
     *
     * @throws MaskingException if the code point cannot be represented in this charset
     */
    @Override
    public byte[] encode(int codePoint) {
        Byte b = byteByChar.get(codePoint);
        if (b == null) {
            throw new MaskingException("A code point " + charset + " cannot hold was to be encoded");
        }
        return new byte[]{b};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean decodeInto(BlockWriter sink, ByteBuffer buffer, BooleanSupplier cancel) {
        // The array is sized by what remains, up to 65536, so a small body gets a small array; an
        // empty buffer gives a zero-length array and the loop does not run.
        char[] chars = new char[Math.min(buffer.remaining(), CancelPoll.COPY_BUFFER_SIZE)];
        while (buffer.hasRemaining()) {
            int count = Math.min(chars.length, buffer.remaining());
            for (int i = 0; i < count; i++) {
                chars[i] = charTable[buffer.get() & 0xFF];
            }
            sink.appendChars(chars, 0, count);
            // Cancellation is polled after each block, so at most one block is written after a
            // cancel.
            ReadStop.checkCancelled(cancel);
        }
        return true;
    }
}
