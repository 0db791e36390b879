/*
 * Checks two things: how ListenerRegistry keeps import reports per project id, and how
 * ImportReport summarises files left out. Published reports are replayed to a screen that
 * subscribes later, and retract removes a report from that replay.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Import reports as the project screen receives them through the registry.
 */
class ImportReportTest {

    @Test
    void onlyReportsThatLeftSomethingOutReachTheScreen() {
        ListenerRegistry registry = new ListenerRegistry();
        // First argument is the added count, followed by three lists of files left out; "clean"
        // leaves nothing out.
        ImportReport clean = new ImportReport(2, List.of(), List.of(), List.of());
        ImportReport partial = new ImportReport(2, List.of("b.pdf"), List.of(), List.of());
        registry.publish("p1", clean);
        registry.publish("p1", partial);

        // A screen opened after the import still gets what was published for its project.
        List<ImportReport> shown = new ArrayList<>();
        // A late subscriber receives only partial, because the clean report never reaches the
        // screen.
        registry.subscribe("p1", shown::add);
        assertEquals(List.of(partial), shown);

        // Retracting partial removes it, so a later subscriber to p1 gets nothing.
        registry.retract("p1", partial);
        List<ImportReport> again = new ArrayList<>();
        registry.subscribe("p1", again::add);
        assertTrue(again.isEmpty());
    }

    @Test
    void nothingAddedNamesEveryFileLeftOutAndWhy() {
        // Zero added, with one name in the second list and one space-ended entry whose folder-like
        // name ends with a space.
        ImportReport none = new ImportReport(0, List.of(), List.of("a.exe"),
                List.of(new ImportReport.SpaceEndedFile("c.pdf", "Umowy ")));
        assertTrue(none.nothingAdded());
        assertTrue(none.notAddedNames().contains("a.exe"));
        // The space-ended name appears inside „…” quotation marks, which keeps its trailing space
        // visible.
        assertTrue(none.notAddedNames().contains("„Umowy ”"));
        // Any added count above zero means nothing-added is false, even with files left out.
        assertFalse(new ImportReport(2, List.of("b.pdf"), List.of(), List.of()).nothingAdded());
    }
}
