package ai.torlavio.solutions.torlavio.sweeper.controller.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.controller.RowClickHandler;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlement;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetSource;
import ai.torlavio.solutions.torlavio.sweeper.service.files.FileManagerLauncher;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetRepository;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.SavedSheet;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.DestructiveTargetCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.MaskSheetRenameCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.MaskSheetSourceCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.CardProblem;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.DetailDrawer;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.DrawerOverflowMenu;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.MenuShortcut;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.RowMenuKeys;
import ai.torlavio.solutions.torlavio.sweeper.ui.text.MaskSheetWords;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet.MaskSheetChange;

import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

import lombok.extern.slf4j.Slf4j;

/**
 * The saved mask sheets list — where a sheet is browsed, corrected, renamed and deleted.
 *
 * <p>Opening a row shows the sheet and what can be done with it (correct · rename · delete); "new sheet" asks for
 * the project file or file on disk the sheet will be drawn on. The overflow button on each row carries the menu.
 * The user's entitlement decides what may be changed: without it the list can be browsed, but no sheet can be
 * corrected, renamed or deleted. Built-in sheets can be neither renamed nor deleted.
 */
@Slf4j
public class MaskSheetListController {

    /** The mask sheet store's listing and its rename and delete operations. */
    private final Supplier<List<MaskSheet>> listSheets;
    private final BiConsumer<String, String> renameSheet;
    private final Predicate<String> deleteSheet;
    private final Entitlements entitlements;

    /** The projects and their input files offered by "new sheet", read again on each press. */
    private final Supplier<Map<ProjectOption, List<String>>> inputFilesByProject;
    /** The project names using each sheet, by sheet id. */
    private final Supplier<Map<String, List<String>>> projectsUsingSheet;
    /** Called with the document chosen to draw on; hands off to the editor. */
    private final Consumer<DrawingRequest> onDocumentChosen;
    /** The store's unreadable sheet files that were set aside. */
    private final Supplier<SavedSheet> setAside;
    /** The number of sheet files changed outside the application, shown in the store notice. */
    private final IntSupplier changedOutside;
    /** Whether the file of the sheet with a given id was changed outside the application. */
    private final Predicate<String> sheetChangedOutside;

    // The system file browser.
    private final FileManagerLauncher fileBrowser = new FileManagerLauncher();

    /**
     * What to draw on: an input file of a project by the project's id, or a file from disk, in which case no
     * project is set. A request also carries the id of the sheet being corrected, if any.
     */
    public record DrawingRequest(String sheetIdToCorrect, String projectId, String fileName) {
        /** From a file on disk, not a project's input document. */
        public boolean fromDisk() {
            return projectId == null;
        }

        /** Correcting a sheet, not starting one. */
        public boolean correcting() {
            return sheetIdToCorrect != null;
        }
    }

    /**
     * A project offered as a drawing's source. {@code toString} is its name, for display.
     */
    public record ProjectOption(String id, String name) {
        @Override
        public String toString() {
            return name;
        }
    }

    public MaskSheetListController(Supplier<List<MaskSheet>> listSheets, BiConsumer<String, String> renameSheet,
                                   Predicate<String> deleteSheet, Entitlements entitlements,
                                   Supplier<Map<ProjectOption, List<String>>> inputFilesByProject,
                                   Supplier<Map<String, List<String>>> projectsUsingSheet,
                                   Consumer<DrawingRequest> onDocumentChosen,
                                   Supplier<SavedSheet> setAside,
                                   IntSupplier changedOutside,
                                   Predicate<String> sheetChangedOutside) {
        this.listSheets = listSheets;
        this.renameSheet = renameSheet;
        this.deleteSheet = deleteSheet;
        this.entitlements = entitlements;
        this.inputFilesByProject = inputFilesByProject;
        this.projectsUsingSheet = projectsUsingSheet;
        this.onDocumentChosen = onDocumentChosen;
        this.setAside = setAside;
        this.changedOutside = changedOutside;
        this.sheetChangedOutside = sheetChangedOutside;
    }

    @FXML
    private TableView<MaskSheet> sheetTable;
    @FXML
    private TableColumn<MaskSheet, String> nameColumn;
    @FXML
    private TableColumn<MaskSheet, String> usedByColumn;
    @FXML
    private TableColumn<MaskSheet, MaskSheet> rowActionsColumn;
    @FXML
    private HBox storeNotice;
    @FXML
    private Label storeNoticeLabel;
    @FXML
    private Button showSetAsideFolderButton;
    @FXML
    private Label hintLabel;
    @FXML
    private Button newSheetButton;

    @FXML
    private ModalOverlay modalOverlay;
    @FXML
    private DetailDrawer detailDrawer;

    private MaskSheetDetailContent sheetDetailContent;

