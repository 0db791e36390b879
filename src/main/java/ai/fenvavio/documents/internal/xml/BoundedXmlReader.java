package ai.fenvavio.documents.internal.xml;

import ai.fenvavio.documents.internal.read.ReadBudget;
import ai.fenvavio.documents.internal.read.ReadStop;
import ai.fenvavio.documents.limits.DocumentLimits;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.ext.Locator2;

/**
 * Runs a part through a SAX parser, or reads its raw bytes, checking it against
 * the read limits without keeping anything of it.
 */
public final class BoundedXmlReader {

    private static final String unsupportedVersion = "1.1";
    private static final int mask = 255;
    private static final int bufferSize = 64 * 1024;
    static final String LEXICAL_HANDLER = "http://xml.org/sax/properties/lexical-handler";

    private final XMLReader reader;
    private final BooleanSupplier cancelled;
    /**
     * Names are kept across every call to parse on this reader, so the distinct-name limit counts
     * all the parts it has read together.
     */
    private final Set<String> qualifiedNames = new HashSet<>();
    private final ReadBudget budget;
    /**
     * Shared by every stream this reader counts, so the entry limit applies to the total across
     * calls to parse.
     */
    private long bytesRead;

    /**
     * Bind the parser to the budget and to cancellation.
     *
     * @param reader    the SAX parser
     * @param cancelled answers whether the caller no longer wants the answer
     * @param maxBytes  the most bytes that {@link #copyStream} may read
     */
    public BoundedXmlReader(XMLReader reader, BooleanSupplier cancelled, long maxBytes) {
        this.reader = reader;
        this.cancelled = cancelled;
        this.budget = new ReadBudget(maxBytes);
    }

    /**
     * Parse the part's XML document and check it against the limits.
     *
     * @param in the bytes of the part's XML document; every path out closes it
     * @throws ai.fenvavio.documents.internal.read.ReadStop with DAMAGED when the document
     *         is not XML, declares XML 1.1, or holds too many namespace bindings at once
     * @throws ai.fenvavio.documents.internal.read.ReadStop with TOO_LARGE when the document
     *         holds more bytes, or more distinct element names, than allowed
     * @throws ai.fenvavio.documents.internal.read.ReadStop with CANCELLED
     *         when the caller has abandoned the read
     */
    public void parse(InputStream in) {
        GuardHandler handler = new GuardHandler();
        // Closing the counting wrapper closes the caller's stream as well, on every path out.
        try (InputStream counted = new CountingInputStream(in)) {
            reader.setContentHandler(handler);
            reader.setErrorHandler(handler);
            // Registering the handler as the lexical handler is what delivers comments to it, so
            // cancellation is checked there too.
            reader.setProperty(LEXICAL_HANDLER, handler);
            reader.parse(new InputSource(counted));
        } catch (SAXException | IOException e) {
            throw new ReadStop(StandardReadRefusal.DAMAGED);
        }
    }

    private void checkCancelled() {
        ReadStop.checkCancelled(cancelled);
    }

    /**
     * Read a raw stream to its end without looking at it, charging every byte
     * to the budget.
     *
     * @param in the bytes to read; every path out closes it
     * @throws ai.fenvavio.documents.internal.read.ReadStop with DAMAGED when the stream cannot be read
     * @throws ai.fenvavio.documents.internal.read.ReadStop with CANCELLED when the caller has abandoned the read
     */
    public void copyStream(InputStream in) {
        byte[] buffer = new byte[bufferSize];
        try (InputStream stream = in) {
            // The budget is charged per buffer read, so the read can go up to one buffer past the
            // limit before it stops.
            int n = in.read(buffer);
            while (n >= 0) {
                budget.charge(n);
                checkCancelled();
                n = in.read(buffer);
            }
        } catch (IOException e) {
            throw new ReadStop(StandardReadRefusal.DAMAGED);
        }
    }

    /**
     * Checks the document's XML version, its element names and its namespace
     * bindings as the parser reports them.
     */
    private final class GuardHandler extends DefaultHandler2 {

        private Locator locator;
        private boolean started;
        private int prefixDepth;

        @Override
        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        @Override
        public void startElement(String uri, String local, String qName, Attributes attrs) {
            checkCancelled();
            // The version is checked at the first element, once the parser has read the
            // declaration and the locator can report it.
            if (!started) {
                started = true;
                checkVersion();
            }
            // Only a name not seen before grows the set, so repeated names never trip the limit.
            if (qualifiedNames.add(qName)
                    && qualifiedNames.size() > DocumentLimits.getMaxNodeCount()) {
                throw new ReadStop(StandardReadRefusal.TOO_LARGE);
            }
        }

        /**
         * Refuses an XML 1.1 document, where the locator can name the version.
         */
        private void checkVersion() {
            if (locator instanceof Locator2 l2 && unsupportedVersion.equals(l2.getXMLVersion())) {
                throw new ReadStop(StandardReadRefusal.DAMAGED);
            }
        }

        @Override
        public void endElement(String uri, String local, String qName) {
            checkCancelled();
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) {
            prefixDepth++;
            // prefixDepth counts bindings in scope at once, not bindings in the whole document,
            // because each end of scope takes one off.
            if (prefixDepth > 1000) {
                throw new ReadStop(StandardReadRefusal.DAMAGED);
            }
        }

        @Override
        public void endPrefixMapping(String prefix) {
            prefixDepth--;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            checkCancelled();
        }

        @Override
        public void comment(char[] ch, int start, int length) {
            checkCancelled();
        }

        @Override
        public void processingInstruction(String target, String data) {
            checkCancelled();
        }
    }

    /**
     * Counts the bytes the parser reads, and stops the read once they pass the
     * most a part may hold.
     */
    private final class CountingInputStream extends FilterInputStream {

        private final byte[] singleByte = new byte[1];

        CountingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            // The single-byte read goes through the counting read, so no byte escapes the count;
            // the mask turns a signed byte into 0 to 255.
            return read(singleByte, 0, 1) < 0 ? -1 : singleByte[0] & mask;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int read = super.read(b, off, len);
            // The end-of-stream result of -1 adds nothing.
            bytesRead += Math.max(read, 0);
            if (bytesRead > DocumentLimits.getMaxEntryBytes()) {
                throw new ReadStop(StandardReadRefusal.TOO_LARGE);
            }
            return read;
        }
    }
}
