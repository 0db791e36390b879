package ai.torlavio.solutions.torlavio.sweeper.viewmodel.history;

import ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry;
import ai.torlavio.solutions.torlavio.sweeper.util.ByteSizes;

import java.util.List;

/** One saved file as the manager grid shows it: name, save date, size. */
public record HistoryItem(ArchiveEntry entry, String fileName, String savedText, String sizeText) {

    /** One entry as a grid row, kept attached to its entry. */
    public static HistoryItem fromEntry(ArchiveEntry entry) {
        // The entry is kept in the row so an action on the row reaches the stored entry; the date
        // is formatted exactly as in the menu.
        return new HistoryItem(
            entry,
            entry.fileName(),
            HistoryMenuModel.formatDate(entry),
            ByteSizes.format(entry.sizeBytes())
        );
    }

    /** The grid's rows: entries mapped one-to-one, in the given order. */
    public static List<HistoryItem> fromEntries(List<ArchiveEntry> entries) {
        return entries.stream()
            .map(HistoryItem::fromEntry)
            .toList();
    }
}
