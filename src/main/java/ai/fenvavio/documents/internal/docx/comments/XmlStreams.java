package ai.fenvavio.documents.internal.docx.comments;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import ai.fenvavio.documents.internal.xml.XmlFactories;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Supplier;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Read-only StAX streaming over a part: no tree is built and nothing is re-serialized.
 */
final class XmlStreams {

    private XmlStreams() {
    }

    /**
     * Stream-parses a part, running {@code onStartElement} before the handler at every start
     * element and {@code onFailure} if the part cannot be read or parsed.
     */
    static void streamXml(
        Supplier<InputStream> openStream, Runnable onStartElement, Runnable onFailure, XmlHandler handler) {
        try (InputStream stream = openStream.get()) {
            XMLStreamReader reader = XmlFactories.inputFactory().createXMLStreamReader(stream);
            try {
                while (reader.hasNext()) {
                    int event = reader.next();
                    if (event == START_ELEMENT) {
                        // onStartElement always runs before the handler sees the element.
                        onStartElement.run();
                        handler.start(reader);
                    } else if (event == END_ELEMENT) {
                        handler.end(reader);
                    }
                }
            } finally {
                // Closed explicitly because closing the StAX reader does not close the stream;
                // try-with-resources closes that.
                reader.close();
            }
        } catch (XMLStreamException | IOException e) {
            onFailure.run();
        }
    }

    static String attrValue(XMLStreamReader reader, QName name) {
        String value = reader.getAttributeValue(name.getNamespaceURI(), name.getLocalPart());
        // A missing attribute reads as "", so callers test isEmpty and never null.
        return value == null ? "" : value;
    }

    interface XmlHandler {

        void start(XMLStreamReader reader);

        default void end(XMLStreamReader reader) {
        }
    }
}
