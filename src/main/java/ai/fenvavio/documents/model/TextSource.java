package ai.fenvavio.documents.model;

/**
 * Access to the encoding of the source text.
 */
public interface TextSource {
    String name();

    /**
     * Gives the encoded width of a code point, which CharSequenceView sums into byte ranges.
     */
    int byteWidth(int codePoint);

    boolean canEncode(int codePoint);

    byte[] encode(int codePoint);

    static TextSource defaultInstance() {
        return Utf8Encoding.INSTANCE;
    }
}
