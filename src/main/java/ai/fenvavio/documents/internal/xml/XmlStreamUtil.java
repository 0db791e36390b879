package ai.fenvavio.documents.internal.xml;

import ai.fenvavio.documents.internal.read.ReadStop;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.io.IOException;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Copies what a stream reader is positioned on to an {@link XmlWriter}.
 */
public final class XmlStreamUtil {

    private XmlStreamUtil() {
    }

    /**
     * Write the XML declaration if the document had one, naming UTF-8 as its
     * encoding.
     */
    public static void writeDeclaration(XMLStreamReader reader, XmlWriter writer)
            throws IOException {
        String version = reader.getVersion();
        if (version == null) {
            return;
        }
        // The standalone mark is written only where the document set it.
        String standalone = "";
        if (reader.standaloneSet()) {
            standalone = reader.isStandalone() ? " standalone=\"yes\"" : " standalone=\"no\"";
        }
        // Always names UTF-8 whatever the source declared, since the output is written as UTF-8.
        writer.write("<?xml version=\"" + version + "\" encoding=\"UTF-8\"" + standalone + "?>");
    }

    public static String qualify(String prefix, String local) {
        return prefix == null || prefix.isEmpty() ? local : prefix + ":" + local;
    }

    /**
     * Write the start-tag of the current element, with its namespace declarations.
     */
    public static void writeStartTag(XMLStreamReader reader, XmlWriter writer) throws IOException {
        writer.startTag(qualify(reader.getPrefix(), reader.getLocalName()));
        for (int i = 0; i < reader.getNamespaceCount(); i++) {
            // Namespace declarations are written as attributes, so prefixes stay bound in the copy
            // as they were in the source.
            writer.writeAttribute(
                    namespaceAttributeName(reader.getNamespacePrefix(i)),
                    nullToEmpty(reader.getNamespaceURI(i)));
        }
    }

    /**
     * The name of a namespace declaration bound to {@code prefix}, {@code null} or
     * empty being the default namespace.
     */
    public static String namespaceAttributeName(String prefix) {
        return prefix == null || prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix;
    }

    private static String nullToEmpty(String uri) {
        // A null URI is written as an empty value.
        return uri == null ? "" : uri;
    }

    static void writeAttributes(XMLStreamReader reader, XmlWriter writer) throws IOException {
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            writer.writeAttribute(
                    qualify(reader.getAttributePrefix(i), reader.getAttributeLocalName(i)),
                    reader.getAttributeValue(i));
        }
    }

    /**
     * Lets comments, processing instructions and the start and end of the
     * document pass; any other event refuses the part as damaged.
     */
    public static void checkTokenType(int event) {
        switch (event) {
            case XMLStreamConstants.COMMENT, XMLStreamConstants.START_DOCUMENT,
                    XMLStreamConstants.END_DOCUMENT, XMLStreamConstants.PROCESSING_INSTRUCTION -> {
                // Ignorable
            }
            // Any other event, such as a DTD or an entity reference, refuses the part.
            default -> throw new ReadStop(StandardReadRefusal.DAMAGED);
        }
    }

    /**
     * Whether the event carries character data: characters, white space, or CDATA.
     */
    public static boolean isTextToken(int event) {
        return event == XMLStreamConstants.CHARACTERS
                || event == XMLStreamConstants.CDATA
                || event == XMLStreamConstants.SPACE;
    }
}
