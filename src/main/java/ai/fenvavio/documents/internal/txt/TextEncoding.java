package ai.fenvavio.documents.internal.txt;

import ai.fenvavio.documents.exception.MaskingException;
import ai.fenvavio.documents.model.TextSource;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The UTF-16 encoding of a text file, as a {@link TextSource}: the charset the file is read and
 * written in, and the code units it is built on.
 */
final class TextEncoding implements TextSource {

    /** The charset the file is decoded and encoded with. */
    private final Charset charset;

    /** The code unit the charset is built on. */
    private final CodeUnits units;

    /**
     * The two factories below pair each charset with the code units of the same byte order.
     */
    private TextEncoding(Charset charset, CodeUnits units) {
        this.charset = charset;
        this.units = units;
    }

    /** The UTF-16 little-endian encoding. */
    static TextEncoding utf16LittleEndian() {
        return new TextEncoding(StandardCharsets.UTF_16LE, CodeUnits.UTF_16_LITTLE_ENDIAN);
    }

    /** The UTF-16 big-endian encoding. */
    static TextEncoding utf16BigEndian() {
        return new TextEncoding(StandardCharsets.UTF_16BE, CodeUnits.UTF_16_BIG_ENDIAN);
    }

    /** The charset the file is decoded and encoded with. */
    Charset charset() {
        return charset;
    }

    /** The code unit the charset is built on. */
    CodeUnits units() {
        return units;
    }

    /** The charset's name. */
    @Override
    public String name() {
        return charset.name();
    }

    /**
     * The number of bytes the code point takes in this encoding: its UTF-16 char count times the
     * code unit's width.
     */
    @Override
    public int byteWidth(int codePoint) {
        // In UTF-16LE, a code point above U+FFFF takes 2 chars times 2 bytes, which is 4 bytes;
        // U+00E9 takes 2 bytes.
        return Character.charCount(codePoint) * units.width();
    }

    /** Answers as the default source does. */
    @Override
    public boolean canEncode(int codePoint) {
        return TextSource.defaultInstance().canEncode(codePoint);
    }

    /**
     * Encodes one code point in this charset.
     *
     * @throws MaskingException when the check above refuses the code point
     */
    @Override
    public byte[] encode(int codePoint) {
        if (!canEncode(codePoint)) {
            throw new MaskingException(
                "A code point " + name() + " cannot hold was to be encoded");
        }
        // Encoding a single code point in a UTF-16 charset writes no byte order mark, so the bytes
        // can be spliced into the file.
        return Character.toString(codePoint).getBytes(charset);
    }
}
