/*
 * Searches a produced package for any of a set of original values that survived masking, and
 * collects each hit as a LeftoverEntry. findLeftovers first records the positions the model
 * already knows for scanned blocks, then walks the archive. Every entry name is matched, nested
 * archives are recursed into, parseable XML is walked event by event, and everything else is
 * matched on raw bytes through an index expanded over several charsets. One CancelPoll is ticked
 * per XML event and handed to every index scan; a cancel surfaces as a ReadStop, which the entry
 * point turns into a refused outcome.
 */
package ai.fenvavio.documents.internal.leftover;

import ai.fenvavio.documents.exception.MaskingException;
import ai.fenvavio.documents.internal.container.ContainerDetector;
import ai.fenvavio.documents.internal.dispatch.ContentFilter;
import ai.fenvavio.documents.internal.read.ReadStop;
import ai.fenvavio.documents.internal.store.IntPages;
import ai.fenvavio.documents.internal.xml.XmlFactories;
import ai.fenvavio.documents.internal.zip.ZipArchiveContents;
import ai.fenvavio.documents.internal.zip.ZipEntryInfo;
import ai.fenvavio.documents.model.Anchor;
import ai.fenvavio.documents.model.Block;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.Position;
import ai.fenvavio.documents.model.TextSegment;
import ai.fenvavio.documents.plan.MaskPlan;
import ai.fenvavio.documents.read.StandardReadRefusal;
import ai.fenvavio.documents.save.LeftoverEntry;
import ai.fenvavio.documents.save.LeftoverOutcome;
import ai.fenvavio.documents.save.LeftoverRefusal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Searches a saved package for values that should have been masked.
 *
 * <p>Entry names, XML names, namespaces, attribute values, text, comments and
 * processing instructions are matched against the values as they are; entries
 * that do not parse as XML are searched in their raw bytes, in every candidate
 * charset. Text and attributes at positions the model already knows are skipped.
 * Nested packages are searched up to {@link #MAX_NESTING} levels deep.
 */
public final class LeftoverSearch {

    /**
     * Charsets in which values are searched in raw entry bytes.
     */
    private static final List<Charset> CANDIDATE_CHARSETS = List.of(StandardCharsets.UTF_8, StandardCharsets.UTF_16LE,
        StandardCharsets.UTF_16BE, Charset.forName("windows-1250"), Charset.forName("ISO-8859-2"));

    /**
     * Separator inside position keys: part p with element 12 gives p, a line break, then 12, and
     * attribute keys append another break and the attribute name.
     */
    private static final char LINE_BREAK = '\n';

    /**
     * Element ordinal for text outside any element.
     */
    private static final int NO_INDEX = -1;

    /** Values with fewer code points are not searched. */
    static final int MIN_TOKEN_LENGTH = 4;

    /**
     * How many levels of package-inside-package are walked.
     */
    static final int MAX_NESTING = 4;

    /**
     * Used only by toString.
     */
    private final int valueCount;

    /**
     * Matches values literally; used on entry names and on everything read from parsed XML.
     */
    private final ValueAutomaton exactIndex;

    /**
     * Matches charset-encoded forms of the values against raw bytes read as ISO-8859-1.
     */
    private final ValueAutomaton encodedIndex;

    /**
     * Supplies the namespaces whose names are not searched and the attribute values that are
     * skipped outright.
     */
    private final ContentFilter ignored;

    private final CancelPoll cancelPoll;

    /**
     * Keys of part and element ordinal whose text the model already holds; a text hit that lies
     * wholly inside such elements is not reported.
     */
    private final Set<String> exactKeys = new HashSet<>();

    /**
     * Keys of part, element ordinal and attribute name whose attribute the model already holds;
     * those attribute values are not searched.
     */
    private final Set<String> encodedKeys = new HashSet<>();

    /**
     * Hits in the order they were found, across all entries and nesting levels.
     */
    private final Set<LeftoverEntry> found = new LinkedHashSet<>();

    private LeftoverSearch(final Set<String> values, final ContentFilter ignored, final BooleanSupplier cancelled) {
        this.valueCount = values.size();
        this.exactIndex = buildExactIndex(values);
        this.encodedIndex = buildEncodedIndex(values);
        this.ignored = ignored;
        this.cancelPoll = new CancelPoll(cancelled);
    }

    /**
     * The values as they are; used on entry names and parsed XML.
     */
    private static ValueAutomaton buildExactIndex(final Set<String> values) {
        final ValueAutomaton.Builder builder = ValueAutomaton.builder();
        // Each value is both the pattern and the original reported on a hit.
        values.forEach(value -> builder.addPattern(value, value));
        return builder.build();
    }

    /**
     * Each value's bytes in every candidate charset that can encode it, read as
     * ISO-8859-1, so raw entry bytes can be searched whatever their encoding.
     */
    private static ValueAutomaton buildEncodedIndex(final Set<String> values) {
        final ValueAutomaton.Builder builder = ValueAutomaton.builder();
        for (String value : values) {
            for (Charset charset : CANDIDATE_CHARSETS) {
                // A charset that cannot encode a value adds no pattern for it; a four-letter ASCII
                // value gets 4 bytes in UTF-8, windows-1250 and ISO-8859-2 and 8 bytes in each
                // UTF-16 order, added once per charset.
                if (charset.newEncoder().canEncode(value)) {
                    // ISO-8859-1 maps each byte to exactly one char, so a char match in scanText
                    // is a byte sequence match.
                    builder.addPattern(new String(value.getBytes(charset), StandardCharsets.ISO_8859_1), value);
                }
            }
        }
        return builder.build();
    }

    /**
     * Searches the saved package. A cancel gives a refused outcome; throws
     * {@link MaskingException} when the saved copy cannot be walked as a package.
     */
    public static LeftoverOutcome findLeftovers(final DocumentModel document, final byte[] producedBytes,
        final Set<String> originals, final ContentFilter ignored, final BooleanSupplier cancelled) {
        // Set.copyOf rejects null values; known positions are collected before any entry is
        // scanned, because the XML walk consults them.
        final LeftoverSearch search = new LeftoverSearch(Set.copyOf(originals), ignored, cancelled);
        search.scanEntries(document);
        try {
            // The top level has an empty location prefix and nesting 0.
            search.scanPackage(producedBytes, "", 0);
        } catch (final ReadStop stop) {
            // Only a cancel becomes a refused outcome; any other stop means the copy could not be
            // walked.
            if (isCancelled(stop)) {
                return new LeftoverOutcome.Refused(LeftoverRefusal.CANCELLED);
            }
            throw malformedCopy();
        } catch (final UncheckedIOException e) {
            // An entry that cannot be read at top level also means the copy cannot be walked.
            throw malformedCopy();
        }
        return new LeftoverOutcome.Found(List.copyOf(search.found));
    }

    private static boolean isCancelled(final ReadStop stop) {
        return stop.getReason() == StandardReadRefusal.CANCELLED;
    }

    private static MaskingException malformedCopy() {
        return new MaskingException("The saved copy does not open as a package");
    }

    /**
     * The stripped texts of the planned masks that have at least
     * {@link #MIN_TOKEN_LENGTH} code points.
     */
    public static Set<String> collectStrings(final MaskPlan plan) {
        final Set<String> strings = new HashSet<>();
        for (MaskPlan.PlannedMask mask : plan.planned()) {
            final String value = mask.address().text().strip();
            // Counts code points, not chars: "  Anna " strips to 4 and is kept, "Bob" is dropped,
            // and a surrogate pair counts once.
            if (value.codePointCount(0, value.length()) >= MIN_TOKEN_LENGTH) {
                strings.add(value);
            }
        }
        return strings;
    }

    private void scanEntries(final DocumentModel document) {
        // Known positions of every scanned block and of its copies.
        for (Block block : document.blocks()) {
            // Only blocks whose kind is handled as scanned contribute, together with each of their
            // copies.
            if (document.getBlockRules().handling(block.getKind()).isScanned()) {
                collectMetadata(block);
                block.getCopies().forEach(this::collectMetadata);
            }
        }
    }

    private void collectMetadata(final TextSegment segment) {
        for (Anchor token : segment.tokens()) {
            switch (token.start()) {
                // Text positions are keyed by part and start; firstUnlisted looks them up by
                // element ordinal, so a text position matches only when its start equals the
                // ordinal of its enclosing element in that scan.
                case Position.InXmlText t -> exactKeys.add(pairKey(t.part(), t.start()));
                case Position.InXmlAttribute a ->
                    encodedKeys.add(pairKey(a.part(), a.element()) + LINE_BREAK + a.attribute());
                default -> {
                }
            }
        }
    }

    private static String pairKey(final String part, final int start) {
        return part + LINE_BREAK + start;
    }

    private void scanPackage(final byte[] bytes, final String prefix, final int nesting) {
        final ZipArchiveContents archive = ZipArchiveContents.open(bytes);
        for (ZipEntryInfo entry : archive.entries()) {
            // The prefix is empty at top level and is the archive's location plus a slash inside a
            // nested archive, so entry x inside entry a is reported as a/x.
            final String location = prefix + entry.name();
            // Entry names are matched literally before their contents.
            this.exactIndex.scan(entry.name(), this.cancelPoll,
                (start, end, original) -> this.found.add(newLeftover(location, original)));
            scanPart(location, readPart(archive, entry), nesting);
        }
    }

    /**
     * Namespaces whose names are not searched.
     */
    private boolean isIgnored(final String namespace) {
        return this.ignored.namespaces().contains(namespace);
    }

    private static byte[] readPart(final ZipArchiveContents archive, final ZipEntryInfo entry) {
        try (final InputStream in = archive.openEntry(entry)) {
            return in.readAllBytes();
        } catch (final IOException e) {
            // Wrapped so the failure leaves the walk: findLeftovers turns it into MaskingException
            // at top level, and scanPartFallback turns it into a raw search for a nested archive.
            throw new UncheckedIOException(e);
        }
    }

    private void scanPart(final String location, final byte[] bytes, final int nesting) {
        // The top package is nesting 0 and each nested walk adds one, so archives down to nesting
        // 4 are walked; a ZIP met while walking at nesting 4 is not opened and goes through XML
        // parsing and then raw search.
        if (ContainerDetector.isZip(bytes) && nesting < MAX_NESTING) {
            scanPartFallback(location, bytes, nesting + 1);
        } else if (!scanXml(location, bytes)) {
            scanText(location, bytes);
        }
    }

    /**
     * Walks a nested package; if it cannot be walked, drops what was found inside
     * it and searches its raw bytes instead. A cancel is passed on.
     */
    private void scanPartFallback(final String location, final byte[] bytes, final int nesting) {
        // Snapshot of the hits taken before the nested walk, so the hits of a partial walk can be
        // discarded.
        final Set<LeftoverEntry> mark = new LinkedHashSet<>(this.found);
        try {
            scanPackage(bytes, location + '/', nesting);
        } catch (final ReadStop | UncheckedIOException e) {
            if (e instanceof ReadStop stop && isCancelled(stop)) {
                // A cancel is rethrown as is, so it reaches findLeftovers instead of starting a
                // raw search.
                throw stop;
            }
            // Keeps only the hits from before this archive; the raw search then covers the nested
            // archive's whole bytes.
            this.found.retainAll(mark);
            scanText(location, bytes);
        }
    }

    private boolean scanXml(final String location, final byte[] bytes) {
        // A fresh scan per entry; its hits join the result only if the entry parses to the end.
        final XmlScan scan = new XmlScan(location);
        try {
            final XMLStreamReader reader = XmlFactories.inputFactory()
                .createXMLStreamReader(new ByteArrayInputStream(bytes));
            while (reader.hasNext()) {
                // Checks for cancel on each event, so a large entry can be stopped partway.
                this.cancelPoll.tick();
                scan.handleEvent(reader.next(), reader);
            }
            reader.close();
        } catch (final XMLStreamException e) {
            // A parse error discards this entry's XML hits, and the caller falls back to the raw
            // byte search.
            return false;
        }
        scan.finish();
        this.found.addAll(scan.found);
        return true;
    }

    private void scanText(final String location, final byte[] bytes) {
        // ISO-8859-1 decoding keeps one char per byte, matching how encodedIndex patterns were
        // built.
        this.encodedIndex.scan(new String(bytes, StandardCharsets.ISO_8859_1), this.cancelPoll,
            (start, end, original) -> this.found.add(newLeftover(location, original)));
    }

    private static LeftoverEntry newLeftover(final String location, final String original) {
        // Raw-byte and entry-name hits carry no element or attribute.
        return new LeftoverEntry(location, Optional.empty(), Optional.empty(), original);
    }

    /**
     * Searches one XML entry: names, namespaces, attribute values, comments and
     * processing instructions as they come, and the collected text at the end,
     * with each character's enclosing element ordinal so text at known positions
     * can be skipped.
     */
    private final class XmlScan {

        /**
         * Full location, used both in reported entries and in position keys.
         */
        private final String entryName;

        /**
         * All character data of the entry, concatenated in order and searched once in finish, so a
         * value split across adjacent elements is still found.
         */
        private final StringBuilder text = new StringBuilder();

        /**
         * Holds one element ordinal per char of text, or NO_INDEX for text outside any element,
         * and stays index-aligned with text.
         */
        private final IntPages valueOrigins = new IntPages();

        /**
         * Local names indexed by element ordinal, in document order.
         */
        private final List<String> elementNames = new ArrayList<>();

        /**
         * Ordinals of the open elements, innermost on top.
         */
        private final Deque<Integer> elementStack = new ArrayDeque<>();

        /**
         * Hits of this entry only, merged into the search's set when the entry parses completely.
         */
        private final Set<LeftoverEntry> found = new LinkedHashSet<>();

        XmlScan(final String entryName) {
            this.entryName = entryName;
        }

        void handleEvent(final int event, final XMLStreamReader reader) {
            switch (event) {
                case XMLStreamConstants.START_ELEMENT -> startElement(reader);
                case XMLStreamConstants.END_ELEMENT -> this.elementStack.pop();
                case XMLStreamConstants.PROCESSING_INSTRUCTION -> {
                    addValue(reader.getPITarget(), Optional.empty());
                    // Null PI data is searched as empty.
                    addValue(java.util.Objects.requireNonNullElse(reader.getPIData(), ""), Optional.empty());
                }
                case XMLStreamConstants.CHARACTERS, XMLStreamConstants.SPACE, XMLStreamConstants.CDATA -> {
                    final String chunk = reader.getText();
                    // Text inside a child is attributed to the child, not to its parent.
                    final int origin = this.elementStack.isEmpty() ? NO_INDEX : this.elementStack.peek();
                    this.text.append(chunk);
                    for (int c = 0; c < chunk.length(); c++) {
                        this.valueOrigins.add(origin);
                    }
                }
                case XMLStreamConstants.COMMENT -> addValue(reader.getText(), Optional.empty());
                default -> {
                }
            }
        }

        private void addValue(final String value, final Optional<String> attribute) {
            // A hit names the innermost open element, or none for comments and processing
            // instructions outside the root.
            final Optional<String> element = this.elementStack.isEmpty()
                ? Optional.empty()
                : Optional.of(this.elementNames.get(this.elementStack.peek()));
            LeftoverSearch.this.exactIndex.scan(value, LeftoverSearch.this.cancelPoll,
                (start, end, original) -> this.found.add(new LeftoverEntry(this.entryName, element, attribute, original)));
        }

        private void addName(final QName name, final String ns, final Optional<String> attribute) {
            // Names in an ignored namespace are not searched at all.
            if (!LeftoverSearch.this.isIgnored(ns)) {
                // Prefix and local part are joined by a colon, so w and t give w:t and an empty
                // prefix gives :t.
                addValue(name.getPrefix() + ':' + name.getLocalPart(), attribute);
                addValue(name.getNamespaceURI(), attribute);
            }
        }

        private void addAttributes(final XMLStreamReader reader) {
            final QName element = reader.getName();
            addName(element, element.getNamespaceURI(), Optional.empty());
            for (int i = 0; i < reader.getAttributeCount(); i++) {
                final QName name = reader.getAttributeName(i);
                // An unprefixed attribute has no namespace of its own, so the element's namespace
                // decides whether its name is ignored; its own empty URI is still what gets
                // searched.
                final String defaultNs = name.getNamespaceURI().isEmpty()
                    ? element.getNamespaceURI()
                    : name.getNamespaceURI();
                addName(name, defaultNs, Optional.of(name.getLocalPart()));
            }
            for (int i = 0; i < reader.getNamespaceCount(); i++) {
                // Each namespace declaration's URI and prefix are searched, and a null URI or
                // prefix is searched as empty.
                final String ns = java.util.Objects.requireNonNullElse(reader.getNamespaceURI(i), "");
                if (!LeftoverSearch.this.isIgnored(ns)) {
                    addValue(ns, Optional.empty());
                    addValue(java.util.Objects.requireNonNullElse(reader.getNamespacePrefix(i), ""), Optional.empty());
                }
            }
        }

        private void startElement(final XMLStreamReader reader) {
            // The ordinal is the number of elements started before this one, so the first element
            // is 0; it takes the element's place in attribute position keys.
            final int ordinal = this.elementNames.size();
            this.elementNames.add(reader.getLocalName());
            this.elementStack.push(ordinal);
            addAttributes(reader);
            for (int a = 0; a < reader.getAttributeCount(); a++) {
                // Attributes the model already knows at this element are skipped, using the same
                // QName.toString form that blockIndex stores.
                if (LeftoverSearch.this.encodedKeys
                    .contains(pairKey(this.entryName, ordinal) + LINE_BREAK + reader.getAttributeName(a))) {
                    continue;
                }
                final String rawValue = reader.getAttributeValue(a);
                // Values listed in the filter's types are skipped.
                if (LeftoverSearch.this.ignored.types().contains(rawValue)) {
                    continue;
                }
                final Optional<String> attribute = Optional.of(reader.getAttributeLocalName(a));
                LeftoverSearch.this.exactIndex.scan(rawValue, LeftoverSearch.this.cancelPoll,
                    (start, end, original) -> this.found.add(new LeftoverEntry(this.entryName,
                        Optional.of(this.elementNames.get(ordinal)), attribute, original)));
            }
        }

        void finish() {
            // The whole collected text is searched once; a hit is kept only when firstUnlisted
            // finds a char outside any element or in an element whose text the model does not
            // know, and that char's element is reported.
            LeftoverSearch.this.exactIndex.scan(this.text, LeftoverSearch.this.cancelPoll,
                (start, end, original) -> firstUnlisted(start, end).ifPresent(origin -> this.found.add(new LeftoverEntry(this.entryName,
                    origin == NO_INDEX ? Optional.empty() : Optional.of(this.elementNames.get(origin)), Optional.empty(), original))));
        }

        /**
         * The element ordinal of the first character in the range that lies outside
         * any element or in an element with no known text position; empty when
         * there is none.
         */
        private Optional<Integer> firstUnlisted(final int start, final int end) {
            // Example: a hit over chars 10 to 14 whose origins are 3, 3, 5, 5, with element 3
            // known and 5 not, yields 5; end is exclusive here.
            for (int i = start; i < end; i++) {
                final int origin = this.valueOrigins.get(i);
                if (origin == NO_INDEX || !LeftoverSearch.this.exactKeys.contains(pairKey(this.entryName, origin))) {
                    return Optional.of(origin);
                }
            }
            return Optional.empty();
        }
    }

    @Override
    public String toString() {
        return "LeftoverSearch[" + this.valueCount + " values, " + this.found.size() + " found]";
    }
}
