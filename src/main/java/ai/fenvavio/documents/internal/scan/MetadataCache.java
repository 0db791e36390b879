/*
 * Lazily parses and caches package metadata: one content-type table and one relationship list per
 * part name. All streams come from the supplied opener, and each parse runs through the
 * ReadGuard's call. The cached values stay until clear drops everything or invalidate drops the
 * entries tied to changed names.
 */
package ai.fenvavio.documents.internal.scan;

import ai.fenvavio.documents.format.handler.Relationship;
import ai.fenvavio.documents.internal.readguard.ReadGuard;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.xml.stream.XMLInputFactory;

final class MetadataCache {

    private final XMLInputFactory xmlFactory;
    private final BooleanSupplier cancellation;
    private final ReadGuard context;
    private final Function<String, InputStream> streamOpener;
    private final Map<String, List<Relationship>> relationshipCache = new HashMap<>();
    private PackageXml.ContentTypes contentTypes;

    MetadataCache(XMLInputFactory xmlFactory, BooleanSupplier cancellation, ReadGuard context,
            Function<String, InputStream> streamOpener) {
        this.xmlFactory = xmlFactory;
        this.cancellation = cancellation;
        this.context = context;
        this.streamOpener = streamOpener;
    }

    /**
     * The supplier is read only when no table is cached. Its names are ASCII-lower-cased so the
     * parse keeps only defaults and overrides for parts that exist. Later calls ignore their
     * argument and return the cached table.
     */
    PackageXml.ContentTypes getContentTypes(Supplier<List<String>> partNames) {
        if (contentTypes == null) {
            Set<String> lowerParts = new HashSet<>();
            partNames.get().forEach(name -> lowerParts.add(PartNames.toAsciiLower(name)));
            contentTypes = context.call(() -> PackageXml.parseContentTypes(
                    xmlFactory, streamOpener.apply(PartNames.CONTENT_TYPES_PART), lowerParts, cancellation));
        }
        return contentTypes;
    }

    /**
     * Keys are the exact names passed in, so differently cased names are cached separately. If the
     * parse throws, computeIfAbsent stores nothing, and the next call tries again.
     */
    List<Relationship> getRelationships(String partName) {
        return relationshipCache.computeIfAbsent(partName, part -> context.call(
                () -> PackageXml.parseRelationships(
                        xmlFactory, streamOpener.apply(part), part, cancellation)));
    }

    void clear() {
        contentTypes = null;
        relationshipCache.clear();
    }

    /**
     * Relationship entries are dropped only on an exact name match. The content-type table is
     * dropped when any affected name equals the content-types part in any ASCII case.
     */
    void invalidate(Collection<String> affected) {
        relationshipCache.keySet().removeAll(affected);
        if (affected.stream().anyMatch(name -> PartNames.equalsIgnoreAsciiCase(name, PartNames.CONTENT_TYPES_PART))) {
            contentTypes = null;
        }
    }
}
