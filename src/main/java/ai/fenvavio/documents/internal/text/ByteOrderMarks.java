package ai.fenvavio.documents.internal.text;

/**
 * The standard byte-order-mark (BOM) encodings.
 *
 * <p>The accessors return defensive copies, because byte arrays are mutable.
 */
public final class ByteOrderMarks {

    /**
     * The arrays are private and handed out only as clones, so callers cannot change the shared
     * constants.
     */
    private static final byte[] UTF8_BOM = {(byte) 0xef, (byte) 0xbb, (byte) 0xbf};

    private static final byte[] UTF16LE_BOM = {(byte) 0xff, (byte) 0xfe};

    private static final byte[] UTF16BE_BOM = {(byte) 0xfe, (byte) 0xff};

    /**
     * The UTF-32 LE mark begins with the UTF-16 LE mark, so a detector must test the longer mark
     * first.
     */
    private static final byte[] UTF32LE_BOM = {
        (byte) 0xff, (byte) 0xfe, (byte) 0x00, (byte) 0x00};

    private static final byte[] UTF32BE_BOM = {
        (byte) 0x00, (byte) 0x00, (byte) 0xfe, (byte) 0xff};

    private ByteOrderMarks() {
    }

    /**
     * Returns the UTF-8 BOM ({@code ef bb bf}).
     */
    public static byte[] utf8Bom() {
        return UTF8_BOM.clone();
    }

    /**
     * Returns the UTF-16 little-endian BOM ({@code ff fe}).
     */
    public static byte[] utf16LeBom() {
        return UTF16LE_BOM.clone();
    }

    /**
     * Returns the UTF-16 big-endian BOM ({@code fe ff}).
     */
    public static byte[] utf16BeBom() {
        return UTF16BE_BOM.clone();
    }

    /**
     * Returns the UTF-32 little-endian BOM ({@code ff fe 00 00}).
     */
    public static byte[] utf32LeBom() {
        return UTF32LE_BOM.clone();
    }

    /**
     * Returns the UTF-32 big-endian BOM ({@code 00 00 fe ff}).
     */
    public static byte[] utf32BeBom() {
        return UTF32BE_BOM.clone();
    }

}
