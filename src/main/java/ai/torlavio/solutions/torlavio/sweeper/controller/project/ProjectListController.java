/*
 * Drives the Projects screen: the model's visible rows feed a search-filtered table whose rows can
 * be dragged, reordered from a menu, clicked, and acted on through modal cards on one shared
 * overlay. Drag drops, the row menu and the detail panel all reorder through moveProject.
 * moveProject checks the model's reorder decision, lets the optional move handler refuse, and only
 * then reorders the model list. The new, rename, clear and delete actions share one pattern: show
 * a card, collect input, hide the overlay and pass the result to the matching handler fetched from
 * ProjectListActions when it is used. initialize builds the drag helper before the row listener
 * and row factory that call into it.
 */
package ai.torlavio.solutions.torlavio.sweeper.controller.project;

import ai.torlavio.solutions.torlavio.sweeper.controller.RowClickHandler;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ListMove;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ReviewRule;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectCleanupService;
import ai.torlavio.solutions.torlavio.sweeper.ui.icon.FileStateIcon;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.CleanupChecklistCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.DestructiveConfirmCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.NewProjectCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.ProjectRenameCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.CardProblem;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.DetailDrawer;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.DrawerOverflowMenu;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.MenuShortcut;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.RowMenuKeys;
import ai.torlavio.solutions.torlavio.sweeper.ui.table.ColumnHeader;
import ai.torlavio.solutions.torlavio.sweeper.ui.table.ReorderableTable;
import ai.torlavio.solutions.torlavio.sweeper.ui.table.RowDrag;
import ai.torlavio.solutions.torlavio.sweeper.ui.table.TableFit;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.SchedulerPhase;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ProjectEntry;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ProjectListModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ProjectRow;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ProjectStatus;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ReorderDecision;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.NameValidation;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.TextFilter;

import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Controller of the Projects screen: wires the projects table and its detail panel to
 * {@link ProjectListModel}.
 *
 * <p>Every {@link ProjectListActions action} handler is optional; when one is not wired, the
 * action is logged and does nothing.
 *
 * <p>The rows are decorated by {@link ReorderableTable}, {@link RowDrag} and
 * {@link RowClickHandler}, and the detail panel is built by {@link ProjectDetailContent}.
 */
@Slf4j
public class ProjectListController {

    @FXML private TableView<ProjectRow> projectTable;
    @FXML private TableColumn<ProjectRow, Number> priorityColumn;
    @FXML private TableColumn<ProjectRow, String> nameColumn;
    @FXML private TableColumn<ProjectRow, ProjectRow> summaryColumn;
    @FXML private TableColumn<ProjectRow, ProjectStatus> statusColumn;
    @FXML private TableColumn<ProjectRow, Void> rowActionsColumn;

    @FXML private Button schedulerStartButton;
    @FXML private Button schedulerStopButton;
    @FXML private TextField projectSearchField;

    @FXML private DetailDrawer detailDrawer;
    @FXML private ModalOverlay modalOverlay;

    private ProjectDetailContent projectDetailContent;

    private ReorderableTable<ProjectRow> reorderable;

    private RowDrag<ProjectRow, String> rowDrag;

    /**
     * Asks the drag helper to refresh its handles when a listened row's reviewed flag changes. It
     * reads rowDrag when it fires, so it only works once initialize has assigned that field.
     */
    private final InvalidationListener cleaningChanged = o -> rowDrag.refreshHandles();

    @Getter
    private final ProjectListModel viewModel = new ProjectListModel();

    /**
     * Source of every optional handler; each accessor is called when the action happens rather
     * than stored, and a null result there means the action only logs.
     */
    private final ProjectListActions actions;

    private static final String SIZE_PENDING = "\u2026";

    /**
     * A null actions object is rejected here, so later code only has to check the individual
     * handlers for null.
     */
    public ProjectListController(ProjectListActions actions) {
        this.actions = Objects.requireNonNull(actions, "actions");
    }

    /**
     * Read once in initialize when the drag helper is built, so it must be set before the FXML is
     * loaded; changing it afterwards does not affect the existing helper.
     */
    RowDrag.Start dragStart = RowDrag.Start.PLATFORM;