    /** usedByColumn's source, refreshed on each reload rather than read per row. */
    private Map<String, List<String>> usedBy = Map.of();

    @FXML
    private void initialize() {
        sheetTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        nameColumn.setCellValueFactory(row -> new SimpleStringProperty(row.getValue().name()));
        usedByColumn.setCellValueFactory(row -> new SimpleStringProperty(usedByLabel(row.getValue())));
        rowActionsColumn.setCellValueFactory(row -> new ReadOnlyObjectWrapper<>(row.getValue()));
        rowActionsColumn.setCellFactory(column -> new SheetActionCell());

        sheetTable.setRowFactory(table -> {
            TableRow<MaskSheet> row = new TableRow<>();
            // A single click opens the detail drawer; the second handler is the one that may start
            // a correction, subject to the same refusal as the edit link.
            RowClickHandler.install(row, this::openSheetPanel, this::correctIfAllowed);
            return row;
        });
        RowMenuKeys.install(sheetTable, detailDrawer);

        // The drawer's actions are the same methods the row menu uses, so refusals need checking
        // only where the actions are offered.
        sheetDetailContent = new MaskSheetDetailContent(
                new MaskSheetDetailContent.Actions(this::askForDocument, this::rename, this::delete),
                detailDrawer::hide);

        // Without the right to change sheets the list is still shown, with a hint explaining why nothing can be
        // changed; the "new sheet" button is hidden.
        boolean mayEdit = mayEdit();
        // The hint is cleared rather than hidden when editing is allowed, so its label keeps its
        // place in the layout.
        hintLabel.setText(mayEdit ? "" : "Ta licencja pozwala nakładać nakładki, ale nie zmieniać ich.");
        newSheetButton.setVisible(mayEdit);
        // Hiding alone would leave the button's space in the layout; unmanaging removes it too.
        newSheetButton.setManaged(mayEdit);

        reload();
    }

    @FXML
    private void onNewSheet() {
        askForDocument(null);
    }

    /** Asks for the document to draw on: an input file of a project, or any file on disk. With a sheet, the card
     *  names the sheet being corrected. */
    private void askForDocument(MaskSheet sheetToCorrect) {
        Map<ProjectOption, List<String>> files = inputFilesByProject.get();
        // A new sheet and a correction share the source card; only the heading differs, and a
        // correction leaves the original sheet unchanged.
        MaskSheetSourceCardController.Heading heading = sheetToCorrect == null
                ? new MaskSheetSourceCardController.Heading("Nowa nakładka",
                "Nakładkę rysuje się na dokumencie — wskaż, na którym.")
                : new MaskSheetSourceCardController.Heading(
                "Popraw nakładkę „" + sheetToCorrect.name() + "”",
                "Prostokąty tej nakładki zostaną położone na wskazanym dokumencie jako zwykłe narysowane. "
                        + "Poprawisz je i zapiszesz jako nową nakładkę — ta zostanie bez zmian.");
        // The project files are read once per card opening, so projects added while the card is
        // open are not offered until it is reopened.
        modalOverlay.show(MaskSheetSourceCardController.load(heading, files,
                (fromProject, projectId, file) -> openChosenDocument(sheetToCorrect, fromProject, projectId, file),
                modalOverlay::hide));
    }

    private void openChosenDocument(MaskSheet sheetToCorrect, boolean fromProject, String projectId, String file) {
        // The card may report a project choice with no project or file picked; the card then stays
        // open and nothing is handed off. A disk choice passes neither, and fromDisk() tells it
        // from a project by the null project id.
        if (fromProject && (projectId == null || file == null)) {
            return;
        }
        modalOverlay.hide();
        // Only the sheet id travels in the request; a null id means a new sheet, which
        // correcting() reads.
        String correcting = sheetToCorrect == null ? null : sheetToCorrect.id();
        // Project and file are dropped for a disk choice even if the card passed them, so
        // fromDisk() stays true exactly when the document is from disk.
        onDocumentChosen.accept(fromProject
                ? new DrawingRequest(correcting, projectId, file)
                : new DrawingRequest(correcting, null, null));
    }

    /** Reloads the projects using each sheet, the list of sheets and the store notice. */
    private void reload() {
        // Read before the items are set, since setting them redraws the rows and usedByLabel reads
        // this map, not the supplier.
        usedBy = projectsUsingSheet.get();
        sheetTable.getItems().setAll(listSheets.get());
        refreshStoreNotice();
    }

    /** Shows the store notice while sheet files were set aside or changed outside the application. */
    private void refreshStoreNotice() {
        SavedSheet saved = setAside.get();
        int changed = changedOutside.getAsInt();
        storeNoticeLabel.setText(MaskSheetWords.storeNotice(saved.count(), saved.truncated(), changed));
        // The notice shows for either cause alone; its text comes from both counts, including zero
        // ones.
        boolean visible = saved.hasChanges() || changed > 0;
        storeNotice.setVisible(visible);
        storeNotice.setManaged(visible);
        // The folder button only when there are set-aside files to show.
        showSetAsideFolderButton.setVisible(saved.hasChanges());
        showSetAsideFolderButton.setManaged(saved.hasChanges());
    }

