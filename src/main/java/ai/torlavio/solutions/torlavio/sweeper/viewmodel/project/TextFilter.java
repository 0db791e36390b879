/*
 * Case-insensitive substring filter: the query is lowercased and trimmed once, and a null or blank
 * query matches everything.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import java.util.Locale;

public final class TextFilter {
    private final String needle;

    private TextFilter(String needle) {
        this.needle = needle;
    }

    public static TextFilter create(String query) {
        return new TextFilter(query == null ? "" : query.toLowerCase(Locale.ROOT).trim());
    }

    public boolean isActive() {
        return !needle.isEmpty();
    }

    public boolean matches(String value) {
        // The value is lowercased with the root locale too, e.g. query " UM " matches "Umowa".
        return !isActive() || value.toLowerCase(Locale.ROOT).contains(needle);
    }
}