    @FXML
    private void initialize() {
        // Start is enabled only in the STOPPED phase and stop only in RUNNING; in any other phase
        // both buttons are disabled.
        schedulerStartButton.disableProperty().bind(
                viewModel.phaseProperty().map(phase -> phase != SchedulerPhase.STOPPED));
        schedulerStopButton.disableProperty().bind(
                viewModel.phaseProperty().map(phase -> phase != SchedulerPhase.RUNNING));

        // Its rules take the row key for identity, ask decideMove whether the row has any allowed
        // move, and read the reviewed flag. A drop is forwarded to moveProject with the item,
        // direction and number of steps it covers.
        rowDrag = new RowDrag<>(
                projectTable,
                new RowDrag.Rules<>(
                        ProjectRow::getKey,
                        row -> decideMove(row).any(),
                        row -> true,
                        ProjectRow::isReviewed,
                        () -> false),
                drop -> moveProject(drop.item(), drop.move(), drop.steps()),
                dragStart);

        // Attaches cleaningChanged to rows as they are added to the model list and detaches it
        // from rows as they leave; within each change step removals are handled before additions.
        viewModel.getVisibleRows().addListener((ListChangeListener<ProjectRow>) change -> {
            while (change.next()) {
                change.getRemoved().forEach(
                        row -> row.reviewedProperty().removeListener(cleaningChanged));
                change.getAddedSubList().forEach(
                        row -> row.reviewedProperty().addListener(cleaningChanged));
            }
        });

        // The priority column shows the row's total-pages property through the drag helper's
        // number cell, with the number passed through unchanged.
        priorityColumn.setCellValueFactory(cell -> cell.getValue().totalPagesProperty());
        priorityColumn.setCellFactory(column -> rowDrag.numberCell(number -> number));
        ColumnHeader.centre(priorityColumn);

        nameColumn.setCellValueFactory(cell -> cell.getValue().nameProperty());
        // The summary cell needs the whole row to bind its four counts, so the cell value is the
        // row itself wrapped in a read-only property.
        summaryColumn.setCellValueFactory(
                cell -> new ReadOnlyObjectWrapper<>(cell.getValue()));
        summaryColumn.setCellFactory(column -> new CountSummaryCell());
        statusColumn.setCellValueFactory(cell -> cell.getValue().statusProperty());
        statusColumn.setCellFactory(column -> new StatusCell());
        rowActionsColumn.setCellFactory(column -> new ProjectActionsCell());
        ColumnHeader.centre(rowActionsColumn);

        projectTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);

        // The table shows a FilteredList over the model rows that starts by accepting every row;
        // each search edit replaces the predicate with one built from the new text. The model list
        // itself is not filtered, so projectOf still finds rows hidden by the search.
        FilteredList<ProjectRow> filteredProjects = new FilteredList<>(viewModel.getVisibleRows(), project -> true);
        projectSearchField.textProperty().addListener(
                (obs, oldText, newText) -> filteredProjects.setPredicate(nameMatches(newText)));
        projectTable.setItems(filteredProjects);
        TableFit.toContent(projectTable);

        // Mirrors table selection into the model, including null when the selection is cleared.
        projectTable.getSelectionModel().selectedItemProperty()
                .addListener((obs, previous, selected) -> viewModel.setSelected(selected));

        // Must exist before the table builds rows, since the row factory decorates every new row
        // with it.
        reorderable = new ReorderableTable<>(projectTable, ProjectRow::getKey);

        RowMenuKeys.install(projectTable, detailDrawer);

        // Each row is created by the drag helper and then gets last-row marking, reorder
        // decoration and click handling, in that order; the click handler receives the panel
        // opener and the project opener.
        projectTable.setRowFactory(table -> {
            TableRow<ProjectRow> row = rowDrag.newRow();
            TableFit.markLast(row, projectTable);
            reorderable.decorate(row);
            RowClickHandler.install(row, this::openProjectPanel, this::openProject);
            return row;
        });

