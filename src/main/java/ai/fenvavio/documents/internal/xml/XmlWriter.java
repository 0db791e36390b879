package ai.fenvavio.documents.internal.xml;

import ai.fenvavio.documents.exception.MaskingException;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes XML piece by piece, escaping text and attribute values, and refusing
 * output that would hold half a surrogate pair.
 */
public final class XmlWriter {

    private final Writer out;
    private boolean startTagOpen;
    private boolean pendingSurrogate;

    public XmlWriter(Writer out) {
        this.out = out;
    }

    // Raw markup, written unescaped.

    public void write(String markup) throws IOException {
        checkSurrogate();
        closeStartTag();
        out.write(markup);
    }

    public void startTag(String qName) throws IOException {
        checkSurrogate();
        closeStartTag();
        out.write('<');
        out.write(qName);
        startTagOpen = true;
    }

    public void writeAttribute(String qName, String value) throws IOException {
        checkSurrogate();
        out.write(' ');
        out.write(qName);
        out.write("=\"");
        // Attribute escaping also covers quotes, tabs and line feeds, so the value reads back
        // unchanged after attribute normalisation.
        writeEscaped(value, true);
        // An attribute value must not end on half a surrogate pair.
        checkSurrogate();
        out.write('"');
    }

    public void endTag(String qName) throws IOException {
        checkSurrogate();
        // A start-tag still open means the element had no content, so it ends as an empty tag.
        if (startTagOpen) {
            out.write("/>");
            startTagOpen = false;
        } else {
            out.write("</");
            out.write(qName);
            out.write('>');
        }
    }

    /**
     * Write a piece of character data, escaped.
     *
     * <p>A surrogate pair may be split across two calls.
     */
    public void writeText(String text) throws IOException {
        // Text is the only write that allows a pending high surrogate, so a pair split across two
        // text events can be written.
        closeStartTag();
        writeEscaped(text, false);
    }

    public void flush() throws IOException {
        checkSurrogate();
        out.flush();
    }

    /**
     * Finish a start-tag left open.
     *
     * <p>It is closed lazily, so that an element with no content can be written
     * as an empty tag.
     */
    private void closeStartTag() throws IOException {
        if (startTagOpen) {
            out.write('>');
            startTagOpen = false;
        }
    }

    private void checkSurrogate() {
        if (pendingSurrogate) {
            throw surrogateError();
        }
    }

    private void trackSurrogate(char c) {
        // A low surrogate is allowed only right after a high one, and a high one must be followed
        // by a low one.
        if (Character.isLowSurrogate(c) != pendingSurrogate) {
            throw surrogateError();
        }
        pendingSurrogate = Character.isHighSurrogate(c);
    }

    private static MaskingException surrogateError() {
        return new MaskingException("A part would hold half a surrogate pair");
    }

    private void writeEscaped(String text, boolean attribute) throws IOException {
        int mark = 0;
        for (int i = 0; i < text.length(); i++) {
            trackSurrogate(text.charAt(i));
            String entity = escapeFor(text.charAt(i), attribute);
            if (entity != null) {
                out.write(text, mark, i - mark);
                out.write(entity);
                mark = i + 1;
            }
        }
        out.write(text, mark, text.length() - mark);
    }

    /**
     * The escape for a character, or {@code null} if it is written as it is.
     * Attribute values also escape quotes, tabs and line feeds.
     */
    private static String escapeFor(char c, boolean attribute) {
        String escape = switch (c) {
            case '&' -> "&amp;";
            case '<' -> "&lt;";
            case '>' -> "&gt;";
            // A carriage return is escaped so that line-end normalisation does not turn it into a
            // line feed on the next read.
            case '\r' -> "&#13;";
            default -> null;
        };
        return escape != null || !attribute ? escape : escapeAttributeChar(c);
    }

    private static String escapeAttributeChar(char c) {
        return switch (c) {
            case '"' -> "&quot;";
            case '\n' -> "&#10;";
            case '\t' -> "&#9;";
            default -> null;
        };
    }
}
