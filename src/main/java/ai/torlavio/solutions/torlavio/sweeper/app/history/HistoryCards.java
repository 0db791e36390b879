package ai.torlavio.solutions.torlavio.sweeper.app.history;

import ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.DestructiveConfirmCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.ThreeChoiceCardController;
import ai.torlavio.solutions.torlavio.sweeper.util.ByteSizes;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.history.HistoryLabels;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * The content of the history cards in one place, so every surface shows the same words.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class HistoryCards {

    /** Label of the tick confirming that the operation is irreversible. */
    private static final String TICK = "Rozumiem, że ta operacja jest nieodwracalna";

    /** Caption naming the history as the card's target. */
    private static final String CAPTION = "HISTORIA";

    /**
     * "Wyczyść historię": deletes every saved copy of every document in the history at once.
     *
     * @param entries what is in the history, described on the card
     */
    public static DestructiveConfirmCardController.Content clear(List<ArchiveEntry> entries) {
        // Arguments go to Content by position; the two empty strings leave the spots before and
        // after a highlighted name blank, since clearing names no single file.
        return new DestructiveConfirmCardController.Content(
                "Wyczyść historię",
                CAPTION,
                HistoryLabels.describe(entries),
                "",
                "Z dysku zostaną usunięte zapisane kopie wszystkich dokumentów z historii "
                        + "razem z decyzjami. Pliki zapisane przez „Zapisz jako…” zostają tam, "
                        + "gdzie je zapisano. Tej operacji nie można cofnąć.",
                "",
                TICK,
                "Wyczyść historię");
    }

    /**
     * "Usuń z historii": deletes one document's saved copy with its decisions.
     *
     * @param entry what is being deleted, named on the card
     */
    public static DestructiveConfirmCardController.Content removeOne(ArchiveEntry entry) {
        // The file name is both the card's subject and the highlighted text between the two
        // sentence halves, so the text before it ends with a space and the text after it starts
        // with one.
        return new DestructiveConfirmCardController.Content(
                "Usuń z historii",
                "DOKUMENT",
                entry.fileName(),
                entry.fileName(),
                "Z dysku zostanie usunięta zapisana kopia dokumentu ",
                " razem z decyzjami. Plik zapisany przez „Zapisz jako…” zostaje "
                        + "tam, gdzie go zapisano. Tej operacji nie można cofnąć.",
                TICK,
                "Usuń z historii");
    }

    /**
     * "Wyłączyć zapisywanie historii?": states how many documents the history holds and their size.
     *
     * @param entries what is already in the history
     */
    public static ThreeChoiceCardController.Content switchOff(List<ArchiveEntry> entries) {
        // The count and size come from the list passed in, so they are only as current as the
        // caller's read.
        return new ThreeChoiceCardController.Content(
                "Wyłączyć zapisywanie historii?",
                "Nowe dokumenty nie będą trafiać do historii. W historii jest teraz "
                        + HistoryLabels.countDocuments(entries.size())
                        + " (" + ByteSizes.format(HistoryLabels.totalSizeBytes(entries)) + ").");
    }

    /**
     * New history caps that would delete the oldest entries: names them with their count and size.
     *
     * @param excess the entries that exceed the new caps
     */
    public static DestructiveConfirmCardController.Content newCaps(List<ArchiveEntry> excess) {
        // The excess list supplies both the count and the freed bytes; for example, three entries
        // of 1, 2 and 3 MB are named as three oldest documents totalling 6 MB.
        String deleted = HistoryLabels.countOldest(excess.size());
        String freed = ByteSizes.format(HistoryLabels.totalSizeBytes(excess));

        return new DestructiveConfirmCardController.Content(
                "Nowy limit historii",
                CAPTION,
                HistoryLabels.describeOldest(excess),
                "",
                "Nowy limit usunie z historii " + deleted + " (" + freed + "). "
                        + "Tej operacji nie można cofnąć.",
                "",
                TICK,
                "Usuń i zastosuj");
    }
}
