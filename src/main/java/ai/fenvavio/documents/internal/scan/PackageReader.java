package ai.fenvavio.documents.internal.scan;

import ai.fenvavio.documents.format.handler.PartWriter;
import ai.fenvavio.documents.format.handler.Relationship;
import ai.fenvavio.documents.internal.dispatch.ReaderSettings;
import ai.fenvavio.documents.internal.readguard.ReadGuard;
import ai.fenvavio.documents.internal.notice.FormatCounter;
import ai.fenvavio.documents.internal.notice.NoticeCounts;
import ai.fenvavio.documents.internal.xml.TreeBudget;
import ai.fenvavio.documents.internal.xml.XmlDocumentIo;
import ai.fenvavio.documents.internal.xml.XmlElementFilter;
import ai.fenvavio.documents.internal.xml.XmlFactories;
import ai.fenvavio.documents.internal.zip.ZipContents;
import ai.fenvavio.documents.internal.zip.ZipEntryInfo;
import ai.fenvavio.documents.model.StoredAddress;
import ai.fenvavio.documents.plan.NamedCode;
import ai.fenvavio.documents.read.ReadRefusal;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.xml.stream.XMLInputFactory;

import org.w3c.dom.Document;

/**
 * Read and write access to the parts of one opened container: content types, relationships, XML parts as DOMs,
 * written parts, and removal of parts together with the references to them.
 */
public final class PackageReader implements PartWriter {

    /** Cancellation poll. */
    private final BooleanSupplier cancelled;
    /** Failure boundary of parsing, serializing and removal; also turns refusals into read stops. */
    private final ReadGuard failures;
    /** The XML input factory of this read. */
    private final XMLInputFactory xmlFactory = XmlFactories.newInputFactory();
    /** The parts of the container, with the added and removed ones. */
    private final PartStore parts;
    /** Content types, relationships and XML classification of the parts. */
    private final PartTypeResolver resolver;
    /** The parts written while tracking is on. */
    private final Set<String> dirtyParts = new HashSet<>();
    /** Element indices recorded per part instead of filtering the part. */
    private final Map<String, Set<Integer>> partIndices = new HashMap<>();
    /** Counts the notices of this read. */
    private final FormatCounter planner;
    /** Tree budget of the part loads; replaced by resetStaging. */
    private TreeBudget staging = new TreeBudget();
    /** Whether written parts are tracked. */
    private boolean trackWrites;

    /** Open the parts of a container and set up the metadata layer and the notice counter. */
    public PackageReader(ZipContents zipFile, ReaderSettings settings,
                         BooleanSupplier cancelled, ReadGuard failures) {
        this.cancelled = cancelled;
        this.failures = failures;
        this.planner = new FormatCounter(settings.toPlan());
        this.parts = new PartStore(zipFile, failures);
        this.resolver = new PartTypeResolver(parts,
                new MetadataCache(xmlFactory, cancelled, failures, parts::openStream),
                settings.handlers());
    }

    /** This read's XML parser. */
    public XMLInputFactory xmlFactory() {
        return xmlFactory;
    }

    // Throws a read stop when the read is cancelled.
    @Override
    public void finish() {
        if (cancelled.getAsBoolean()) {
            throw failures.stopFor(StandardReadRefusal.CANCELLED);
        }
    }

    /** Track the parts written from here on. */
    public void enableTracking() {
        trackWrites = true;
    }

    /** Whether the part has added content and is XML. */
    public boolean isReadable(String filename) {
        return parts.hasAddedContent(filename) && isXmlPart(filename);
    }

    /** The element indices recorded for a part by partial removals. */
    public Set<Integer> indicesOf(String filename) {
        return Collections.unmodifiableSet(partIndices.getOrDefault(filename, Set.of()));
    }

    /** The names of the tracked writes. */
    public Set<String> writtenNames() {
        return Set.copyOf(dirtyParts);
    }

    // Lists the part names.
    @Override
    public List<String> listPartNames() {
        return parts.listParts();
    }

    public Optional<ZipEntryInfo> findPart(String filename) {
        return parts.findEntry(filename);
    }

    // Resolves the content type of a named part through the content type map.
    @Override
    public Optional<String> contentTypeOf(String filename) {
        return resolver.resolveContentType(filename);
    }

    // Lists the parts of one content type.
    @Override
    public List<String> relationshipIds(String contentType) {
        return resolver.partsOfType(contentType);
    }

    @Override
    public List<Relationship> relationshipsOf(String filename) {
        return resolver.relationshipsOf(filename);
    }

    // Whether the part set holds the named part.
    public boolean hasEntry(String filename) {
        return parts.findCanonicalName(filename).isPresent();
    }

    /** The canonical entry name of a part, if present. */
    public Optional<String> findEntryName(String filename) {
        return parts.findCanonicalName(filename);
    }

