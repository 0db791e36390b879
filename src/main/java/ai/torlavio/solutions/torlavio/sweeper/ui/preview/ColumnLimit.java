/*
 * Caps the shown columns at MAX_SHOWN. When a sheet has more columns, it builds a Polish notice
 * with the total in Polish digit grouping. At or under the cap no notice is given.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.preview;

import java.util.Locale;
import java.util.Optional;

final class ColumnLimit {

    static final int MAX_SHOWN = 256;

    private static final Locale POLISH = Locale.forLanguageTag("pl-PL");

    private ColumnLimit() {
    }

    static int shown(int total) {
        return Math.min(total, MAX_SHOWN);
    }

    static Optional<String> notice(int total) {
        if (total <= MAX_SHOWN) {
            return Optional.empty();
        }
        return Optional.of(String.format(POLISH,
                "Pokazano pierwsze %d z %,d kolumn. Pozostałe są w pliku i zapis zamaskuje je tak samo jak widoczne.",
                MAX_SHOWN, total));
    }
}
