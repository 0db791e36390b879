/*
 * Assembles the project detail drawer from a ProjectRow: a meta strip with file count, a bound
 * figure and progress, then identity, cover, failure and file-count sections, plus a title badge,
 * an overflow menu and an open button. Sections are added conditionally: cover only for
 * non-archived rows, failure only when the row has an outcome. Every action handler first runs
 * onClose and then passes the row to its consumer. Enabled states of the actions are bound to the
 * row's status, reviewed and archived properties, so they follow the row while the drawer stays
 * open.
 */
package ai.torlavio.solutions.torlavio.sweeper.controller.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ListMove;
import ai.torlavio.solutions.torlavio.sweeper.ui.icon.FileStateIcon;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.DrawerLayout;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.DrawerOverflowMenu;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.DrawerRow;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.MenuShortcut;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalButtons;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ProjectEntry;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ProjectRow;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ProjectStatus;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ReorderDecision;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Builds the project detail drawer's content: the read-only record of a project and the actions on it.
 *
 * Handlers close the drawer before acting.
 */
final class ProjectDetailContent {

    private final Runnable onClose;
    private final Consumer<ProjectRow> onOpen;
    private final Consumer<ProjectRow> onRename;
    private final Consumer<ProjectRow> onClear;
    private final Consumer<ProjectRow> onDelete;
    private final Predicate<String> changedOutside;
    /**
     * Asked for a fresh ReorderDecision each time the reorder menu refreshes, not once at build
     * time.
     */
    private final Function<ProjectRow, ReorderDecision> decideMove;
    private final BiConsumer<ProjectRow, ListMove> onMove;

    /**
     * changedOutside answers, for a project key, whether the project's settings file was changed
     * outside the application.
     */
    ProjectDetailContent(Runnable onClose,
                         Consumer<ProjectRow> onOpen,
                         Consumer<ProjectRow> onRename,
                         Consumer<ProjectRow> onClear,
                         Consumer<ProjectRow> onDelete,
                         Predicate<String> changedOutside,
                         Function<ProjectRow, ReorderDecision> decideMove,
                         BiConsumer<ProjectRow, ListMove> onMove) {
        this.onClose = onClose;
        this.onOpen = onOpen;
        this.onRename = onRename;
        this.onClear = onClear;
        this.onDelete = onDelete;
        this.changedOutside = changedOutside;
        this.decideMove = decideMove;
        this.onMove = onMove;
    }

    /**
     * The sections stack with 18 pixels between them in a fixed order: meta, identity, cover,
     * failure, files.
     */
    VBox build(ProjectRow row) {
        // changedOutside is tested once here with the row key; the warning does not appear or
        // vanish later.
        VBox content = new VBox(18,
                meta(row, changedOutside.test(row.getKey())),
                identitySection(row));
        if (!row.isArchived()) content.getChildren().add(coverSection(row));
        ProjectEntry failed = row.getOutcome();
        if (failed != null) content.getChildren().add(failureSection(failed));
        content.getChildren().add(filesSection(row));

        // The layout takes the title, status badge, overflow button, close action, body and the
        // bottom action bar.
        return DrawerLayout.of(row.getName(), statusBadge(row),
                overflowButton(row),
                onClose, content, drawerActions(row));
    }

    /** The drawer's overflow menu: the moves first, then rename, clear and delete. */
    private javafx.scene.control.Button overflowButton(ProjectRow row) {
        // The decision is pulled through the supplier, so the allowed moves reflect the list at
        // refresh time; a chosen move is passed on together with this row.
        ReorderMenu reorder = new ReorderMenu(() -> decideMove.apply(row),
                move -> onMove.accept(row, move));

        MenuItem rename = DrawerOverflowMenu.item("Zmień nazwę", "fas-edit", MenuShortcut.RENAME);
        rename.setOnAction(e -> { onClose.run(); onRename.accept(row); });
        MenuItem clear = DrawerOverflowMenu.item("Wyczyść", "fas-broom");
        clear.setOnAction(e -> { onClose.run(); onClear.accept(row); });
        MenuItem delete = DrawerOverflowMenu.dangerItem("Usuń", "fas-trash", MenuShortcut.DELETE);
        delete.setOnAction(e -> { onClose.run(); onDelete.accept(row); });

        // A row counts as locked while it is processing or once it is reviewed.
        javafx.beans.binding.BooleanBinding locked = row.statusProperty().isEqualTo(ProjectStatus.PROCESSING)
                .or(row.reviewedProperty());
        // Clear needs the row to be unlocked and not archived, delete needs only unlocked, and
        // rename needs only not archived.
        clear.disableProperty().bind(locked.or(row.archivedProperty()));
        delete.disableProperty().bind(locked);
        rename.disableProperty().bind(row.archivedProperty());

        // The four move items and their note come first, then rename, clear, a separator and
        // delete; reorder::refresh is handed to the menu so move states and note can be recomputed
        // from a new decision.
        return DrawerOverflowMenu.of(reorder.followedBy(List.of(rename, clear, new SeparatorMenuItem(), delete)),
                reorder::refresh);
    }

