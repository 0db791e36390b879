package ai.fenvavio.documents.plan;

import ai.fenvavio.documents.exception.MaskingException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Whole parts to remove or replace, and the format's own codes some of them are counted under.
 *
 * @param countedAs parts counted under one of the format's own codes instead of a standard one
 */
public record PartChanges(
        Set<String> removed,
        Map<String, byte[]> replaced,
        Map<String, NamedCode> countedAs) {
    public PartChanges {
        Objects.requireNonNull(removed, "removed");
        Objects.requireNonNull(replaced, "replaced");
        Objects.requireNonNull(countedAs, "countedAs");
        // Copies make the record independent of later changes to the caller's collections.
        removed = Set.copyOf(removed);
        // Byte arrays are cloned as well, since Map.copyOf copies only the map.
        replaced = Map.copyOf(copyBytes(replaced));
        countedAs = Map.copyOf(countedAs);
        checkParts(removed, replaced, countedAs);
    }

    /** Changes counting no part under a format's own code. */
    public PartChanges(Set<String> removed, Map<String, byte[]> replaced) {
        this(removed, replaced, Map.of());
    }

    public static PartChanges empty() {
        return new PartChanges(Set.of(), Map.of());
    }

    private static void checkParts(Set<String> removed, Map<String, byte[]> replaced, Map<String, NamedCode> countedAs) {
        // Removing and replacing the same part at once is rejected.
        if (removed.stream().anyMatch(replaced::containsKey)) {
            throw new MaskingException("A part is both removed and replaced");
        }
        // A counted part must be removed or replaced, and counted under a code that is not a standard one.
        countedAs.forEach((name, code) -> {
            if (!removed.contains(name) && !replaced.containsKey(name)) {
                throw new MaskingException("A part counted under a code is neither removed nor replaced");
            }
            if (code instanceof StandardNoticeCode) {
                throw new MaskingException("A part is counted under a standard code");
            }
        });
    }

    private static Map<String, byte[]> copyBytes(Map<String, byte[]> replaced) {
        var copy = new HashMap<String, byte[]>();
        replaced.forEach((name, bytes) -> copy.put(name, bytes.clone()));
        return copy;
    }

    /**
     * The replacements, each array a private copy a write cannot corrupt.
     *
     * @return the replaced parts, by entry name
     */
    @Override
    public Map<String, byte[]> replaced() {
        // Every call returns new clones, so writes into a returned array never reach this record.
        return copyBytes(replaced);
    }

    @Override
    public boolean equals(Object other) {
        // Arrays are compared by content, since record equality would compare array identity.
        return other instanceof PartChanges that
                && removed.equals(that.removed)
                && countedAs.equals(that.countedAs)
                && replaced.keySet().equals(that.replaced.keySet())
                && replaced.entrySet().stream()
                .allMatch(entry -> Arrays.equals(entry.getValue(), that.replaced.get(entry.getKey())));
    }

    @Override
    public int hashCode() {
        // A sum of per-entry hashes does not depend on map order and agrees with the content-based
        // equals.
        int replacedHash = replaced.entrySet().stream()
                .mapToInt(entry -> entry.getKey().hashCode() ^ Arrays.hashCode(entry.getValue()))
                .sum();
        return 31 * (31 * removed.hashCode() + replacedHash) + countedAs.hashCode();
    }

    @Override
    public String toString() {
        return "PartChanges[" + removed.size() + " removed, " + replaced.size()
                + " replaced, " + countedAs.size() + " counted under a format's code]";
    }
}
