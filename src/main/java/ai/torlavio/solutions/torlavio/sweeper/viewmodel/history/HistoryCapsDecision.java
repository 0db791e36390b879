package ai.torlavio.solutions.torlavio.sweeper.viewmodel.history;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.NumberParser;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.InputRule;

import lombok.RequiredArgsConstructor;

/**
 * Settings "Historia" caps, decided as data: both entered limits are
 * checked against their rules before the store may take them.
 */
public sealed interface HistoryCapsDecision permits HistoryCapsDecision.Allowed, HistoryCapsDecision.Refused {

    int MIN_ENTRIES = 1;
    int MAX_ENTRIES = 1000;
    long MIN_MEGABYTES = 100L;
    long MAX_MEGABYTES = 102_400L;
    long BYTES_PER_MEGABYTE = 1_048_576L;

    String ENTRIES_HINT = "Najwyżej dokumentów w historii: wpisz liczbę całkowitą od 1 do 1000.";
    String MEGABYTES_HINT = "Najwyżej miejsca na dysku: wpisz liczbę całkowitą od 100 do 102 400 MB.";

    /** The validation rule of each cap. */
    @RequiredArgsConstructor
    enum Cap {
        ENTRIES(InputRule.longRange(MIN_ENTRIES, MAX_ENTRIES, ENTRIES_HINT)),
        MEGABYTES(InputRule.longRange(MIN_MEGABYTES, MAX_MEGABYTES, MEGABYTES_HINT));

        private final InputRule rule;

        public InputRule rule() {
            return rule;
        }
    }

    /** Both limits valid — the store may take exactly these caps. */
    record Allowed(int entries, long bytes) implements HistoryCapsDecision {

        /** Whether this differs from the given caps; bytes are compared in whole megabytes. */
        public boolean differs(int entries, long bytes) {
            // Only whole megabytes are compared, matching what the field edits: 1 048 576 and 1
            // 048 577 bytes both count as 1 MB, so they don't differ.
            return this.entries != entries || this.bytes / BYTES_PER_MEGABYTE != bytes / BYTES_PER_MEGABYTE;
        }
    }

    /** A limit failed its rule; names the cap that was refused. */
    record Refused(Cap cap) implements HistoryCapsDecision {}

    static HistoryCapsDecision decide(String entriesText, String megabytesText) {
        // Entries are checked first, so when both limits are bad only the entries cap is named.
        if (Cap.ENTRIES.rule().refusal(entriesText).isPresent()) {
            return new Refused(Cap.ENTRIES);
        }
        if (Cap.MEGABYTES.rule().refusal(megabytesText).isPresent()) {
            return new Refused(Cap.MEGABYTES);
        }
        // Both rules have passed at this point, so orElseThrow does not fire. The entries cast to
        // int fits because the count is at most 1000. The largest byte value, 102 400 × 1 048 576,
        // is about 1.07e11 and fits in a long.
        return new Allowed(
            (int) NumberParser.parseWhole(entriesText).orElseThrow(),
            NumberParser.parseWhole(megabytesText).orElseThrow() * BYTES_PER_MEGABYTE
        );
    }

    /** The byte cap as the whole-MB value the number field edits. */
    static String formatMegabytes(long bytes) {
        // Integer division floors any partial megabyte.
        return String.valueOf(bytes / BYTES_PER_MEGABYTE);
    }
}
