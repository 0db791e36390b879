package ai.fenvavio.documents.internal.xml;

import ai.fenvavio.documents.internal.read.ReadStop;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Finds literals in the decoded attribute values, text, comments and processing
 * instructions of an XML part.
 */
public final class XmlTextSearch {

    /**
     * This character cannot occur in well-formed XML text, so it keeps a literal from matching
     * across the end of one comment and the start of the next.
     */
    private static final char separator = '\uFFFF';

    private XmlTextSearch() {
    }

    /**
     * Did any literal in {@code literals} occur anywhere in {@code in}, in XML content,
     * attribute values, comments or processing instructions?
     *
     * @param factory   the XML parser factory
     * @param in        the XML document; every path out closes it
     * @param literals  the literals to look for
     * @param cancelled answers whether the read should stop
     * @return          true if any {@code literal} occurred
     * @throws ai.fenvavio.documents.internal.read.ReadStop with
     *         {@code DAMAGED} when the part is not XML or holds a DTD.
     */
    public static boolean containsAny(XMLInputFactory factory, InputStream in,
                                      Set<String> literals, BooleanSupplier cancelled) {
        ExtractedText extracted = extract(factory, in, cancelled);
        for (String literal : literals) {
            ReadStop.checkCancelled(cancelled);
            // Attribute values and text are kept apart, so a literal never matches across the join
            // of an attribute value and the text after it.
            if (extracted.attributes().contains(literal)
                    || extracted.text().contains(literal)) {
                return true;
            }
        }
        return false;
    }

    private record ExtractedText(String attributes, String text) {
    }

    private static ExtractedText extract(XMLInputFactory factory, InputStream in,
                                         BooleanSupplier cancelled) {
        StringBuilder structural = new StringBuilder();
        StringBuilder visible = new StringBuilder();
        try (in) {
            XMLStreamReader reader = factory.createXMLStreamReader(in);
            while (reader.hasNext()) {
                ReadStop.checkCancelled(cancelled);
                collect(reader, reader.next(), structural, visible);
            }
            reader.close();
        } catch (XMLStreamException | IOException e) {
            throw new ReadStop(StandardReadRefusal.DAMAGED);
        }
        return new ExtractedText(structural.toString(), visible.toString());
    }

    private static void collect(XMLStreamReader reader, int event,
                                StringBuilder structural, StringBuilder visible) {
        switch (event) {
            case XMLStreamConstants.START_ELEMENT -> {
                for (int i = 0; i < reader.getAttributeCount(); i++) {
                    // Attribute values are appended with no separator, so a literal can match
                    // across two adjacent values.
                    structural.append(reader.getAttributeValue(i));
                }
            }
            case XMLStreamConstants.COMMENT ->
                    visible.append(reader.getText()).append(separator);
            case XMLStreamConstants.PROCESSING_INSTRUCTION -> {
                // A processing instruction with no data adds nothing, not even a separator.
                if (reader.getPIData() != null) {
                    visible.append(reader.getPIData()).append(separator);
                }
            }
            case XMLStreamConstants.DTD -> throw new ReadStop(StandardReadRefusal.DAMAGED);
            default -> {
                if (XmlStreamUtil.isTextToken(event)) {
                    // Runs of text are joined without a separator, so a literal split across CDATA
                    // and plain text still matches.
                    structural.append(reader.getText());
                }
            }
        }
    }
}
