package ai.fenvavio.documents.internal.xml;

import ai.fenvavio.documents.internal.read.ReadStop;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Reads an XML document into a tree, and writes a tree back out as UTF-8.
 *
 * <p>The bytes are read first and walked once with a SAX parser, charging what
 * the tree will cost against the budget, before the tree is built.
 */
public final class XmlDocumentIo {

    private static final int BUFFER_SIZE = 64 * 1024;

    private XmlDocumentIo() {
    }

    /**
     * Reads the document from {@code in} and builds its tree.
     *
     * @param in        the bytes of the XML document; every path out closes it
     * @param cancelled answers whether the read should stop
     * @param budget    the most bytes and pieces the tree may cost
     * @return          the document
     * @throws ai.fenvavio.documents.internal.read.ReadStop with
     *         {@code DAMAGED} when the part is not XML.
     */
    public static Document parseDocument(InputStream in, BooleanSupplier cancelled,
                                         TreeBudget budget) {
        // All bytes are read and charged first, so an oversize part is refused before any parsing
        // starts.
        byte[] bytes = readAll(in, cancelled, budget);
        try {
            // The counting pass runs before the tree is built, so a document with too many pieces
            // is refused without ever building it.
            feedParser(bytes, cancelled, budget);
            return XmlFactories.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
        } catch (SAXException | IOException e) {
            throw new ReadStop(StandardReadRefusal.DAMAGED);
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("The JDK's parser takes these settings", e);
        }
    }

    /**
     * Walk the document to charge the pieces the tree will hold: each element
     * with its attributes, each namespace binding and each run of characters.
     *
     * @param bytes     the document bytes
     * @param cancelled answers whether the read should stop
     * @param budget    the most pieces the tree may cost
     */
    private static void feedParser(byte[] bytes, BooleanSupplier cancelled,
                                   TreeBudget budget) throws SAXException, IOException {
        BudgetHandler handler = new BudgetHandler(cancelled, budget);
        XMLReader reader = XmlFactories.newXmlReader();
        reader.setContentHandler(handler);
        reader.setErrorHandler(handler);
        reader.setProperty(BoundedXmlReader.LEXICAL_HANDLER, handler);
        reader.parse(new InputSource(new ByteArrayInputStream(bytes)));
    }

    /**
     * Charges the tree the parser would build, piece by piece.
     */
    private static final class BudgetHandler extends DefaultHandler2 {

        private final BooleanSupplier cancelled;
        private final TreeBudget budget;

        BudgetHandler(BooleanSupplier cancelled, TreeBudget budget) {
            this.cancelled = cancelled;
            this.budget = budget;
        }

        @Override
        public void startElement(String uri, String local, String qName, Attributes attrs) {
            // An element costs one piece plus one for each attribute; an element with three
            // attributes costs four.
            charge(1 + attrs.getLength());
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) {
            // A namespace binding counts as one piece.
            charge(1);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Each call counts once, whatever its length, and a parser may split one run of text
            // into several calls.
            charge(1);
        }

        @Override
        public void comment(char[] ch, int start, int length) {
            // Comments and processing instructions cost nothing, but still let a cancelled read
            // stop.
            ReadStop.checkCancelled(cancelled);
        }

        @Override
        public void processingInstruction(String target, String data) {
            ReadStop.checkCancelled(cancelled);
        }

        private void charge(int pieces) {
            ReadStop.checkCancelled(cancelled);
            budget.addPieces(pieces);
        }
    }

    private static byte[] readAll(InputStream in, BooleanSupplier cancelled, TreeBudget budget) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (in) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int n = in.read(buffer);
            while (n >= 0) {
                ReadStop.checkCancelled(cancelled);
                // Bytes are charged before they are kept, so the buffer grows at most one read
                // past the limit.
                budget.addBytes(n);
                out.write(buffer, 0, n);
                n = in.read(buffer);
            }
        } catch (IOException e) {
            throw new ReadStop(StandardReadRefusal.DAMAGED);
        }
        return out.toByteArray();
    }

    /**
     * The UTF-8 bytes of the document, without indentation.
     *
     * @param document  the tree
     * @param cancelled answers whether the write should stop
     * @return          the XML bytes
     */
    public static byte[] serialize(Document document, BooleanSupplier cancelled) {
        CancellableOutputStream out = new CancellableOutputStream(cancelled);
        try {
            Transformer transformer = XmlFactories.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            transformer.setErrorListener(new SilentErrorListener());
            transformer.transform(new DOMSource(document), new StreamResult(out));
        } catch (TransformerConfigurationException e) {
            throw new IllegalStateException("The JDK's identity transform takes these settings", e);
        } catch (TransformerException e) {
            // A cancellation thrown inside the transform may come back wrapped, so the flag, not
            // the exception type, decides which refusal is given.
            throw new ReadStop(out.wasCancelled ? StandardReadRefusal.CANCELLED
                    : StandardReadRefusal.DAMAGED);
        }
        return out.toByteArray();
    }

    /**
     * Remembers whether the write stopped for cancellation, so that a failed
     * transform can be told apart from a cancelled one.
     */
    private static final class CancellableOutputStream extends ByteArrayOutputStream {

        private final BooleanSupplier cancelled;
        private boolean wasCancelled;

        CancellableOutputStream(BooleanSupplier cancelled) {
            this.cancelled = cancelled;
        }

        @Override
        public void write(byte[] b, int off, int len) {
            // Checked on every block written, so a cancelled write stops at the next block.
            wasCancelled = cancelled.getAsBoolean();
            if (wasCancelled) {
                throw new ReadStop(StandardReadRefusal.CANCELLED);
            }
            super.write(b, off, len);
        }
    }
}