    /** Shows the folder of the set-aside files in the system file browser. */
    @FXML
    private void onShowSetAsideFolder() {
        // Reads the set-aside location again at press time rather than when the notice was last
        // refreshed.
        fileBrowser.openInBackground(setAside.get().path(), "open-unreadable-mask-sheets");
    }

    private String usedByLabel(MaskSheet sheet) {
        // A sheet with no entry, or an empty list, shows a dash rather than an empty cell.
        List<String> projects = usedBy.getOrDefault(sheet.id(), List.of());
        return projects.isEmpty() ? "—" : String.join(", ", projects);
    }

    private void openSheetPanel(MaskSheet sheet) {
        if (sheet != null) {
            boolean changed = sheetChangedOutside.test(sheet.id());
            detailDrawer.show(sheetDetailContent.build(
                    sheet, refusalsFor(sheet, mayEdit(), changed), changed));
        }
    }

    /** Opens the correction of a row's sheet, unless correcting it is refused; the row's action link already
     *  shows the refusal. */
    private void correctIfAllowed(MaskSheet sheet) {
        // Only the edit refusal is checked, so a double click on a disabled row does nothing
        // without a message; the row's disabled link carries the reason.
        if (sheet != null && refusalsFor(sheet, mayEdit()).edit() == null) {
            askForDocument(sheet);
        }
    }

    private boolean mayEdit() {
        // A null entitlements object counts as no right to edit, so the list then opens read-only.
        return entitlements != null && entitlements.has(Entitlement.MASK_SHEET_EDIT);
    }

    /**
     * Why each change is refused for a sheet, as text ready to show — or null where it is allowed.
     */
    record Refusals(String edit, String rename, String delete) {}

    /**
     * The row click and correctIfAllowed pass no changed-outside state; only the rename refusal
     * depends on it, so the edit result matches the three-argument form.
     */
    static Refusals refusalsFor(MaskSheet sheet, boolean mayEdit) {
        return refusalsFor(sheet, mayEdit, false);
    }

    /**
     * @param changedOutside whether this sheet's file was changed outside the application — renaming is then
     *        refused
     */
    static Refusals refusalsFor(MaskSheet sheet, boolean mayEdit, boolean changedOutside) {
        // The licence refusal comes first and covers every change.
        if (!mayEdit) {
            String off = "Ta licencja nie pozwala zmieniać nakładek.";
            return new Refusals(off, off, off);
        }
        // Computed before the built-in check so a built-in sheet that is outdated still reports
        // the outdated reason for correcting, while renaming and deleting get the built-in reason
        // instead.
        String outdated = sheet.outdated()
                ? "Nakładka zapisana w wersji 2.0.0 — w tej wersji programu można ją już tylko usunąć." : null;
        if (sheet.source() == MaskSheetSource.DELIVERED) {
            String delivered = "Nakładki wbudowanej nie da się zmienić ani usunąć.";
            return new Refusals(outdated, delivered, delivered);
        }
        // A sheet changed outside the application may still be corrected and deleted, but not renamed.
        String renameBlocked = changedOutside
                ? "Plik tej nakładki został zmieniony poza aplikacją — nie można zmienić jej nazwy."
                : outdated;
        // Only the licence and built-in cases refuse deleting, so any non-built-in sheet the
        // licence lets change can always be deleted, outdated or changed outside alike; outdated
        // sheets keep the outdated reason for correcting.
        return new Refusals(outdated, renameBlocked, null);
    }

    /** Asks for a new name. */
    private void rename(MaskSheet sheet) {
        modalOverlay.show(MaskSheetRenameCardController.load(sheet.name(),
                (newName, reportProblem) -> applyRename(sheet, newName, reportProblem),
                modalOverlay::hide));
    }

    private void applyRename(MaskSheet sheet, String newName, CardProblem reportProblem) {
        try {
            // The name is trimmed here, so surrounding spaces never reach the store; an empty
            // result is for the store to accept or refuse.
            renameSheet.accept(sheet.id(), newName.trim());
        } catch (IllegalArgumentException refused) {
            log.info("Refused to rename mask sheet {} ({}).", sheet.id(), refused.getClass().getSimpleName());
            reportProblem.show(MaskSheetChange.RENAME.refusalFor(refused));
            // A rename refused because the sheet no longer exists also reloads the list so the
            // stale row goes, while the card stays open with the message; other refusals leave the
            // list as it is.
            if (refused instanceof MaskSheetRepository.SheetGone) {
                reload();
            }
            return;
        } catch (UncheckedIOException writeFailed) {
            // Writing the file failed — show the reason on the card.
            log.warn("Failed to rename mask sheet {}.", sheet.id(), writeFailed);
            reportProblem.show(MaskSheetChange.RENAME.refusalFor(writeFailed));
            return;
        }
        // The card closes and the list reloads only after a successful rename; on any caught
        // failure the card stays open so the user can retry or cancel.
        modalOverlay.hide();
        reload();
    }


