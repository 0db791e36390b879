package ai.torlavio.solutions.torlavio.sweeper.controller.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.EmptyBehaviour;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetSource;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.OnEveryPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.OnPage;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.DrawerLayout;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.DrawerOverflowMenu;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.MenuShortcut;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalButtons;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/// The content of the mask sheet detail drawer.
///
/// The body first: what the sheet is, as a metadata strip, and the rectangles it
/// contains, split by page. Then the one pinned action, `Edytuj`, which opens this
/// sheet in the editor. Rename and delete sit behind the overflow menu.
final class MaskSheetDetailContent {

    /// The three motions the drawer offers. Each runs only after the drawer has closed.
    record Actions(Consumer<MaskSheet> edit,
                   Consumer<MaskSheet> rename,
                   Consumer<MaskSheet> delete) {
    }

    private final Actions actions;
    private final Runnable onClose;

    MaskSheetDetailContent(Actions actions, Runnable onClose) {
        this.actions = actions;
        this.onClose = onClose;
    }

    /// Builds the body and hands it to the drawer shell.
    ///
    /// @param changedOutside whether the file was changed outside the app
    /// @return the drawer root
    VBox build(MaskSheet sheet, MaskSheetListController.Refusals refusals, boolean changedOutside) {
        var body = new VBox(18, meta(sheet, changedOutside), identitySection(sheet),
                purposeSection(sheet), rectsSection(sheet));

        var header = DrawerLayout.of(sheet.name(), originBadge(sheet),
                overflowButton(sheet, refusals.rename(), refusals.delete()),
                onClose, body, pinnedAction(sheet, refusals.edit()));
        return header;
    }

    /// The drawer's primary action: close the drawer, then open the sheet in the editor.
    /// Disabled while the edit is refused.
    private HBox pinnedAction(MaskSheet sheet, String blocked) {
        var edit = ModalButtons.primary("Edytuj", () -> {
            // The drawer is closed before the action runs, as the Actions record requires.
            onClose.run();
            actions.edit().accept(sheet);
        });
        edit.setTooltip(new Tooltip("Połóż jej prostokąty na dokumencie, popraw i zapisz jako nową"));
        // Any non-null refusal disables the button; its text is not shown here.
        edit.setDisable(blocked != null);
        var row = ModalButtons.actionRow(edit);
        row.getStyleClass().add("drawer-actions");
        return row;
    }

    /// Rename and delete, behind the overflow button; `Usuń` is shown as a danger item.
    private Button overflowButton(MaskSheet sheet, String renameRefusal, String deleteRefusal) {
        var rename = DrawerOverflowMenu.item("Zmień nazwę", "fas-edit", MenuShortcut.RENAME);
        rename.setOnAction(event -> {
            onClose.run();
            actions.rename().accept(sheet);
        });

        var delete = DrawerOverflowMenu.dangerItem("Usuń", "fas-trash", MenuShortcut.DELETE);
        delete.setOnAction(event -> {
            onClose.run();
            actions.delete().accept(sheet);
        });

        // Each item is disabled by its own refusal, so rename can stay available while delete is
        // refused, and the other way round.
        rename.setDisable(renameRefusal != null);
        delete.setDisable(deleteRefusal != null);

        return DrawerOverflowMenu.of(List.of(rename, new SeparatorMenuItem(), delete));
    }

    /// The origin: built-in for `DELIVERED` sheets, own otherwise.
    private static Label originBadge(MaskSheet sheet) {
        // Any source other than DELIVERED is shown as the sheet's own.
        boolean delivered = sheet.source() == MaskSheetSource.DELIVERED;
        var badge = new Label(delivered ? "wbudowana" : "własna");
        badge.getStyleClass().setAll("status-badge", delivered ? "badge-queued" : "badge-idle");
        return badge;
    }

    /// Rectangle count, how many of them cover every page, when the sheet was made and
    /// its structure version, followed by notes on an outdated structure or an outside change.
    private static VBox meta(MaskSheet sheet, boolean changedOutside) {
        // Counts only OnEveryPage scopes; other non-page scopes are not included here.
        long everyPage = sheet.rects().stream().filter(rect -> rect.scope() instanceof OnEveryPage).count();

        var row = new HBox(
                metaItem("Prostokąty", String.valueOf(sheet.rects().size())),
                metaItem("Na każdej stronie", String.valueOf(everyPage)),
                metaItem("Utworzono", sheet.createdLabel()),
                metaItem("Wersja", String.valueOf(sheet.structureVersion())));
        row.getStyleClass().add("drawer-meta");

        var meta = new VBox(10, row);

        // The outdated note comes before the outside-change warning when both apply.
        String structure = olderStructureConsequence(sheet);
        if (structure != null) {
            meta.getChildren().add(note(structure, "drawer-note"));
        }
        if (changedOutside) {
            meta.getChildren().add(note("Plik tej nakładki został zmieniony poza aplikacją.", "drawer-warning"));
        }
        return meta;
    }

    /// A wrapping sentence with the given style class.
    private static Label note(String text, String styleClass) {
        var label = new Label(text);
        label.getStyleClass().add(styleClass);
        label.setWrapText(true);
        // An unbounded max width lets the label fill its container, so wrapping follows the drawer
        // width.
        label.setMaxWidth(Double.MAX_VALUE);
        return label;
    }

