package ai.torlavio.solutions.torlavio.sweeper.viewmodel.history;

import ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import lombok.experimental.UtilityClass;

/**
 * Decides the contents of the "Historia" menu as data: the saved files (or
 * a placeholder when there are none), a separator, then the "show all" and
 * "clear" actions.
 */
@UtilityClass
public class HistoryMenuModel {

    /** One row of the Historia menu. */
    public record MenuRow(Kind kind, String text, boolean enabled, ArchiveEntry entry) {
    }

    public enum Kind {DOCUMENT, PLACEHOLDER, SEPARATOR, SHOW_ALL, CLEAR}

    /** The submenu shows at most this many files. */
    public final int MAX_SHOWN = 10;

    public final String EMPTY_TEXT = "Brak zapisanych plików";
    public final String SHOW_ALL_TEXT = "Pokaż wszystkie…";
    public final String CLEAR_TEXT = "Wyczyść historię";

    /**
     * Dates are rendered in the machine's default zone, which is read once when the class loads.
     */
    private final DateTimeFormatter DATE_FORMAT =
        DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault());

    /** The Historia menu contents for the given saved entries, in their order. */
    public List<MenuRow> items(List<ArchiveEntry> entries) {
        // Emptiness is read once, and it controls both the placeholder row and whether the two
        // actions are enabled.
        boolean empty = entries.isEmpty();
        List<MenuRow> menu = new ArrayList<>();
        if (empty) {
            // an empty history shows a single disabled line rather than a bare list
            menu.add(new MenuRow(Kind.PLACEHOLDER, EMPTY_TEXT, false, null));
        }
        // Only the first MAX_SHOWN entries appear, in the order given; the rest are reachable only
        // through "show all".
        entries.stream()
            .limit(MAX_SHOWN)
            .forEach(entry -> menu.add(new MenuRow(Kind.DOCUMENT, label(entry), true, entry)));
        // The separator is always added, even under the placeholder, so the actions keep the same
        // place in the menu.
        menu.add(new MenuRow(Kind.SEPARATOR, "", false, null));
        // both actions are disabled on an empty history
        menu.add(new MenuRow(Kind.SHOW_ALL, SHOW_ALL_TEXT, !empty, null));
        menu.add(new MenuRow(Kind.CLEAR, CLEAR_TEXT, !empty, null));
        return menu;
    }

    /** A saved file's label: name plus save date. */
    public String label(ArchiveEntry entry) {
        return entry.fileName() + " — " + formatDate(entry);
    }

    public String formatDate(ArchiveEntry entry) {
        return DATE_FORMAT.format(entry.savedAt());
    }
}