    /** Asks for confirmation on the overlay. */
    private void delete(MaskSheet sheet) {
        modalOverlay.show(DestructiveTargetCardController.load(sheet.name(),
                reportProblem -> applyDelete(sheet, reportProblem), modalOverlay::hide));
    }

    private void applyDelete(MaskSheet sheet, CardProblem reportProblem) {
        try {
            // A false result means the sheet was already gone, not a failure: the card stays open
            // with a message while the list reloads beneath it.
            if (!deleteSheet.test(sheet.id())) {
                // The sheet was already gone — tell the user why nothing happened, and reload the list so the
                // row disappears.
                log.info("Mask sheet {} was already gone when its deletion was confirmed.", sheet.id());
                reportProblem.show("Tej nakładki już nie ma.");
                reload();
                return;
            }
        } catch (IllegalArgumentException refused) {
            log.info("Refused to delete mask sheet {} ({}).", sheet.id(), refused.getClass().getSimpleName());
            reportProblem.show(MaskSheetChange.DELETE.refusalFor(refused));
            return;
        } catch (UncheckedIOException writeFailed) {
            // Removing the file failed — show the reason on the card.
            log.warn("Failed to delete mask sheet {}.", sheet.id(), writeFailed);
            reportProblem.show(MaskSheetChange.DELETE.refusalFor(writeFailed));
            return;
        }
        // Reached only when the delete returned true; refusals and write failures return early and
        // keep the card open without reloading.
        modalOverlay.hide();
        reload();
    }

    /** A row's actions: the edit link and the overflow menu; the handlers act on the cell's current item. */
    private final class SheetActionCell extends TableCell<MaskSheet, MaskSheet> {
        /** A link rather than a button. */
        private final Hyperlink editLink = new Hyperlink("Edytuj");
        private final MenuItem rename = DrawerOverflowMenu.item("Zmień nazwę", "fas-edit", MenuShortcut.RENAME);
        private final MenuItem delete = DrawerOverflowMenu.dangerItem("Usuń", "fas-trash", MenuShortcut.DELETE);
        private final Button overflow = DrawerOverflowMenu.of(List.of(rename, new SeparatorMenuItem(), delete));
        private final HBox box = new HBox(2, editLink, overflow);
        /** The reason an outdated sheet can only be deleted, shown on its row. */
        private final Tooltip refusal = new Tooltip(
                "Nakładka zapisana w wersji 2.0.0 — w tej wersji programu można ją już tylko usunąć.");

        private SheetActionCell() {
            getStyleClass().addAll("action-cell", "cell-last");
            editLink.getStyleClass().add("row-link");
            editLink.setTooltip(new Tooltip("Połóż jej prostokąty na dokumencie, popraw i zapisz jako nową"));
            editLink.setOnAction(e -> {
                // Cleared each time so the link never keeps the visited style after a click.
                editLink.setVisited(false);
                withRow(MaskSheetListController.this::askForDocument);
            });
            rename.setOnAction(e -> withRow(MaskSheetListController.this::rename));
            delete.setOnAction(e -> withRow(MaskSheetListController.this::delete));
        }

        private void withRow(Consumer<MaskSheet> action) {
            // Handlers read the cell's current item when fired, since cells are reused for
            // different rows while scrolling.
            MaskSheet sheet = getItem();
            if (sheet != null) {
                action.accept(sheet);
            }
        }

        @Override
        protected void updateItem(MaskSheet sheet, boolean empty) {
            super.updateItem(sheet, empty);
            // Reused cells must drop the graphic and tooltip, or an empty row would keep the last
            // sheet's actions.
            if (empty || sheet == null) {
                setGraphic(null);
                setTooltip(null);
                return;
            }
            // The changed-outside state is read each time a row is drawn, so it is current only as
            // of the last redraw.
            Refusals refusals = refusalsFor(sheet, mayEdit(), sheetChangedOutside.test(sheet.id()));
            // Each refused action is disabled on the row itself.
            editLink.setDisable(refusals.edit() != null);
            rename.setDisable(refusals.rename() != null);
            delete.setDisable(refusals.delete() != null);
            // The tooltip is only for outdated sheets; other refusals show as disabled controls
            // without one.
            setTooltip(sheet.outdated() ? refusal : null);
            setGraphic(box);
        }
    }
}
