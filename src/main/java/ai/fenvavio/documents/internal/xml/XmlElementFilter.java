package ai.fenvavio.documents.internal.xml;

import ai.fenvavio.documents.internal.read.ReadStop;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Drop whole elements from an XML document, keeping every name, namespace, and
 * attribute of what remains.
 *
 * <p>Elements are named by the order their start-tags appear in: {@code 0} is
 * the first element, {@code 1} the next, and so on. A dropped element goes
 * together with everything inside it.</p>
 */
public final class XmlElementFilter {

    private XmlElementFilter() {
    }

    /**
     * Drop every element named in {@code indices}, and give back the document
     * that is left.
     *
     * @param factory   the XML parser factory
     * @param in        the bytes of the part's XML document; every path out closes it
     * @param indices   the elements (counting start-tags from {@code 0}) to be removed
     * @param cancelled answers whether the read should stop
     * @return          the UTF-8 bytes of the document that remains
     * @throws ai.fenvavio.documents.internal.read.ReadStop with
     *         {@code DAMAGED} when the document is not XML.
     */
    public static byte[] filterElements(XMLInputFactory factory, InputStream in,
                                        Set<Integer> indices, BooleanSupplier cancelled) {
        // The writer is closed before the bytes are taken, so anything it still buffers reaches
        // the accumulator first.
        ByteArrayOutputStream accumulator = new ByteArrayOutputStream();
        // Closing in the try header keeps the promise that every path out closes the input stream,
        // including a refusal thrown mid-walk.
        try (in; Writer writer = new OutputStreamWriter(accumulator, StandardCharsets.UTF_8)) {
            filterStream(factory.createXMLStreamReader(in), new XmlWriter(writer), indices, cancelled);
        } catch (XMLStreamException | IOException e) {
            throw new ReadStop(StandardReadRefusal.DAMAGED);
        }
        return accumulator.toByteArray();
    }

    private static void filterStream(XMLStreamReader reader, XmlWriter writer,
                                     Set<Integer> indices, BooleanSupplier cancelled)
            throws XMLStreamException, IOException {
        XmlStreamUtil.writeDeclaration(reader, writer);
        // Starts at -1 so the first start-tag, after the increment, counts as 0.
        int nextIndex = -1;
        // While skipDepth is above zero, the reader is inside a dropped element.
        int skipDepth = 0;
        while (reader.hasNext()) {
            int event = reader.next();
            ReadStop.checkCancelled(cancelled);
            if (event == XMLStreamConstants.START_ELEMENT) {
                nextIndex++;
                // Every start-tag is counted, even inside a dropped element, so later indices keep
                // naming the same elements as in the whole document.
                if (skipDepth > 0 || indices.contains(nextIndex)) {
                    // A nested start-tag inside a dropped element deepens the skip, so its
                    // matching end-tag does not end the skip early.
                    skipDepth++;
                    continue;
                }
                XmlStreamUtil.writeStartTag(reader, writer);
                XmlStreamUtil.writeAttributes(reader, writer);
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                // The end-tag that brings skipDepth back to zero is the dropped element's own and
                // is not written.
                if (skipDepth > 0) {
                    skipDepth--;
                    continue;
                }
                writer.endTag(XmlStreamUtil.qualify(reader.getPrefix(), reader.getLocalName()));
            } else if (skipDepth == 0) {
                if (XmlStreamUtil.isTextToken(event)) {
                    writer.writeText(reader.getText());
                } else {
                    // Events other than text, comments, processing instructions and document start
                    // or end refuse the part, so a DTD or an entity reference is never silently
                    // dropped. Comments and processing instructions pass but are not written.
                    XmlStreamUtil.checkTokenType(event);
                }
            }
        }
        // Flushing checks that the last text did not end on half a surrogate pair.
        writer.flush();
    }
}
