/*
 * Overlays edits on a zip archive's entries: original entries in archive order, added parts held
 * as bytes, and a set of removed names. Lookups in any ASCII case resolve through canonicalNames
 * to one stored spelling. openStream serves added bytes first, then archive entries through the
 * ReadGuard. Removal only records the name; entries and canonicalNames keep it.
 */
package ai.fenvavio.documents.internal.scan;

import ai.fenvavio.documents.internal.readguard.ReadGuard;
import ai.fenvavio.documents.internal.read.ReadStop;
import ai.fenvavio.documents.internal.zip.ZipContents;
import ai.fenvavio.documents.internal.zip.ZipEntryInfo;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

final class PartStore {

    private final ZipContents archive;
    private final ReadGuard context;
    private final Map<String, ZipEntryInfo> entries = new LinkedHashMap<>();
    private final Map<String, byte[]> addedContents = new HashMap<>();
    private final List<String> addedNames = new ArrayList<>();
    private final Set<String> removedNames = new HashSet<>();
    /**
     * Maps each ASCII-lower-cased name to its stored spelling. Added parts are registered here
     * too.
     */
    private final Map<String, String> canonicalNames = new HashMap<>();

    PartStore(ZipContents archive, ReadGuard context) {
        this.archive = archive;
        this.context = context;
        for (ZipEntryInfo entry : archive.entries()) {
            // Two entries whose names differ only in ASCII case make the package ambiguous.
            if (canonicalNames.put(PartNames.toAsciiLower(entry.name()), entry.name()) != null) {
                throw new ReadStop(StandardReadRefusal.DAMAGED);
            }
            entries.put(entry.name(), entry);
        }
    }

    /**
     * Lists archive entries first, then added names in the order they were added. Removed names
     * are filtered out by exact match.
     */
    List<String> listParts() {
        List<String> names = new ArrayList<>(entries.keySet());
        names.addAll(addedNames);
        names.removeAll(removedNames);
        return names;
    }

    /**
     * An exact-case lookup in the archive only. It ignores both removals and added parts.
     */
    Optional<ZipEntryInfo> findEntry(String partName) {
        return Optional.ofNullable(entries.get(partName));
    }

    Optional<String> findCanonicalName(String partName) {
        return Optional.ofNullable(canonicalNames.get(PartNames.toAsciiLower(partName)))
                .filter(candidate -> !removedNames.contains(candidate));
    }

    /**
     * This stays true after removal, because removal leaves canonicalNames untouched.
     */
    boolean containsPart(String partName) {
        return canonicalNames.containsKey(PartNames.toAsciiLower(partName));
    }

    boolean isRemoved(String partName) {
        return removedNames.contains(canonicalName(partName));
    }

    /**
     * A name that is not known is returned unchanged.
     */
    String canonicalName(String partName) {
        return canonicalNames.getOrDefault(PartNames.toAsciiLower(partName), partName);
    }

    boolean hasAddedContent(String partName) {
        return addedContents.containsKey(partName);
    }

    /**
     * Each call returns a fresh stream over the added bytes. An archive name that is missing or
     * removed stops the read as DAMAGED.
     */
    InputStream openStream(String partName) {
        String canonical = canonicalName(partName);
        byte[] added = addedContents.get(canonical);
        if (added != null) {
            return new ByteArrayInputStream(added);
        }
        ZipEntryInfo descriptor = entries.get(canonical);
        if (descriptor == null || removedNames.contains(canonical)) {
            throw context.stopFor(StandardReadRefusal.DAMAGED);
        }
        return context.wrap(context.call(() -> archive.openEntry(descriptor)));
    }

    /**
     * Adding "Word/Doc.xml" when the archive has "word/doc.xml" stores the bytes under
     * "word/doc.xml". Re-adding a removed part revives it, and replacing an archive entry does not
     * list it twice.
     */
    String addPart(String partName, byte[] contents) {
        String canonical = canonicalName(partName);
        if (!entries.containsKey(canonical) && !addedNames.contains(canonical)) {
            addedNames.add(canonical);
            canonicalNames.put(PartNames.toAsciiLower(canonical), canonical);
        }
        removedNames.remove(canonical);
        addedContents.put(canonical, contents);
        return canonical;
    }

    /**
     * Names are recorded as given, while isRemoved and openStream check the canonical spelling.
     * The bytes of added parts are dropped, but their names stay in addedNames.
     */
    void removeParts(Collection<String> partNames) {
        removedNames.addAll(partNames);
        partNames.forEach(addedContents::remove);
    }
}