    private HBox drawerActions(ProjectRow row) {
        javafx.scene.control.Button open = ModalButtons.primary("Otwórz projekt", () -> {
            onClose.run();
            onOpen.accept(row);
        });
        // Opening is blocked for archived and for reviewed rows.
        open.disableProperty().bind(row.archivedProperty().or(row.reviewedProperty()));
        HBox bar = ModalButtons.actionRow(open);
        bar.getStyleClass().add("drawer-actions");
        return bar;
    }

    private static javafx.scene.control.Label statusBadge(ProjectRow row) {
        // Text and style are read once from the current status; the badge is not bound and keeps
        // them if the status later changes.
        javafx.scene.control.Label badge = new javafx.scene.control.Label(ProjectStatusBadge.label(row.getStatus()));
        badge.getStyleClass().setAll("status-badge", ProjectStatusBadge.styleClass(row.getStatus()));
        return badge;
    }

    private static VBox meta(ProjectRow row, boolean changedOutside) {
        javafx.scene.control.Label order = new javafx.scene.control.Label();
        // Bound, so this value updates live, unlike the file count and progress, which are read
        // once.
        order.textProperty().bind(row.totalPagesProperty().asString());
        HBox meta = new HBox(
                metaItem("Pliki", new javafx.scene.control.Label(String.valueOf(row.totalCount()))),
                metaItem("Kolejność", order),
                metaItem("Postęp", new javafx.scene.control.Label(progressText(row))));
        meta.getStyleClass().add("drawer-meta");
        VBox box = new VBox(10, meta);
        // Both warnings can appear together; the archived one comes first.
        if (row.isArchived()) {
            box.getChildren().add(wrapped("Ten projekt zapisała nowsza wersja programu. "
                            + "Ta wersja go nie otwiera i nie przetwarza jego plików.",
                    "drawer-warning"));
        }
        if (changedOutside) {
            box.getChildren().add(wrapped("Plik ustawień tego projektu został zmieniony "
                    + "poza aplikacją.", "drawer-warning"));
        }
        return box;
    }

    /** The progress figure, or a dash when there is none. */
    private static String progressText(ProjectRow row) {
        java.util.OptionalInt percent = row.donePercent();
        // For example 42 gives "42%", and an empty OptionalInt gives an em dash.
        return percent.isPresent() ? percent.getAsInt() + "%" : "—";
    }

    private static VBox metaItem(String label, javafx.scene.control.Label value) {
        javafx.scene.control.Label labelNode = new javafx.scene.control.Label(label);
        labelNode.getStyleClass().add("drawer-meta-label");
        value.getStyleClass().add("drawer-meta-value");
        VBox box = new VBox(2, labelNode, value);
        box.getStyleClass().add("drawer-meta-item");
        // Each meta item is allowed to grow horizontally, so the three share the strip's width.
        javafx.scene.layout.HBox.setHgrow(box, javafx.scene.layout.Priority.ALWAYS);
        return box;
    }

    private static VBox identitySection(ProjectRow row) {
        javafx.scene.control.Label title = new javafx.scene.control.Label("Projekt");
        title.getStyleClass().add("drawer-section-title");
        return new VBox(10, title, DrawerRow.stacked("Identyfikator", row.getKey()));
    }

    /** The cover or templates of the project, read-only, with the blocking reason when there is one. */
    private static VBox coverSection(ProjectRow row) {
        javafx.scene.control.Label title = new javafx.scene.control.Label("Nakładka / szablony");
        title.getStyleClass().add("drawer-section-title");
        MaskSheet sheet = row.getMaskSheet();
        // Without a mask sheet the note depends on whether the row is aimed; any blocking message
        // is still appended below it.
        if (sheet == null) {
            VBox none = new VBox(10, title, wrapped(row.isAimed()
                    ? "Szablony dokumentów — które, widać w Konfiguracji projektu."
                    : "Brak — pliki tego projektu ocenia sam silnik.", "drawer-note"));
            row.blockingMessage().ifPresent(reason -> none.getChildren().add(wrapped(reason, "drawer-warning")));
            return none;
        }
        VBox box = new VBox(10, title);
        box.getChildren().add(DrawerRow.stacked("Nazwa", sheet.name()));
        box.getChildren().add(DrawerRow.stacked("Identyfikator", sheet.id()));
        // Shows the number of rectangles, for example "3" for a sheet with three.
        box.getChildren().add(DrawerRow.beside("Prostokąty", String.valueOf(sheet.rects().size())));
        row.blockingMessage().ifPresent(reason -> box.getChildren().add(wrapped(reason, "drawer-warning")));
        return box;
    }

