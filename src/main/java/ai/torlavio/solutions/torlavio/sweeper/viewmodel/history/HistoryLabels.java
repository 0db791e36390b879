package ai.torlavio.solutions.torlavio.sweeper.viewmodel.history;

import ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry;
import ai.torlavio.solutions.torlavio.sweeper.util.ByteSizes;

import java.util.List;

import lombok.experimental.UtilityClass;

/**
 * The Polish phrasing of a set of history entries: a count with the right
 * plural form and the total size. Pure data → text.
 */
@UtilityClass
public class HistoryLabels {

    /** How many files a set holds, with the right Polish plural ("dokument" / "dokumenty" / "dokumentów"). */
    public String countDocuments(int count) {
        return count + " " + pluralize(count, "dokument", "dokumenty", "dokumentów");
    }

    /** How many of the oldest files a deletion will remove, with the right Polish plural. */
    public String countOldest(int count) {
        return count + " " + pluralize(
            count,
            "najstarszy dokument",
            "najstarsze dokumenty",
            "najstarszych dokumentów"
        );
    }

    /** A set's label: file count, then total size; an empty set shows only the count. */
    public String describe(List<ArchiveEntry> records) {
        // An empty set shows only "0 dokumentów", with no size appended.
        if (records.isEmpty()) {
            return countDocuments(0);
        }
        return countDocuments(records.size()) + ", " + ByteSizes.format(totalSizeBytes(records));
    }

    /** What a deletion will remove: the count of oldest files, then their total size. */
    public String describeOldest(List<ArchiveEntry> evicted) {
        // Unlike describe, this has no empty case, so zero entries still get a size part.
        return countOldest(evicted.size()) + ", " + ByteSizes.format(totalSizeBytes(evicted));
    }

    /**
     * Maps a count to the word form Polish grammar demands: 1 takes the
     * singular; counts ending in 2–4, except 12–14, take the paucal; the
     * rest the genitive.
     */
    private String pluralize(int count, String singular, String paucal, String genitive) {
        // Only exactly 1 takes the singular; 0, 21 and 101 all fall to the other forms. Examples:
        // 21 → "dokumentów", 22 → "dokumenty", 112 → "dokumentów".
        if (count == 1) {
            return singular;
        }
        int lastDigit = count % 10;
        int lastTwoDigits = count % 100;
        // The 12–14 exclusion works on the last two digits, so 112 takes the genitive while 122
        // takes the paucal.
        boolean paucalFits = lastDigit >= 2 && lastDigit <= 4 && !(lastTwoDigits >= 12 && lastTwoDigits <= 14);
        return paucalFits ? paucal : genitive;
    }

    public long totalSizeBytes(List<ArchiveEntry> records) {
        // A sum of longs can overflow silently.
        return records.stream().mapToLong(ArchiveEntry::sizeBytes).sum();
    }
}