    // Delegates to the part store's containment check.
    public boolean isDirectory(String filename) {
        return parts.containsPart(filename);
    }

    // Resolves one relationship to the exact entry name of its target; external relationships yield empty.
    @Override
    public Optional<String> resolveTarget(Relationship relationship) {
        return resolver.targetOf(relationship);
    }

    // Opens a part's stream.
    @Override
    public InputStream openPart(String filename) {
        return parts.openStream(filename);
    }

    /** Stores a copy of the bytes under the part name. */
    @Override
    public void writeBytes(String filename, byte[] content) {
        // Cancellation is checked before storing, so a cancelled read stores nothing.
        finish();
        // The caller's array is cloned, so later changes to it do not alter the stored part.
        storeBytes(filename, content.clone());
    }

    /** Store the bytes of a part under a name; the metadata cache is cleared. */
    private void storeBytes(String filename, byte[] content) {
        String partName = parts.addPart(filename, content);
        if (trackWrites) {
            dirtyParts.add(partName);
        }
        // Any write may change types or relationships, so the whole metadata cache is dropped.
        resolver.reset();
    }

    // Removes a part and the references to it.
    @Override
    public void deletePart(String filename) {
        finish();
        failures.run(() -> updateParts(Set.of(filename), List.of()));
    }

    // Update and prune the part set: record the given element indices, filter the referrers, remove the parts.
    public void updateParts(Collection<String> partsToUpdate, List<StoredAddress.Entry> referencesToUpdate) {
        // No-op when there is nothing to record and nothing to remove.
        if (partsToUpdate.isEmpty() && referencesToUpdate.isEmpty()) {
            return;
        }
        for (StoredAddress.Entry changed : referencesToUpdate) {
            // Indices are recorded under the canonical name so different spellings of one part
            // collect together.
            partIndices.computeIfAbsent(parts.canonicalName(changed.part()), k -> new HashSet<>())
                    .add(changed.varCount());
        }
        // Canonical names of the given parts together with their relationship parts; these are removed.
        Set<String> writtenDocuments = new HashSet<>();
        for (String target : partsToUpdate) {
            parts.findCanonicalName(target).ifPresent(writtenDocuments::add);
            parts.findCanonicalName(PartNames.relationshipPartOf(target)).ifPresent(writtenDocuments::add);
        }
        // The elements of other parts that refer to the given parts.
        Map<String, Set<Integer>> referrers = resolver.collectReferences(partsToUpdate, writtenDocuments);
        parts.removeParts(writtenDocuments);
        dirtyParts.removeAll(writtenDocuments);
        // Removed parts are not filtered, even if they referred to each other.
        referrers.keySet().removeAll(writtenDocuments);
        referrers.forEach(this::applyPart);
        // Only removed parts are invalidated here; applyPart already invalidated each filtered
        // referrer.
        resolver.resetExcept(writtenDocuments);
    }

    // Filters the given elements out of one part; in tracking mode, a part not written yet only gets the indices recorded.
    private void applyPart(String part, Set<Integer> indices) {
        // Without tracking, or for a part already written, the referring elements are filtered out
        // at once.
        if (!trackWrites || dirtyParts.contains(part)) {
            parts.addPart(part, XmlElementFilter.filterElements(xmlFactory, openPart(part), indices, cancelled));
            resolver.resetExcept(Set.of(part));
        } else {
            partIndices.computeIfAbsent(part, k -> new HashSet<>()).addAll(indices);
        }
    }

    /** Parse a part into a DOM under the tree budget and the cancellation poll. */
    @Override
    public Document loadXml(String filename) {
        finish();
        return failures.call(() -> XmlDocumentIo.parseDocument(openPart(filename), cancelled, staging));
    }

    /** Serialize a DOM and store it as the part's bytes. */
    @Override
    public void writeXml(String filename, Document document) {
        // Serialization runs before the cancellation check, so a cancel during it still stops the
        // store.
        byte[] bytes = failures.call(() -> XmlDocumentIo.serialize(document, cancelled));
        finish();
        storeBytes(filename, bytes);
    }

    /** Replaces the tree budget used by later part loads. */
    public void resetStaging() {
        staging = new TreeBudget();
    }

    /** Counts one notice. */
    @Override
    public void applyEdit(NamedCode notice) {
        finish();
        planner.count(notice);
    }

    @Override
    public void recordRefusal(ReadRefusal reason) {
        Objects.requireNonNull(reason, "reason");
        // Always throws; a refusal ends the read.
        throw failures.stopFor(reason);
    }

    /** The notice counts so far. */
    public NoticeCounts planStats() {
        return planner.getCounts();
    }

    // Whether a part is XML.
    public boolean isXmlPart(String filename) {
        return resolver.isXmlPart(filename);
    }
}
