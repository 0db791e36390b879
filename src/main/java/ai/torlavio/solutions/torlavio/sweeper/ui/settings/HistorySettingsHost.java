package ai.torlavio.solutions.torlavio.sweeper.ui.settings;

import ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;

import java.util.List;
import java.util.function.BooleanSupplier;

import javafx.beans.property.ReadOnlyBooleanProperty;

/**
 * What the history section asks of the window it lives in.
 */
public interface HistorySettingsHost {

    /**
     * The stored entry cap, read by the section to show and compare against.
     */
    int maxEntries();

    long maxBytes();

    /** The entries the history holds now. */
    List<ArchiveEntry> entries();

    /**
     * The entries that would go under the caps {@code entries}/{@code bytes}.
     */
    List<ArchiveEntry> excessUnder(int entries, long bytes);

    /** True while the history is busy. */
    ReadOnlyBooleanProperty busyProperty();

    /**
     * Store both caps.
     */
    void saveCaps(int maxEntries, long maxBytes);

    /** Trim the history to the stored caps. */
    void trimToCaps();

    /**
     * Both ask methods show their dialog on the overlay they are given.
     */
    void askClear(ModalOverlay overlay);

    void askShowAll(ModalOverlay overlay);

    /** The confirmation switching history off owes before it deletes. */
    void askSwitchOff(ModalOverlay overlay, List<ArchiveEntry> unseen, Runnable saveAll,
                      BooleanSupplier saveAllFirst);

    /** The confirmation an Apply may still owe before it writes. */
    void askNewCaps(ModalOverlay overlay, List<ArchiveEntry> excess, Runnable yes);
}
