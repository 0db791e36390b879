package ai.fenvavio.documents.internal.scan;

import ai.fenvavio.documents.internal.read.ReadStop;
import ai.fenvavio.documents.internal.xml.BoundedXmlReader;
import ai.fenvavio.documents.internal.xml.XmlFactories;
import ai.fenvavio.documents.limits.DocumentLimits;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.util.function.BooleanSupplier;

/**
 * Scanner of one container, part by part: XML parts go through the XML reader, the rest are read as streams;
 * relationship parts are checked as well.
 */
public final class PackageScanner {

    private final PackageReader parts;
    /** Cancellation poll, polled per part. */
    private final BooleanSupplier cancellation;
    /** The limit handed to the XML reader. */
    private final long maxSize;

    public PackageScanner(PackageReader parts, BooleanSupplier cancellation, long maxSize) {
        this.parts = parts;
        this.cancellation = cancellation;
        this.maxSize = maxSize;
    }

    /**
     * Scan the package: refuse it when it has too many parts, read the content types part first, then every
     * other part.
     */
    public void run() {
        // Checked before any part is opened, so oversize containers are refused without parsing.
        if (parts.listPartNames().size() > DocumentLimits.getMaxEntryCount()) {
            throw new ReadStop(StandardReadRefusal.TOO_LARGE);
        }
        BoundedXmlReader xmlReader = new BoundedXmlReader(XmlFactories.newReaderFactory(), cancellation, maxSize);
        // Parsed first, and skipped in the loop so it is read only once.
        if (parts.hasEntry("[Content_Types].xml")) {
            // The content types part goes first.
            xmlReader.parse(parts.openPart("[Content_Types].xml"));
        }
        for (String name : parts.listPartNames()) {
            // Polled before each part so cancellation takes effect between parts.
            ReadStop.checkCancelled(cancellation);
            if (name.equals("[Content_Types].xml")) {
                continue;
            }
            processPart(xmlReader, name);
        }
    }

    /**
     * Scan one part: XML parts are parsed, relationship parts are checked in addition; the rest are read as streams.
     */
    private void processPart(BoundedXmlReader xmlReader, String name) {
        if (parts.isXmlPart(name)) {
            xmlReader.parse(parts.openPart(name));
            if (PartNames.isRelationshipPart(name)) {
                // A relationship part is opened a second time for its own check after the general
                // XML parse.
                PackageXml.checkRelationships(parts.xmlFactory(), parts.openPart(name), cancellation);
            }
        } else {
            // Non-XML parts still pass through the reader's stream copy.
            xmlReader.copyStream(parts.openPart(name));
        }
    }

}
