package ai.fenvavio.documents.internal.docx.styles;

import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.internal.xml.XmlFactories;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.function.Function;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Shared driver for parsing DOCX parts: it streams an XML part and delivers its element start and
 * end events to an {@link ElementListener}. This is an internal implementation detail of the DOCX
 * front end.
 */
final class XmlParser {

    private XmlParser() {}

    /**
     * Parses the XML carried by {@code elements} and returns the handler built by
     * {@code create}.
     *
     * <p>The stream is closed once parsing is finished (whether it succeeded or failed).
     * A {@link XMLStreamException} or {@link IOException} while reading the part is
     * reported to the context as a damaged-part refusal and turned into {@link Optional#empty()}.
     *
     * @param elements the raw XML bytes of the part
     * @param context  conversion context used for refusal handling and reset on every event
     * @param create   creates the root {@link ElementListener} bound to the stream reader;
     *                 the reader is consumed only after the handler is created
     * @return the root handler after all events have been delivered, or empty on failure
     */
    static <T extends ElementListener> Optional<T> parse(
            InputStream elements, ConversionContext context,
            Function<XMLStreamReader, T> create)
    {
        // The try-with-resources closes the part stream on every exit, including after a parse
        // error; the reader itself is closed only on success.
        try (elements) {
            // The reader wraps the same stream that the try block closes, so the stream must stay
            // open until walking ends.
            final var reader = XmlFactories.inputFactory().createXMLStreamReader(elements);
            final var handler = create.apply(reader);
            // Every event is delivered before the handler is returned, so callers see a fully
            // built listener.
            walk(reader, handler, context);
            reader.close();
            return Optional.of(handler);
        } catch (XMLStreamException | IOException e) {
            // Malformed markup or a read failure becomes a DAMAGED refusal instead of an
            // exception, and the caller falls back to empty definitions.
            context.reportRefusal(StandardReadRefusal.DAMAGED);
            return Optional.empty();
        }
    }

    private static void walk(XMLStreamReader reader, ElementListener root, ConversionContext context)
        throws XMLStreamException
    {
        while (reader.hasNext()) {
            // The context is reset before each event, including events that are neither element
            // starts nor element ends.
            context.markConsumed();
            final var event = reader.next();
            switch (event) {
                // Only element start and end events reach the listener; text, comments and
                // processing instructions are skipped.
                case XMLStreamConstants.START_ELEMENT -> root.startElement(reader.getName());
                case XMLStreamConstants.END_ELEMENT -> root.endElement(reader.getName());
                default -> { }
            }
        }
    }

    /**
     * Receives element start and end events.
     */
    interface ElementListener {
        /** Called when an element is started. */
        void startElement(QName elementName);

        /** Called when an element is closed. */
        void endElement(QName elementName);
    }
}