    /// The consequence for an outdated sheet, in words; `null` when the sheet is current.
    private static String olderStructureConsequence(MaskSheet sheet) {
        // Null means the sheet is current and no note is added.
        return sheet.outdated()
                ? "Nakładka zapisana w wersji 2.0.0. Tej wersji program już nie nakłada — można ją "
                        + "tylko przejrzeć i usunąć. Narysuj ją od nowa, aby znów działała."
                : null;
    }

    private static VBox metaItem(String labelText, String valueText) {
        var label = new Label(labelText);
        label.getStyleClass().add("drawer-meta-label");
        var value = new Label(valueText);
        value.getStyleClass().add("drawer-meta-value");

        var item = new VBox(2, label, value);
        item.getStyleClass().add("drawer-meta-item");
        // Growing every item equally spreads the four metadata items across the full row width.
        HBox.setHgrow(item, Priority.ALWAYS);
        return item;
    }

    /// The sheet's identifier.
    private static VBox identitySection(MaskSheet sheet) {
        var label = new Label("Identyfikator");
        label.getStyleClass().add("drawer-meta-label");
        var value = new Label(sheet.id());
        value.getStyleClass().add("drawer-meta-value");
        value.setWrapText(true);
        value.setMaxWidth(Double.MAX_VALUE);
        return new VBox(2, label, value);
    }

    private static VBox purposeSection(MaskSheet sheet) {
        var title = new Label("Do czego");
        title.getStyleClass().add("drawer-section-title");

        // A null, empty or whitespace-only description counts as missing and shows the placeholder
        // in note style instead of callout style.
        boolean written = sheet.description() != null && !sheet.description().isBlank();
        var body = new Label(written ? sheet.description()
                : "Bez opisu. Opis wskazuje, jakiego dokumentu dotyczy nakładka i które pola zakrywa.");
        body.getStyleClass().add(written ? "drawer-callout" : "drawer-note");
        body.setWrapText(true);
        body.setMaxWidth(Double.MAX_VALUE);

        return new VBox(10, title, body);
    }

    private static VBox rectsSection(MaskSheet sheet) {
        var title = new Label("Prostokąty");
        title.getStyleClass().add("drawer-section-title");
        var section = new VBox(10, title);
        section.getStyleClass().add("drawer-pii");

        // An empty sheet returns early with a note, so the page and behaviour rows are never built
        // from an empty list.
        if (sheet.rects().isEmpty()) {
            var none = new Label("Ta nakładka nie ma ani jednego prostokąta.");
            none.getStyleClass().add("drawer-note");
            none.setWrapText(true);
            section.getChildren().add(none);
            return section;
        }

        var lines = new VBox();
        lines.getStyleClass().add("drawer-pii-list");

        // Page rows come first, then the behaviour rows, in one list; both sums cover every
        // rectangle, so each group alone totals the rectangle count.
        countByPage(sheet).forEach((label, count) -> lines.getChildren().add(line(label, rectWord(count))));
        countByBehaviour(sheet).forEach(
                (behaviour, count) -> lines.getChildren().add(line(behaviour.displayName(), String.valueOf(count))));

        section.getChildren().add(lines);
        return section;
    }

    /// Rectangle counts per page, shown one-based and in page order, followed by one row
    /// for the rectangles not bound to a single page.
    private static Map<String, Long> countByPage(MaskSheet sheet) {
        // TreeMap keeps pages in ascending order, so rows come out in page order regardless of
        // rectangle order; the LinkedHashMap below preserves that order for display.
        Map<Integer, Long> onPage = new TreeMap<>();
        long everyPage = 0;
        for (var rect : sheet.rects()) {
            // Any scope that is not OnPage is counted in the every-page row, not only OnEveryPage,
            // so this total can differ from the "Na każdej stronie" count in the metadata strip,
            // which tests OnEveryPage alone.
            if (rect.scope() instanceof OnPage page) {
                onPage.merge(page.page(), 1L, Long::sum);
            } else {
                everyPage++;
            }
        }

        Map<String, Long> rows = new LinkedHashMap<>();
        // Pages are stored zero-based; page 0 is shown as "Strona 1", page 4 as "Strona 5".
        onPage.forEach((page, count) -> rows.put("Strona " + (page + 1), count));
        // The every-page row is added last and only when at least one rectangle has no single
        // page, so a sheet bound entirely to pages shows no such row.
        if (everyPage > 0) {
            rows.put("Na każdej stronie pliku", everyPage);
        }
        return rows;
    }

    private static Map<EmptyBehaviour, Long> countByBehaviour(MaskSheet sheet) {
        Map<EmptyBehaviour, Long> counts = new LinkedHashMap<>();
        // Iterating the enum's values in declaration order fixes the row order; behaviours with no
        // rectangles are left out, so an empty sheet would give an empty map.
        for (var behaviour : EmptyBehaviour.values()) {
            long count = sheet.rects().stream().filter(rect -> rect.whenEmpty() == behaviour).count();
            if (count > 0) {
                counts.put(behaviour, count);
            }
        }
        return counts;
    }

    /// The one-rectangle case uses the singular form.
    private static String rectWord(long count) {
        // Only the count of one gets the singular form; every other count, including zero, uses
        // "prostokąty".
        return count == 1 ? "1 prostokąt" : count + " prostokąty";
    }

    private static HBox line(String labelText, String countText) {
        var label = new Label(labelText);
        label.getStyleClass().add("drawer-meta-label");
        label.setWrapText(true);
        HBox.setHgrow(label, Priority.ALWAYS);

        var count = new Label(countText);
        count.getStyleClass().add("pii-label");

        var row = new HBox(10, label, count);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }
}