        // Built after the table is wired. It receives the drawer close and this controller's open,
        // rename, clear, delete and move callbacks, the changed-outside source from actions, and
        // decideMove, so the panel applies the same reorder rules as the table.
        projectDetailContent = new ProjectDetailContent(detailDrawer::hide, this::openProject,
                this::showRenameModal, this::showClearScopes, this::showDeleteConfirm,
                actions.changedOutside(), this::decideMove, this::moveProject);
    }

    /**
     * Linear search of the unfiltered model rows by key. Returns empty when the project has left
     * the list, which lets callers that hold only a key detect that their row is gone.
     */
    private Optional<ProjectRow> projectOf(String id) {
        return viewModel.getVisibleRows().stream().filter(row -> row.getKey().equals(id)).findFirst();
    }

    /**
     * The decision depends on the current search text as well as the row, so the same row may
     * allow different moves while a filter is typed.
     */
    private ReorderDecision decideMove(ProjectRow row) {
        return viewModel.reorderDecision(row, projectSearchField.getText());
    }

    private void moveProject(ProjectRow row, ListMove move) {
        moveProject(row, move, 1);
    }

    /**
     * A move passes three gates in order: the model's decision must allow it, the optional move
     * handler must accept it, and then the model list is reordered. For example, a drop three
     * places down calls the handler with steps 3. If the handler returns false, the list is left
     * untouched and no highlight is shown.
     */
    private void moveProject(ProjectRow row, ListMove move, int steps) {
        if (!decideMove(row).allows(move)) {
            return;
        }
        // The registry moves first and the list follows; a declined move stops here.
        if (actions.onMove() != null && !actions.onMove().move(row, move, steps)) {
            return;
        }
        if (viewModel.moveTo(row, move, steps)) {
            reorderable.showMoved(row.getKey());
        } else {
            log.warn("Project {} was moved {} in the registry but not on the list; the list shows "
                    + "the old order.", row.getKey(), move);
        }
    }

    /**
     * The filter is built once per search text and reused for every row the list tests.
     */
    private static Predicate<ProjectRow> nameMatches(String query) {
        TextFilter filter = TextFilter.create(query);
        return project -> filter.matches(project.getName());
    }

    @FXML
    private void onStartScheduler() {
        runSchedulerAction(actions.onStartScheduler(), "start");
    }

    @FXML
    private void onStopScheduler() {
        runSchedulerAction(actions.onStopScheduler(), "stop");
    }

    /** Runs a scheduler action, or logs it when none is wired. */
    private void runSchedulerAction(Runnable handler, String what) {
        if (handler == null) {
            log.info("Scheduler {} — no handler wired.", what);
            return;
        }
        handler.run();
    }

    // --- New-project modal ---

    @FXML
    private void onNewProject() {
        showNewModal();
    }

    private void showNewModal() {
        // The card calls createFromModal on confirm; its cancel only hides the overlay.
        modalOverlay.show(NewProjectCardController.load(this::createFromModal, modalOverlay::hide));
    }

    /** Validates the typed name and either reports the problem or creates the project. */
    private void createFromModal(TextField nameField, CardProblem problem) {
        // An invalid name keeps the modal open with the message and puts focus back in the field.
        // A valid one passes on the name and initial review rule that the validation returned.
        NameValidation decision = viewModel.validateName(nameField.getText());
        if (decision instanceof NameValidation.InvalidName invalid) {
            problem.show(invalid.message());
            nameField.requestFocus();
        } else if (decision instanceof NameValidation.ValidName valid) {
            finishCreate(valid.name(), valid.initialRule());
        } else {
            log.warn("Unhandled new-project decision: {}", decision);
        }
    }

    /** Closes the modal and hands the name and chosen rule to the create handler, if wired. */
    private void finishCreate(String name, ReviewRule rule) {
        // The modal is hidden before the handler runs, so the card closes whether or not a handler
        // is wired.
        modalOverlay.hide();
        if (actions.onNew() != null) {
            actions.onNew().accept(name, rule);
        } else {
            log.info("New project — no handler wired.");
        }
    }

    // --- Detail panel actions ---

    private void openProjectPanel(ProjectRow row) {
        // A null row opens nothing.
        if (row != null) {
            detailDrawer.show(projectDetailContent.build(row));
        }
    }

    /**
     * Opens the project through the navigation handler, unless there is none or the project is
     * being cleared or deleted.
     */
    private void openProject(ProjectRow target) {
        if (target == null) {
            log.info("Open project — no project selected.");
            return;
        }
        if (target.isReviewed()) {
            log.info("Open project — project {} is being cleared or deleted.", target.getKey());
            return;
        }
        if (actions.onOpen() != null) {
            actions.onOpen().accept(target);
        } else {
            log.info("Open project — no navigation handler wired.");
        }
    }

    // --- Rename ---

    private void showRenameModal(ProjectRow target) {
        // The card starts with the current name and reports each confirmation to applyRename,
        // which decides whether it closes; cancel only hides the overlay.
        modalOverlay.show(
                ProjectRenameCardController.load(
                        target.getName(),
                        (confirmed, problem) -> applyRename(target, confirmed, problem),
                        modalOverlay::hide));
    }

    /**
     * Commits a rename. On success the model is updated and the modal closed; on failure the modal
     * stays open and shows why.
     */
    private void applyRename(ProjectRow target, String confirmed, CardProblem problem) {
        // Without a handler the modal closes and the row keeps its old name.
        if (actions.onRename() == null) {
            log.info("Rename project — no handler wired.");
            modalOverlay.hide();
            return;
        }
        // A null confirmation becomes an empty string and other input is trimmed, so "  Alpha " is
        // passed to the handler and stored as "Alpha".
        String name = confirmed == null ? "" : confirmed.trim();
        try {
            actions.onRename().accept(target, name);
        } catch (IllegalArgumentException | UncheckedIOException failure) {
            log.warn("Failed to rename project {}.", target.getKey(), failure);
            problem.show(refusalFor(failure));
            return;
        }
        // The row is renamed only after the handler returned normally, so the table does not show
        // a name the handler refused.
        target.setName(name);
        modalOverlay.hide();
    }

    /**
     * The reason to put on a failed rename: the message of an {@code IllegalArgumentException}
     * when it carries one, otherwise a generic line.
     */
    private static String refusalFor(RuntimeException failure) {
        // An UncheckedIOException always gets the generic line even when it has a message, and so
        // does an IllegalArgumentException whose message is null or blank.
        String message = failure.getMessage();
        return failure instanceof IllegalArgumentException && message != null && !message.isBlank()
                ? message : "Nie udało się zmienić nazwy projektu.";
    }

    // --- Delete confirmation ---

    private void showDeleteConfirm(ProjectRow target) {
        // The project name is supplied twice, in two separate fields of the card content.
        DestructiveConfirmCardController.Content content = new DestructiveConfirmCardController.Content(
                "Usuń projekt", "PROJEKT", target.getName(),
                target.getName(), "Projekt ",
                " zostanie usunięty razem z dokumentami, historią sesji i wszystkimi ustawieniami. "
                        + "Tej operacji nie można odwrócić.",
                "Rozumiem, że ta operacja jest nieodwracalna",
                "Usuń projekt");
        modalOverlay.show(
                DestructiveConfirmCardController.load(content,
                        () -> {
                            modalOverlay.hide();
                            if (actions.onDelete() != null) {
                                actions.onDelete().accept(target);
                            } else {
                                log.info("Delete project — no handler wired.");
                            }
                        },
                        modalOverlay::hide));
    }

    // --- Clear project data ---

    private void showClearScopes(ProjectRow target) {
        // The card receives the project name, a confirm callback with the chosen scopes, a
        // callback that fills the size labels it creates, and cancel.
        modalOverlay.show(
                CleanupChecklistCardController.load(target.getName(),
                        selected -> clearSelectedScopes(target, selected),
                        sizes -> loadClearSizes(target, sizes),
                        modalOverlay::hide));
    }

    /**
     * Fills each scope's size label from the injected totaller, off the FX thread, so the modal
     * opens at once and the figures arrive when they are totalled.
     */
    private void loadClearSizes(ProjectRow target,
            Map<ProjectCleanupService.CleanupScope, StringProperty> sizes) {
        Function<ProjectRow, Supplier<Map<ProjectCleanupService.CleanupScope, String>>> provider
                = actions.clearSizes();
        // Without a size provider every label is set to an empty string at once and no worker is
        // started.
        if (provider == null) {
            sizes.values().forEach(size -> size.set(""));
            return;
        }
        // The provider is applied on the FX thread to pick the project; only the returned supplier
        // runs on the worker.
        Supplier<Map<ProjectCleanupService.CleanupScope, String>> totals = provider.apply(target);
        Task<Map<ProjectCleanupService.CleanupScope, String>> task
                = new Task<>() {
                    @Override
                    protected Map<ProjectCleanupService.CleanupScope, String> call() {
                        return totals.get();
                    }
                };
        // Task runs its success and failure handlers on the FX thread, so the labels are set
        // there. Scopes missing from the result are blanked; for example, a result holding only
        // REVIEW fills that label and empties all the others.
        task.setOnSucceeded(event -> {
            Map<ProjectCleanupService.CleanupScope, String> totalled = task.getValue();
            sizes.forEach((scope, size) -> size.set(totalled.getOrDefault(scope, "")));
        });
        task.setOnFailed(event -> {
            // A failed total only leaves the figures blank.
            log.warn("Could not total the clearable sizes for project {}.",
                    target.getName(), task.getException());
            sizes.values().forEach(size -> size.set(""));
        });
        // A daemon thread, so a slow total does not keep the application alive at exit; each call
        // starts its own thread.
        Thread worker = new Thread(task, "clear-scope-sizes");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Builds one checklist group with one checkbox per option, registered in boxes by scope; only
     * the INPUT_CACHE option starts checked. The last row gets an extra style class, so in the
     * four-option group only the fourth row has it. A scope with no size property gets an empty
     * size column.
     */
    private static VBox clearGroup(ClearGroup group,
            Map<ProjectCleanupService.CleanupScope, StringProperty> sizes,
            Map<ProjectCleanupService.CleanupScope, CheckBox> boxes) {
        Label title = new Label(group.title());
        title.getStyleClass().add("modal-group-label");
        VBox checks = new VBox();
        checks.getStyleClass().add("modal-check-group");
        List<ClearOption> options = group.options();
        for (int i = 0; i < options.size(); i++) {
            ClearOption option = options.get(i);
            CheckBox box = new CheckBox();
            box.setSelected(option.scope() == ProjectCleanupService.CleanupScope.INPUT_CACHE);
            boxes.put(option.scope(), box);
            HBox row = clearScopeRow(box, option.label(), sizes.get(option.scope()));
            if (i == options.size() - 1) {
                row.getStyleClass().add("modal-check-row-last");
            }
            checks.getChildren().add(row);
        }
        return new VBox(8, title, checks);
    }

    /**
     * True while no box is selected, and also for an empty collection. The one-element array acts
     * as a counter the lambda can increment while copying each selectedProperty in as a
     * dependency, so the binding recomputes on any toggle.
     */
    private static BooleanBinding noneSelected(Collection<CheckBox> boxes) {
        Observable[] bindSources = new Observable[boxes.size()];
        int[] i = {0};
        boxes.forEach(box -> bindSources[i[0]++] = box.selectedProperty());
        return Bindings.createBooleanBinding(
                () -> boxes.stream().noneMatch(CheckBox::isSelected), bindSources);
    }

    /** The "Wybrano: N" indicator, updated as the checkboxes change. */
    private static HBox selectedCount(Collection<CheckBox> boxes) {
        Label caption = new Label("Wybrano:");
        caption.getStyleClass().add("modal-footer-info");
        Label count = new Label();
        count.getStyleClass().add("modal-footer-count");
        // Recomputed on any checkbox toggle, since every selectedProperty is a dependency of the
        // binding.
        count.textProperty().bind(Bindings.createStringBinding(
                () -> selectedCountText(boxes.stream().filter(CheckBox::isSelected).count()),
                boxes.stream().map(CheckBox::selectedProperty).toArray(Observable[]::new)));
        HBox indicator = new HBox(5, caption, count);
        indicator.setAlignment(Pos.CENTER_LEFT);
        // Keeps the count from being shortened.
        count.setMinWidth(Region.USE_PREF_SIZE);
        return indicator;
    }

    /** The selected count in words: "brak", "1 element", then "elementy" up to four and "elementów" above. */
    private static String selectedCountText(long selected) {
        // Worked values: 0 gives "brak", 1 gives "1 element", 3 gives "3 elementy" and 7 gives "7
        // elementów".
        if (selected == 0) {
            return "brak";
        }
        if (selected == 1) {
            return "1 element";
        }
        return selected + (selected <= 4 ? " elementy" : " elementów");
    }

    /**
     * The top of the selection card: the prompt on the left and a select-all / deselect-all link on
     * the right.
     */
    private static HBox clearChecklistHeader(Collection<CheckBox> boxes) {
        Label question = new Label("Co chcesz wyczyścić?");
        question.getStyleClass().add("modal-question");
        // Pushes the link to the right edge.
        Region spring = new Region();
        HBox.setHgrow(spring, Priority.ALWAYS);
        Hyperlink toggle = new Hyperlink();
        toggle.getStyleClass().add("row-link");
        // The label names what the click will do.
        Runnable refresh = () -> toggle.setText(
                boxes.stream().allMatch(CheckBox::isSelected) ? "Odznacz wszystkie" : "Zaznacz wszystkie");
        // A click checks every box unless all are already checked, in which case it clears them
        // all; with 2 of 5 checked it checks all five. Resetting visited keeps the link's normal
        // look.
        toggle.setOnAction(event -> {
            toggle.setVisited(false);
            boolean check = !boxes.stream().allMatch(CheckBox::isSelected);
            boxes.forEach(box -> box.setSelected(check));
        });
        // Every checkbox change reruns refresh, and the first run sets the text before the header
        // is shown. With no boxes allMatch is true, so the link offers deselection.
        boxes.forEach(box -> box.selectedProperty().addListener((obs, oldValue, newValue) -> refresh.run()));
        refresh.run();
        return new HBox(10, question, spring, toggle);
    }

    private void clearSelectedScopes(ProjectRow target,
                                     Set<ProjectCleanupService.CleanupScope> selected) {
        // The card is hidden first, so an empty selection simply closes it without calling the
        // handler.
        modalOverlay.hide();
        if (selected.isEmpty()) {
            return;
        }
        if (actions.onClear() != null) {
            actions.onClear().accept(target, selected);
        } else {
            log.info("Clear project data — no handler wired.");
        }
    }

    /** A cleanup-scope checkbox row with its label and size. {@code size} may be
     * {@code null}, leaving the size column empty. */
    private static HBox clearScopeRow(CheckBox box, String label, StringProperty size) {
        Label name = new Label(label);
        name.getStyleClass().add("modal-check-label");
        Region spring = new Region();
        HBox.setHgrow(spring, Priority.ALWAYS);
        Label sizeLabel = new Label();
        if (size != null) {
            sizeLabel.textProperty().bind(size);
        }
        sizeLabel.getStyleClass().add("modal-check-size");
        HBox row = new HBox(10, box, name, spring, sizeLabel);
        row.getStyleClass().add("modal-check-row");
        return row;
    }

    /** Stops clicks on the cell from reaching the row. */
    private static void consumeClicks(TableCell<?, ?> cell) {
        cell.setOnMouseClicked(Event::consume);
    }

    /** A row link with a tooltip that runs the action and never shows as visited. */
    private static Hyperlink actionLink(String text, String tooltip, Runnable action) {
        Hyperlink link = new Hyperlink(text);
        link.getStyleClass().add("row-link");
        link.setTooltip(new Tooltip(tooltip));
        link.setOnAction(event -> {
            link.setVisited(false);
            action.run();
        });
        return link;
    }

    /** One group of the clear checklist: a heading and its rows, in the order they are shown. */
    private record ClearGroup(String title, List<ClearOption> options) { }

    /** One checkbox of the clear checklist, and the scope it clears. */
    private record ClearOption(ProjectCleanupService.CleanupScope scope, String label) { }

    /** The groups of the clear checklist, in display order. */
    private static final List<ClearGroup> CLEAR_GROUPS = List.of(
            new ClearGroup("DOKUMENTY", List.of(
                    new ClearOption(ProjectCleanupService.CleanupScope.INPUT_CACHE,
                            "Pliki wejściowe i pamięć podręczna"),
                    new ClearOption(ProjectCleanupService.CleanupScope.REVIEW,
                            "Pliki czekające na przegląd"),
                    new ClearOption(ProjectCleanupService.CleanupScope.OUTPUT,
                            "Pliki gotowe (wynikowe)"),
                    new ClearOption(ProjectCleanupService.CleanupScope.ERROR,
                            "Pliki z błędem"))),
            new ClearGroup("HISTORIA", List.of(
                    new ClearOption(ProjectCleanupService.CleanupScope.HISTORY,
                            "Historia zapisanych dokumentów"))));

    /** Status badge plus a tooltip with the failure or blocking reason. */
    private static final class StatusCell extends TableCell<ProjectRow, ProjectStatus> {
        @Override
        protected void updateItem(ProjectStatus value, boolean empty) {
            // A fresh badge and tooltip are built on every update, so a reused cell never keeps
            // the previous row's tooltip.
            super.updateItem(value, empty);
            if (empty || value == null) {
                setGraphic(null);
                return;
            }
            Label badge = new Label(ProjectStatusBadge.label(value));
            badge.getStyleClass().setAll("status-badge", ProjectStatusBadge.styleClass(value));
            // The row can be absent when the cell has no table row; then ERROR and BLOCKED badges
            // get no reason tooltip, while SAVED_BY_NEWER_VERSION still gets its fixed one.
            ProjectRow row = getTableRow() == null ? null : getTableRow().getItem();
            if (value == ProjectStatus.SAVED_BY_NEWER_VERSION) {
                // This version cannot open the project; the tooltip says so.
                badge.setTooltip(BatchStatusBadge.blockedTooltip(
                        "Ten projekt zapisała nowsza wersja programu. Ta wersja go nie otwiera i nie przetwarza jego plików."));
            } else if (row != null && (value == ProjectStatus.ERROR || value == ProjectStatus.BLOCKED)) {
                // A BLOCKED badge uses the blocked tooltip with empty text and an ERROR badge a
                // plain tooltip; both receive their text only when shown.
                Tooltip reason = (value == ProjectStatus.BLOCKED)
                        ? BatchStatusBadge.blockedTooltip("") : new Tooltip();
                // Set on each show so a status change is reflected without re-installing the tooltip.
                reason.setOnShowing(event -> reason.setText(reasonText(row).orElse("")));
                badge.setTooltip(reason);
            }
            setGraphic(badge);
        }

        /**
         * Why the project did not complete: the blocking message of a blocked project, otherwise the
         * outcome of its run, if any.
         */
        private static Optional<String> reasonText(ProjectRow row) {
            // A BLOCKED row gives its blocking message; any other row gives the text of its
            // outcome, or empty when it has none, which the tooltip then shows as blank.
            if (row.getStatus() == ProjectStatus.BLOCKED) {
                return row.blockingMessage();
            }
            return Optional.ofNullable(row.getOutcome()).map(ProjectEntry::text);
        }
    }

    /** File counts per state as chips, over a progress bar split in the same proportions. */
    private static final class CountSummaryCell extends TableCell<ProjectRow, ProjectRow> {
        /**
         * Pixels taken off the cell width before the rest is divided among the bar segments.
         */
        private static final double BAR_PADDING = 36.0;
        private final CountChip input = new CountChip(FileStateIcon.TODO, "count-input", "W kolejce");
        private final CountChip review = new CountChip(FileStateIcon.REVIEW, "count-review", "Do weryfikacji");
        private final CountChip output = new CountChip(FileStateIcon.DONE, "count-output", "Zanonimizowano");
        private final CountChip error = new CountChip(FileStateIcon.ERROR, "count-error", "Błąd");
        private final HBox chips = new HBox(input, review, output, error);
        private final Region doneSeg = segment("progress-done");
        private final Region waitingSeg = segment("progress-waiting");
        private final Region queuedSeg = segment("progress-queued");
        private final Region errorSeg = segment("progress-error");
        /**
         * In bar order the segments show the completed, review, waiting and error counts, as bound
         * in updateItem.
         */
        private final HBox bar = new HBox(doneSeg, waitingSeg, queuedSeg, errorSeg);
        private final VBox box = new VBox(4, chips, bar);

        private CountSummaryCell() {
            chips.getStyleClass().add("count-summary");
            bar.getStyleClass().add("progress-bar");
            bar.setMaxWidth(Double.MAX_VALUE);
        }

        private static Region segment(String styleClass) {
            Region region = new Region();
            region.getStyleClass().addAll("progress-seg", styleClass);
            // Pinning min and max width to the pref width keeps the HBox from stretching or
            // squeezing a segment, so its width follows only the bound share.
            region.setMinWidth(Region.USE_PREF_SIZE);
            region.setMaxWidth(Region.USE_PREF_SIZE);
            return region;
        }

        @Override
        protected void updateItem(ProjectRow row, boolean empty) {
            super.updateItem(row, empty);
            // Bindings from the previous row are dropped first because cells are reused across
            // rows; without this, chips and segments would keep following the old row.
            unbind();
            if (empty || row == null) {
                setGraphic(null);
                return;
            }
            input.bind(row.waitingCountProperty());
            review.bind(row.reviewCountProperty());
            output.bind(row.completedCountProperty());
            error.bind(row.errorCountProperty());
            bindSegment(doneSeg, row, row.completedCountProperty());
            bindSegment(waitingSeg, row, row.reviewCountProperty());
            bindSegment(queuedSeg, row, row.waitingCountProperty());
            bindSegment(errorSeg, row, row.errorCountProperty());
            setGraphic(box);
        }

        /** Sizes the segment to the count's share of all files. */
        private void bindSegment(Region segment, ProjectRow row, IntegerProperty count) {
            // Worked example: waiting 2, review 1, completed 5 and error 2 give a total of 10. In
            // a 236-pixel cell the bar gets 200 pixels, so the segments in bar order are 100, 20,
            // 40 and 40 wide. A total of zero makes every segment zero wide instead of dividing by
            // zero.
            DoubleBinding share = Bindings.createDoubleBinding(() -> {
                double total = (double) row.getWaitingCount() + row.getReviewCount()
                        + row.getCompletedCount() + row.getErrorCount();
                return total <= 0.0 ? 0.0 : count.get() / total;
            }, row.waitingCountProperty(), row.reviewCountProperty(), row.completedCountProperty(),
                    row.errorCountProperty());
            segment.prefWidthProperty().bind(widthProperty().subtract(BAR_PADDING).multiply(share));
        }

        private void unbind() {
            CountChip[] allChips = {input, review, output, error};
            for (CountChip chip : allChips) {
                chip.unbind();
            }
            Region[] segments = {doneSeg, waitingSeg, queuedSeg, errorSeg};
            for (Region segment : segments) {
                segment.prefWidthProperty().unbind();
            }
        }
    }

    /** An icon and a count; dimmed while the count is zero. */
    private static final class CountChip extends HBox {
        private final Label value = new Label();

        private CountChip(FileStateIcon icon, String tintClass, String tooltip) {
            getChildren().addAll(icon.glyph(), value);
            getStyleClass().addAll("count-chip", tintClass);
            value.getStyleClass().add("count-value");
            value.setMinWidth(Region.USE_PREF_SIZE);
            Tooltip.install(this, new Tooltip(tooltip));
        }

        private void bind(IntegerProperty count) {
            value.textProperty().bind(count.asString());
            // Fully opaque while the count is above zero, 0.4 at zero or below.
            opacityProperty().bind(Bindings.when(count.greaterThan(0)).then(1.0).otherwise(0.4));
        }

        private void unbind() {
            // Called whenever the summary cell moves to another row or becomes empty, so a chip
            // never follows two rows.
            value.textProperty().unbind();
            opacityProperty().unbind();
        }
    }

    /** The "Otwórz" link and the overflow menu of a row. */
    private final class ProjectActionsCell extends TableCell<ProjectRow, Void> {
        /**
         * The open link acts on the row under the cell at click time, whereas the menu entries act
         * on the key remembered for the menu.
         */
        private final Hyperlink open = actionLink("Otwórz", "Otwórz projekt",
                () -> withRow(ProjectListController.this::openProject));
        private final MenuItem rename = DrawerOverflowMenu.item("Zmień nazwę", "fas-edit",
                MenuShortcut.RENAME);
        private final MenuItem clear = DrawerOverflowMenu.item("Wyczyść", "fas-broom");
        private final MenuItem delete = DrawerOverflowMenu.dangerItem("Usuń", "fas-trash", MenuShortcut.DELETE);
        /**
         * Holds a row key for this cell, taken with ProjectRow::getKey. The callback given to the
         * overflow menu stores it, and the menu entries resolve it back to a row through
         * projectOf.
         */
        private final OpenedRow<ProjectRow, String> opened = new OpenedRow<>(this, ProjectRow::getKey);
        /**
         * The reorder entries resolve the remembered key against the current model rows and go
         * through the same decision and moveProject path as drag drops.
         */
        private final ReorderMenu reorder = ReorderMenu.forRow(
                () -> opened.key().flatMap(ProjectListController.this::projectOf),
                ProjectListController.this::decideMove,
                ProjectListController.this::moveProject);
        /**
         * The reorder entries come first, then rename, clear, a separator and delete.
         */
        private final Button overflow = DrawerOverflowMenu.of(
                reorder.followedBy(List.of(rename, clear, new SeparatorMenuItem(), delete)),
                this::rememberOpened);
        private final HBox box = new HBox(2, open, overflow);

        private ProjectActionsCell() {
            getStyleClass().addAll("action-cell", "cell-last");
            consumeClicks(this);
            box.setAlignment(Pos.CENTER);
            box.setMaxWidth(Double.MAX_VALUE);
            rename.setOnAction(event -> withOpened(ProjectListController.this::showRenameModal));
            clear.setOnAction(event -> withOpened(ProjectListController.this::showClearScopes));
            delete.setOnAction(event -> withOpened(ProjectListController.this::showDeleteConfirm));
        }

        private void withRow(Consumer<ProjectRow> action) {
            ProjectRow row = OpenedRow.rowUnder(this);
            if (row != null) {
                action.accept(row);
            }
        }

        /** Runs the action on the project the menu was opened for, if it is still on the list. */
        private void withOpened(Consumer<ProjectRow> action) {
            // An empty remembered key does nothing and logs nothing.
            opened.key().ifPresent(id -> projectOf(id).ifPresentOrElse(action,
                    () -> log.info("Project {} is no longer on the list; its menu entry did nothing.", id)));
        }

        private void rememberOpened() {
            // Stores the current row's key, then rebinds the entries' disabled state and refreshes
            // the reorder entries for that project.
            opened.remember();
            followOpened();
        }

        private void followOpened() {
            bindEntriesToOpened();
            reorder.refresh();
        }

        private void bindEntriesToOpened() {
            // Old bindings are removed first because each opening may concern a different project.
            // Clear is disabled while the project is processing, reviewed or archived, delete
            // while it is processing or reviewed, and rename while it is archived.
            clear.disableProperty().unbind();
            delete.disableProperty().unbind();
            rename.disableProperty().unbind();
            opened.key().flatMap(ProjectListController.this::projectOf).ifPresent(row -> {
                BooleanBinding busy = row.statusProperty().isEqualTo(ProjectStatus.PROCESSING)
                        .or(row.reviewedProperty());
                clear.disableProperty().bind(busy.or(row.archivedProperty()));
                delete.disableProperty().bind(busy);
                rename.disableProperty().bind(row.archivedProperty());
            });
        }

        @Override
        protected void updateItem(Void item, boolean empty) {
            super.updateItem(item, empty);
            // When the cell is updated while its menu is open, the entries are recomputed for the
            // remembered project so their disabled state stays in step.
            if (DrawerOverflowMenu.isOpen(overflow)) {
                followOpened();
            }
            // The open link is rebound to the current row and disabled while that row is archived
            // or reviewed. An empty cell drops the binding and re-enables the link, so the next
            // row starts from an enabled link.
            open.disableProperty().unbind();
            ProjectRow row = OpenedRow.rowUnder(this);
            if (!empty && row != null) {
                open.disableProperty().bind(row.archivedProperty().or(row.reviewedProperty()));
                setGraphic(box);
                return;
            }
            setGraphic(null);
            open.setDisable(false);
        }
    }

}