    private static javafx.scene.control.Label wrapped(String text, String styleClass) {
        javafx.scene.control.Label label = new javafx.scene.control.Label(text);
        label.getStyleClass().add(styleClass);
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        return label;
    }

    /**
     * Day.month.year followed by hours:minutes on the 24-hour clock.
     */
    private static final DateTimeFormatter FAILED_AT_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    /** Why and when the project stopped, and on which file when known. */
    private static VBox failureSection(ProjectEntry failure) {
        javafx.scene.control.Label title = new javafx.scene.control.Label("Projekt się zatrzymał");
        title.getStyleClass().add("drawer-section-title");
        javafx.scene.control.Label reason = new javafx.scene.control.Label(failure.text());
        reason.getStyleClass().add("drawer-callout");
        reason.setWrapText(true);
        reason.setMaxWidth(Double.MAX_VALUE);

        VBox box = new VBox(10, title, reason);
        box.getChildren().add(DrawerRow.beside("Kiedy", failure.date().format(FAILED_AT_FORMAT)));
        // The file row appears only when the failure carries a non-null protocol value.
        if (failure.protocol() != null) {
            box.getChildren().add(DrawerRow.stacked("Plik", failure.protocol()));
        }
        return box;
    }

    /** File counts of the project by state: queued, to review, done and failed. */
    private static VBox filesSection(ProjectRow row) {
        javafx.scene.control.Label title = new javafx.scene.control.Label("Pliki w projekcie");
        title.getStyleClass().add("drawer-section-title");
        VBox box = new VBox(10, title);
        box.getStyleClass().add("drawer-pii");
        // An empty project shows one note instead of the four state rows.
        if (row.totalCount() == 0) {
            javafx.scene.control.Label empty = new javafx.scene.control.Label("W tym projekcie nie ma jeszcze żadnych plików.");
            empty.getStyleClass().add("drawer-note");
            empty.setWrapText(true);
            box.getChildren().add(empty);
            return box;
        }
        VBox rows = new VBox();
        rows.getStyleClass().add("drawer-pii-list");
        for (StateLine state : stateLines(row)) {
            rows.getChildren().add(stateRow(state));
        }
        box.getChildren().add(rows);
        return box;
    }

    private static StateLine[] stateLines(ProjectRow row) {
        // Fixed order: queued, to review, done, error, each with its icon, label and count style
        // class.
        return new StateLine[] {
            new StateLine(FileStateIcon.TODO, "W kolejce", "pii-count-low", row.getWaitingCount()),
            new StateLine(FileStateIcon.REVIEW, "Do weryfikacji", "pii-count-med", row.getReviewCount()),
            new StateLine(FileStateIcon.DONE, "Zanonimizowano", "pii-count-outcome", row.getCompletedCount()),
            new StateLine(FileStateIcon.ERROR, "Błąd", "pii-count-high", row.getErrorCount())
        };
    }

    private static HBox stateRow(StateLine state) {
        javafx.scene.control.Label label = new javafx.scene.control.Label(state.label());
        label.getStyleClass().add("pii-label");
        javafx.scene.layout.Region grow = new javafx.scene.layout.Region();
        HBox.setHgrow(grow, javafx.scene.layout.Priority.ALWAYS);
        javafx.scene.control.Label count = new javafx.scene.control.Label(String.valueOf(state.count()));
        count.getStyleClass().addAll("pii-count", state.countClass());
        // The empty Region grows to fill the space, pushing the count to the right edge.
        HBox row = new HBox(10, state.icon().glyph(), label, grow, count);
        row.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        row.getStyleClass().add("pii-row");
        // States with a zero count stay listed but are dimmed to 40 percent opacity.
        row.setOpacity(state.count() > 0 ? 1.0 : 0.4);
        return row;
    }

    private record StateLine(FileStateIcon icon, String label, String countClass, int count) {}
}
