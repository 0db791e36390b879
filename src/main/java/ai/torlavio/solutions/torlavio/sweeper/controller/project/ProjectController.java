package ai.torlavio.solutions.torlavio.sweeper.controller.project;

import ai.torlavio.solutions.torlavio.sweeper.controller.RowClickHandler;
import ai.torlavio.solutions.torlavio.sweeper.controller.document.FileDropHandler;
import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchJobEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchState;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetSummary;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.FittedOnceUsage;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.FileDate;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ListMove;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.MaskSheetAutomation;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProtectionMode;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ReviewRule;
import ai.torlavio.solutions.torlavio.sweeper.profile.ProfileFilter;
import ai.torlavio.solutions.torlavio.sweeper.service.files.FileManagerLauncher;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.BatchLogger;
import ai.torlavio.solutions.torlavio.sweeper.service.document.TrailingSpaceSegment;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetLicence;
import ai.torlavio.solutions.torlavio.sweeper.service.setting.LastFolderMemory;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectSnapshotter;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ByteCounters;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileTimeline;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectStorage;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectReturnService;
import ai.torlavio.solutions.torlavio.sweeper.service.project.InputFileStamp;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectFileIndex;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectOperationOutcome;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectFileArchiver;
import ai.torlavio.solutions.torlavio.sweeper.service.project.TimelineStore;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectFileDeleter;
import ai.torlavio.solutions.torlavio.sweeper.service.template.TemplatesWait;
import ai.torlavio.solutions.torlavio.sweeper.ui.dialog.ChooserDialog;
import ai.torlavio.solutions.torlavio.sweeper.ui.icon.FileStateIcon;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.DestructiveConfirmCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.NoticeCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.DetailDrawer;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.DrawerOverflowMenu;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.MenuShortcut;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.RowMenuKeys;
import ai.torlavio.solutions.torlavio.sweeper.ui.progress.InlineProgress;
import ai.torlavio.solutions.torlavio.sweeper.ui.table.ColumnHeader;
import ai.torlavio.solutions.torlavio.sweeper.ui.table.MiddleCutCell;
import ai.torlavio.solutions.torlavio.sweeper.ui.table.ReorderableTable;
import ai.torlavio.solutions.torlavio.sweeper.ui.table.RowDrag;
import ai.torlavio.solutions.torlavio.sweeper.ui.table.TableFit;
import ai.torlavio.solutions.torlavio.sweeper.util.ByteSizes;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.FileStep;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.WaitMessages;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.FileCoverage;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.FilePrimaryAction;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ReorderDecision;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.SheetHeaderState;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.FileActions;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.FileNameCheck;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.FileDateResolver;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ImportReport;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.RetryOption;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ProgressInfo;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ListenerRegistry;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.LicenseNotice;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.TextFilter;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.FileIndex;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.FileViewModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.RetryTarget;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.RowTarget;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.PageProgress;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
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
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import lombok.extern.slf4j.Slf4j;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Shows one project: its configuration, the progress of all its files, the
 * file table and the actions available on the project and its files.
 */
@Slf4j
public class ProjectController {

    private static final double IMPORT_TRACK_WIDTH = 140;
    private static final String DELETE_NOT_DONE = "Nie usuni\u0119to pliku";
    private static final String STILL_ADDING_FILES =
            "Trwa dodawanie plik\u00f3w do tego projektu. Spr\u00f3buj ponownie, "
                    + "gdy si\u0119 sko\u0144czy.";

    @FXML
    private Label projectNameLabel;
    @FXML
    private Label protectionModeLabel;
    @FXML
    private Label reviewRuleLabel;
    /** Header field shown while the project still needs approval. */
    @FXML
    private VBox approvalHeaderField;
    /** Header field that shows the project's mask sheet, templates or their absence. */
    @FXML
    private VBox sheetHeaderField;
    @FXML
    private Label sheetHeaderValue;
    /** Icon before the sheet header value; a warning triangle when the state warns. */
    @FXML
    private FontIcon sheetHeaderIcon;
    /** Hover text for the sheet header value; filled by {@link #showSheetHeader}. */
    @FXML
    private Tooltip sheetHeaderTooltip;
    @FXML
    private Label inputCountLabel;
    @FXML
    private Label reviewCountLabel;
    @FXML
    private Label outputCountLabel;
    @FXML
    private Label errorCountLabel;
    /** Containers for the shared file-state icons next to the counters. */
    @FXML
    private StackPane todoChip;
    @FXML
    private StackPane reviewChip;
    @FXML
    private StackPane doneChip;
    @FXML
    private StackPane errorChip;

    /** "Dodaj pliki" button; disabled while an import runs (bound in {@link #initialize()}). */
    @FXML
    private Button addFilesButton;
    @FXML
    private HBox projectActions;
    /** Inline progress of an import, shown in the project actions row. */
    private final InlineProgress importProgress = new InlineProgress(IMPORT_TRACK_WIDTH);

    /** Segmented progress strip; each segment's width follows its fraction of all files. */
    @FXML
    private HBox progressTrack;
    @FXML
    private Region progTodo;
    @FXML
    private Region progReview;
    @FXML
    private Region progDone;
    @FXML
    private Region progError;

    /** Collapsible summary; toggled by "Rozwi\u0144" / "Zwi\u0144". */
    @FXML
    private VBox summaryBox;
    @FXML
    private Label summaryToggle;
    @FXML
    private FontIcon summaryToggleIcon;
    @FXML
    private Label progressSummaryLabel;

    /** Share of all files per progress-strip segment. */
    private final DoubleProperty todoFraction = new SimpleDoubleProperty();
    private final DoubleProperty reviewFraction = new SimpleDoubleProperty();
    private final DoubleProperty doneFraction = new SimpleDoubleProperty();
    private final DoubleProperty errorFraction = new SimpleDoubleProperty();

    /** Row scan bar: the scanned file's progress fraction and its pages text. */
    private DoubleBinding progressFraction;
    private StringBinding progressPagesText;

    @FXML
    private StackPane rootPane;
    @FXML
    private StackPane dropOverlay;

    /** The file-detail drawer opened from a row. */
    @FXML
    private DetailDrawer fileDrawer;

    /** The modal layer for notices and confirmation cards. */
    @FXML
    private ModalOverlay modalOverlay;
    @FXML
    private TableView<BatchJobEntity> reviewTable;
    /** Each file's position in the queue; the drag handles are drawn in its cell (see {@link RowDrag}). */
    @FXML
    private TableColumn<BatchJobEntity, BatchJobEntity> queuePositionColumn;
    @FXML
    private TableColumn<BatchJobEntity, String> fileNameColumn;
    @FXML
    private TableColumn<BatchJobEntity, BatchJobEntity> coverageColumn;
    @FXML
    private TableColumn<BatchJobEntity, BatchState> statusColumn;
    /** Last-updated date, or the scan bar for the file being scanned. */
    @FXML
    private TableColumn<BatchJobEntity, BatchJobEntity> updatedColumn;
    /** Per-row links and the overflow menu. */
    @FXML
    private TableColumn<BatchJobEntity, Void> actionColumn;
    /** Search filter by file name. */
    @FXML
    private TextField searchField;

    private final ProjectEntity project;
    private final ProjectStorage storageService;
    /** Reads each file's timeline. */
    private final TimelineStore timelineStore;
    private final ProjectFileIndex fileIndex;
    /** One read of the project folders; see {@link ProjectSnapshotter}. */
    private final ProjectSnapshotter listing;
    /** Queues the move writes and reports each outcome on the FX thread. */
    private final FileMoveQueue moves;
    /** Performs a confirmed deletion, off the FX thread in {@link #deleteFile}. */
    private final ProjectFileDeleter fileDeletionService;
    /** Opens manual review for the selected file. */
    private final Consumer<BatchJobEntity> openForReview;
    /** Opens a finished file's record. */
    private final Consumer<ProjectFileRecord> openFinished;
    /** Aims and approves a PENDING file; null when files are not aimed by hand. */
    private final Consumer<BatchJobEntity> aimAndApprove;
    /** Supplies a fresh filter of the originals kept in the archive, read on each refresh. */
    private final Supplier<Predicate<String>> archivedOriginals;
    /** Opens folders in the system file manager. */
    private final FileManagerLauncher fileBrowser = new FileManagerLauncher();
    /** The table's presentation state: rows, counts and scan progress. */
    private final FileViewModel viewModel = new FileViewModel();
    private final Runnable configHandler;
    /** Handler that aims the project's fitted-once sheet; may be null. */
    private final Runnable aimOnceHandler;
    private final ProfileFilter inputFormatPolicy;
    private final LastFolderMemory addFilesFolder;
    private final BatchLogger batchLogger;
    private final Supplier<Optional<TemplatesWait>> templatesWaitSource;
    /** Mask-sheet licence gate. */
    private final MaskSheetLicence maskSheetGate;
    private final Function<MaskSheetSummary, Optional<MaskSheet>> sheetOfTrace;
    /** Reports a failed move write. */
    private final Consumer<Throwable> moveFailed;
    /** Returns a file to the queue. */
    private final ProjectReturnService queueReturnService;
    /** True while the project is being emptied. */
    private final BooleanSupplier beingEmptied;
    /** Import reports per project, kept until shown. */
    private final ListenerRegistry importReports;
    private final Consumer<ImportReport> reportOnScreen = this::showImportReport;
    private ReorderableTable<BatchJobEntity> reorderable;
    /** Which start-gesture path the row drag uses; see {@link RowDrag.Start}. */
    RowDrag.Start dragStart = RowDrag.Start.PLATFORM;
    private RowDrag<BatchJobEntity, String> rowDrag;
    /** Pending template wait, or null. */
    private TemplatesWait templatesWait;
    /** Whether the mask-sheet licence allows this project's sheet; refreshed each pass. */
    private boolean sheetLicensed = true;
    /** True when an approved sheet is held back only by a missing licence. */
    private boolean maskSheetHeld;
    /** Last computed state of the sheet header. */
    private SheetHeaderState sheetHeaderState = SheetHeaderState.NONE;
    private FileDetailContent fileDetailContent;
    /** Record id and status the open drawer was built from, or null when none. */
    private String drawerRecordId;
    private ProgressInfo drawerStatus;
    /** Timelines by input name, read on each refresh. */
    private Map<String, FileTimeline> timelinesByName = new HashMap<>();
    private final ZoneId zone = ZoneId.systemDefault();
    private final FileDateResolver fileDates = new FileDateResolver(zone);
    /** On-disk path per "state|name"; rebuilt on every refresh. */
    private final Map<String, Path> pathByKey = new HashMap<>();
    /** Per "state|name" caches for coverage and last-updated date; cleared on every refresh. */
    private final Map<String, FileCoverage> coverageByKey = new HashMap<>();
    private final Map<String, Optional<FileDate>> updatedByKey = new HashMap<>();
    /** The project's index records as of the last refresh. */
    private List<ProjectFileRecord> fileRecords = List.of();
    /** The rows' records and queue positions. */
    private FileIndex rows = FileIndex.fromRecords(List.of());
    /** Names imported since the last refresh, mapped to their added-at stamp. */
    private final Map<String, String> importedSinceRefresh = new HashMap<>();
    /** Names kept in the originals archive, as of the last refresh. */
    private Predicate<String> keptOriginals = name -> false;

    public ProjectController(ProjectEntity project,
                             ProjectStorage storageService,
                             TimelineStore timelineStore,
                             ProjectFileIndex fileIndex,
                             ProjectFileDeleter fileDeletionService,
                             Consumer<BatchJobEntity> openForReview,
                             Consumer<ProjectFileRecord> openFinished,
                             Consumer<BatchJobEntity> aimAndApprove,
                             Supplier<Predicate<String>> archivedOriginals,
                             Runnable onBack,
                             Runnable configHandler,
                             Runnable aimOnceHandler,
                             ProfileFilter inputFormatPolicy,
                             LastFolderMemory addFilesFolder,
                             BatchLogger batchLogger,
                             Supplier<Optional<TemplatesWait>> templatesWaitSource,
                             MaskSheetLicence maskSheetGate,
                             Function<MaskSheetSummary, Optional<MaskSheet>> sheetOfTrace,
                             Consumer<Throwable> moveFailed,
                             ProjectReturnService queueReturnService,
                             BooleanSupplier beingEmptied,
                             Executor moveWrites,
                             ListenerRegistry importReports) {
        this.project = project;
        this.storageService = storageService;
        this.timelineStore = timelineStore;
        this.fileIndex = fileIndex;
        this.listing = new ProjectSnapshotter(storageService, fileIndex);
        this.fileDeletionService = fileDeletionService;
        this.openForReview = openForReview;
        this.openFinished = Objects.requireNonNull(openFinished, "openFinished");
        this.aimAndApprove = aimAndApprove;
        this.archivedOriginals = Objects.requireNonNull(archivedOriginals, "archivedOriginals");
        this.onBack = onBack;
        this.configHandler = configHandler;
        this.aimOnceHandler = aimOnceHandler;
        this.inputFormatPolicy = inputFormatPolicy;
        this.addFilesFolder = Objects.requireNonNull(addFilesFolder, "addFilesFolder");
        this.batchLogger = Objects.requireNonNull(batchLogger, "batchLogger");
        this.templatesWaitSource = Objects.requireNonNull(templatesWaitSource, "templatesWaitSource");
        this.maskSheetGate = Objects.requireNonNull(maskSheetGate, "maskSheetGate");
        this.sheetOfTrace = Objects.requireNonNull(sheetOfTrace, "sheetOfTrace");
        this.moveFailed = Objects.requireNonNull(moveFailed, "moveFailed");
        this.queueReturnService = Objects.requireNonNull(queueReturnService, "queueReturnService");
        this.beingEmptied = Objects.requireNonNull(beingEmptied, "beingEmptied");
        this.importReports = Objects.requireNonNull(importReports, "importReports");
        // Move writes run on moveWrites; their outcomes come back on the FX thread.
        this.moves = new FileMoveQueue(
                (recordId, place, rankedAt, stillHere) ->
                        fileIndex.moveRow(project, recordId, place, rankedAt, stillHere),
                Objects.requireNonNull(moveWrites, "moveWrites"),
                ProjectController::onFxThread, this::moveWritten);
    }

    /** Runs at once when already on the FX thread, queued otherwise. */
    private static void onFxThread(Runnable task) {
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }

    @FXML
    private void initialize() {
        viewModel.setProtectionMode(project.config().protectionMode());
        viewModel.setReviewRule(project.config().reviewRule());
        projectNameLabel.setText(project.name());
        showAwaitingApproval(!project.config().approved());
        protectionModeLabel.textProperty().bind(viewModel.protectionModeProperty()
                .asString().map(this::displayMode));
        reviewRuleLabel.textProperty().bind(viewModel.reviewRuleProperty().map(ReviewRule::displayName));
        addFilesButton.disableProperty().bind(viewModel.aimedProperty());
        new FileDropHandler(rootPane, dropOverlay, inputFormatPolicy::accepts, this::onFilesDropped);
        // Import reports are shown only while this page is on a scene.
        rootPane.sceneProperty().addListener((property, was, now) -> {
            if (now != null) {
                importReports.subscribe(project.id(), reportOnScreen);
            } else {
                importReports.unsubscribe(project.id(), reportOnScreen);
            }
        });
        // The inline progress goes in at index 1 of the actions row, which assumes the row already
        // holds at least one child.
        projectActions.getChildren().add(1, importProgress);
        inputCountLabel.textProperty().bind(viewModel.queuedCountProperty().asString());
        reviewCountLabel.textProperty().bind(viewModel.scanningCountProperty().asString());
        outputCountLabel.textProperty().bind(viewModel.reviewCountProperty().asString());
        errorCountLabel.textProperty().bind(viewModel.errorCountProperty().asString());
        todoChip.getChildren().add(FileStateIcon.TODO.glyph());
        reviewChip.getChildren().add(FileStateIcon.REVIEW.glyph());
        doneChip.getChildren().add(FileStateIcon.DONE.glyph());
        errorChip.getChildren().add(FileStateIcon.ERROR.glyph());
        // Drag-to-reorder: only rows with a queue position take part.
        rowDrag = new RowDrag<>(reviewTable,
                new RowDrag.Rules<>(
                        this::recordIdOf,
                        job -> decideMove(recordIdOf(job)).any(),
                        job -> queuePositionOf(job) != null,
                        job -> false,
                        moves::busy),
                drop -> moveFile(recordIdOf(drop.item()), drop.move(), drop.steps()),
                dragStart);
        queuePositionColumn.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue()));
        queuePositionColumn.setCellFactory(c -> rowDrag.numberCell(this::queuePositionOf));
        fileNameColumn.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().getFileName()));
        fileNameColumn.setCellFactory(c -> new MiddleCutCell<>());
        coverageColumn.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue()));
        coverageColumn.setCellFactory(c -> new CoverageCell<>(this::coverageOf));
        statusColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().getState()));
        statusColumn.setCellFactory(c -> new StatusBadgeCell());
        // Both bindings depend on the page counts only; the scanned file's name changes through
        // setFileProgress, which refreshes the rows.
        this.progressFraction = Bindings.createDoubleBinding(
                () -> fileProgress().fraction(),
                viewModel.reviewedCountProperty(), viewModel.skippedCountProperty());
        this.progressPagesText = Bindings.createStringBinding(
                () -> fileProgress().progressText(),
                viewModel.reviewedCountProperty(), viewModel.skippedCountProperty());
        updatedColumn.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue()));
        updatedColumn.setCellFactory(c -> new UpdatedCell());
        actionColumn.setCellFactory(c -> new ReviewActionCell());
        ColumnHeader.centre(queuePositionColumn);
        ColumnHeader.centre(statusColumn);
        ColumnHeader.centre(updatedColumn);
        ColumnHeader.centre(actionColumn);
        reviewTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        // The filter wraps the view model's list, so replaceJobs keeps the current search
        // predicate.
        FilteredList<BatchJobEntity> filtered =
                new FilteredList<>(viewModel.getJobsView(), job -> true);
        searchField.textProperty().addListener((obs, old, text) ->
                filtered.setPredicate(nameMatches(text)));
        reviewTable.setItems(filtered);
        TableFit.toContent(reviewTable);
        this.reorderable = new ReorderableTable<>(reviewTable, this::recordIdOf);
        RowMenuKeys.install(reviewTable, fileDrawer);
        reviewTable.setRowFactory(tv -> {
            TableRow<BatchJobEntity> row = rowDrag.newRow();
            TableFit.markLast(row, reviewTable);
            reorderable.decorate(row);
            RowClickHandler.install(row, this::openFileDrawer, this::openOrShow);
            return row;
        });
        bindSegment(progTodo, todoFraction);
        bindSegment(progReview, reviewFraction);
        bindSegment(progDone, doneFraction);
        bindSegment(progError, errorFraction);
        this.fileDetailContent = new FileDetailContent(
                new FileDetailContent.Actions(openForReview, openFinished, this::aimFile,
                        this::confirmDelete, this::retryFile, this::decideMove, this::moveFile),
                fileDrawer::hide, sheetOfTrace);
        refresh();
    }

    /**
     * Ties one progress-strip segment's width to its fraction of the track.
     *
     * @param segment the segment region
     * @param fraction share of all files the segment represents
     */
    private void bindSegment(Region segment, DoubleProperty fraction) {
        // A minimum width of zero lets a segment shrink to nothing when its fraction is zero.
        segment.setMinWidth(0);
        segment.prefWidthProperty().bind(progressTrack.widthProperty().multiply(fraction));
        segment.maxWidthProperty().bind(progressTrack.widthProperty().multiply(fraction));
    }

    @FXML
    private void onAddFiles() {
        String[] extensions = this.inputFormatPolicy.extensions();
        // An empty extension list would give the chooser a filter that matches nothing, so the
        // user is told instead.
        if (extensions.length == 0) {
            showNotice("Dodawanie plik\u00f3w",
                    "Licencja nie obejmuje \u017cadnego formatu pliku \u2014 "
                            + "nie ma czego otworzy\u0107.");
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Dodaj pliki do projektu");
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Obs\u0142ugiwane pliki", extensions));
        this.addFilesFolder.getRememberedFolder().ifPresent(chooser::setInitialDirectory);
        List<File> chosen = ChooserDialog.show(chooser, "add files",
                shown -> shown.showOpenMultipleDialog(addFilesButton.getScene().getWindow()));
        // A cancelled chooser returns null and imports nothing.
        if (chosen != null) {
            this.addFilesFolder.rememberFromChoice(chosen);
            importFiles(chosen, List.of());
        }
    }

    private static String importCaption(int done, int total) {
        return "Dodawanie plików… " + done + " z " + total;
    }

    /**
     * Copies the files into the project off the FX thread under the inline
     * progress, then publishes one report of what was not added.
     *
     * @param chosen files to import
     * @param unsupported files rejected before the copy, listed in the report
     */
    private void importFiles(List<File> chosen, List<File> unsupported) {
        // While another import runs, nothing is started; the flag is set only on the FX thread,
        // below and in importFinished.
        if (viewModel.isAimed()) return;
        List<String> unsupportedNames = unsupported.stream().map(File::getName).toList();
        // Files under a folder whose name ends in a space are left out: Java cannot read through it.
        List<ImportReport.SpaceEndedFile> inSpaceEndedFolders = new ArrayList<>();
        List<File> files = new ArrayList<>();
        for (File file : chosen) {
            var space = TrailingSpaceSegment.findTrailingSpaceSegment(file);
            if (space.isPresent()) {
                log.info("Not importing {} into project {}: a folder on its path ends"
                                + " in a space, which Java does not read through.",
                        file.getName(), this.project.id());
                inSpaceEndedFolders.add(new ImportReport.SpaceEndedFile(
                        file.getName(), space.get().segment()));
            } else {
                files.add(file);
            }
        }
        // When every file was left out there is nothing to copy, so the report is published at
        // once and the import flag is never set.
        if (files.isEmpty()) {
            this.importReports.publish(project.id(),
                    new ImportReport(0, List.of(), unsupportedNames, inSpaceEndedFolders));
            return;
        }
        // The flag disables "Dodaj pliki" through its binding and makes later drops show a wait
        // notice, until importFinished clears it.
        viewModel.setAimed(true);
        importProgress.show(importCaption(0, files.size()), 0);
        // Written by the worker thread, read on the FX thread when the task ends.
        ConcurrentHashMap.KeySetView<File, Boolean> added = ConcurrentHashMap.newKeySet();
        Task<Integer> task = new Task<>() {
            @Override
            protected Integer call() {
                List<String> importedNames = new ArrayList<>();
                ProjectFileArchiver adder = new ProjectFileArchiver(storageService, fileIndex, batchLogger, project);
                for (File file : files) {
                    try {
                        ProjectFileArchiver.ArchiveResult archive = adder.archive(file.toPath());
                        Path path = archive.path();
                        String name = path.getFileName().toString();
                        String addedAt = FileDate.stamp();
                        // The stamp is remembered in the index before the row appears, and
                        // importFinished forgets it only after the refresh has read it.
                        fileIndex.rememberPendingStamp(project, name, addedAt);
                        importedNames.add(name);
                        added.add(file);
                        // The count is copied into a local so each runLater shows the progress as
                        // of its own file.
                        int done = importedNames.size();
                        Platform.runLater(() -> {
                            showImported(path, addedAt, archive.ids());
                            importProgress.show(importCaption(done, files.size()),
                                    (double) done / files.size());
                        });
                    } catch (RuntimeException e) {
                        log.error("Could not import {} into project {}; skipping it.",
                                file, project.id(), e);
                    }
                }
                // One log line per batch.
                if (!importedNames.isEmpty()) {
                    batchLogger.logEvent(project, BatchLogger.Event.IMPORTED,
                            "files=" + importedNames.size());
                }
                return importedNames.size();
            }
        };
        task.setOnSucceeded(e -> {
            log.info("Imported {} of {} file(s) into project {}.",
                    task.getValue(), files.size(), project.id());
            // Success and failure finish the same way, and both reports come from the set of
            // copied files, so a failed task still lists what was not added.
            importFinished(reportOf(files, added, unsupportedNames, inSpaceEndedFolders));
        });
        task.setOnFailed(e -> {
            log.error("Import into project {} failed; the files it had not added by"
                            + " then are not added.", project.id(), task.getException());
            importFinished(reportOf(files, added, unsupportedNames, inSpaceEndedFolders));
        });
        Thread thread = new Thread(task, "project-import");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The report for one import: every offered file missing from {@code copied} was not added.
     *
     * @param offered the files the import tried to copy
     * @param copied  the files it copied
     * @param kept the names rejected before the copy
     * @param inSpaceEndedFolders the files left out for a space-ended folder
     */
    private static ImportReport reportOf(List<File> offered, Set<File> copied,
                                         List<String> kept,
                                         List<ImportReport.SpaceEndedFile> inSpaceEndedFolders) {
        // Every offered file that was not copied counts as not added, whatever the reason; with 5
        // offered and 3 copied, two names are listed.
        List<String> notAdded = offered.stream()
                .filter(file -> !copied.contains(file))
                .map(File::getName)
                .toList();
        return new ImportReport(offered.size(), notAdded, kept, inSpaceEndedFolders);
    }

    private void importFinished(ImportReport report) {
        importProgress.hide();
        viewModel.setAimed(false);
        // The refresh comes before forgetting the pending stamps, so the reading still sees the
        // stamps of the files just imported.
        refresh();
        fileIndex.forgetPendingStamps(project);
        this.importReports.publish(project.id(), report);
    }

    /**
     * Shows a freshly imported file at once, before the next refresh lists it.
     *
     * @param path stored copy
     * @param addedAt when the copy was added
     * @param retiredIds ids of the records the import retired
     */
    private void showImported(Path path, String addedAt, Set<String> retiredIds) {
        String name = path.getFileName().toString();
        Optional<BatchJobEntity> existing = viewModel.getJobsView().stream()
                .filter(entity -> entity.getState().indexStage() == ProjectFileRecord.Stage.INPUT
                        && name.equals(entity.getFileName()))
                .findFirst();
        // A PENDING row of the same name is kept unless its record was retired by this import; in
        // that case it is redrawn with the new stamp rather than shown twice.
        if (existing.isPresent() && !showsARetiredRecord(existing.get(), retiredIds)) {
            return;
        }
        // Recording the stamp makes recordActedOn return null for this row and dates it from its
        // import until the next refresh.
        importedSinceRefresh.put(name, addedAt);
        // The retired record is removed from the index and its cached coverage and date are
        // dropped, so the row is drawn as a fresh import.
        rows = rows.without(BatchState.PENDING, name);
        coverageByKey.remove(BatchState.PENDING + "|" + name);
        updatedByKey.remove(BatchState.PENDING + "|" + name);
        if (existing.isPresent()) {
            // The row already shows the name: repaint it rather than add a second one.
            reviewTable.refresh();
        } else {
            viewModel.addJob(fileRow(path, BatchState.PENDING));
        }
    }

    /** Whether the PENDING row shows a record that the import retired. */
    private boolean showsARetiredRecord(BatchJobEntity job, Set<String> retiredIds) {
        return job.getState() == BatchState.PENDING && rows.find(job.getState(), job.getFileName())
                .map(record -> retiredIds.contains(record.id())).orElse(false);
    }

    /** Shows an import report when the overlay is free and retracts it once shown. */
    private void showImportReport(ImportReport report) {
        // A report that added nothing shows its names in a notice; otherwise the same names are
        // listed in the skipped card.
        Parent card = report.nothingAdded()
                ? NoticeCardController.load("Dodawanie plików", report.notAddedNames(),
                        modalOverlay::hide)
                : skippedCard(report.notAddedNames());
        // The report stays registered until the card is actually shown, so a report published
        // while the overlay was busy is not lost.
        modalOverlay.showWhenFree(card, () -> importReports.retract(project.id(), report));
    }

    /**
     * Handles a completed drop: imports it, or tells the user to wait while
     * another import runs.
     *
     * @param drop the drop classified by {@link FileDropHandler}
     */
    void onFilesDropped(FileDropHandler.Drop drop) {
        if (viewModel.isAimed()) {
            showNotice("Trwa dodawanie plików",
                    "Poczekaj, aż skończy się dodawanie plików rozpoczęte wcześniej. "
                            + "Potem upuść te pliki jeszcze raz.");
            return;
        }
        importFiles(drop.supported(), drop.rejected());
    }

    private Parent skippedCard(String skipped) {
        Label list = new Label(skipped);
        list.getStyleClass().add("modal-body");
        list.setWrapText(true);
        return NoticeCardController.load("Część plików pominięto",
                "Tych plików nie udało się dodać do projektu. "
                        + "Pozostałe pliki zostały dodane.", List.of(list), modalOverlay::hide);
    }

    private void showNotice(String title, String body) {
        modalOverlay.showWhenFree(
                NoticeCardController.load(title, body, modalOverlay::hide));
    }

    private void aimFile(BatchJobEntity selected) {
        if (aimsByHand()) {
            aimAndApprove.accept(selected);
        }
    }

    /** Whether files are aimed by hand in this view. */
    private boolean aimsByHand() {
        return this.aimAndApprove != null;
    }

    private void confirmDelete(BatchJobEntity job) {
        // Only a primary target can be deleted; any other removal info makes this do nothing.
        if (!(viewModel.removalInfo(job) instanceof RowTarget.PrimaryTarget t)) {
            return;
        }
        // The record is taken now, so the deletion acts on what the card showed.
        ProjectFileRecord record = recordActedOn(job);
        var content = new DestructiveConfirmCardController.Content(
                "Usuń plik",
                "PLIK",
                job.getFileName(),
                job.getFileName(),
                "Plik ",
                " " + t.path(),
                "Rozumiem, że ta operacja jest nieodwracalna",
                "Usuń plik"
        );
        modalOverlay.show(DestructiveConfirmCardController.load(
                content,
                () -> {
                    modalOverlay.hide();
                    deleteFile(job, record);
                },
                modalOverlay::hide
        ));
    }

    /**
     * Performs the confirmed deletion off the FX thread and applies the outcome on it.
     *
     * @param job the row the user confirmed deletion for
     * @param snapshot the record captured when the card opened, or null
     */
    private void deleteFile(BatchJobEntity job, ProjectFileRecord snapshot) {
        Task<ProjectOperationOutcome> task =
                new Task<>() {
                    @Override
                    protected ProjectOperationOutcome call() {
                        ProjectOperationOutcome outcome = fileDeletionService
                                .deleteFile(project, job, snapshot);
                        if (outcome instanceof ProjectOperationOutcome.Success) {
                            batchLogger.logEvent(project, BatchLogger.Event.DELETED,
                                    "file=" + job.getFileName());
                        }
                        return outcome;
                    }
                };
        // A refresh follows both outcomes, so the table shows whatever the deletion left on disk.
        task.setOnSucceeded(e -> {
            applyDeleteOutcome(job, task.getValue());
            refresh();
        });
        task.setOnFailed(e -> {
            log.error("Could not delete {} from project {}.",
                    job.getFileName(), project.id(), task.getException());
            refresh();
        });
        Thread thread = new Thread(task, "project-file-delete");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Tells the user when a deletion was refused or failed.
     *
     * @param job the row the deletion was for
     * @param outcome the deletion outcome
     */
    private void applyDeleteOutcome(BatchJobEntity job, ProjectOperationOutcome outcome) {
        if (outcome instanceof ProjectOperationOutcome.Rejected r) {
            showNotice(DELETE_NOT_DONE, refusalText(r.reason()));
            return;
        }
        if (outcome instanceof ProjectOperationOutcome.Failed f) {
            log.error("Could not delete {} from project {}.",
                    job.getFileName(), project.id(), f.cause());
            showNotice(DELETE_NOT_DONE,
                    "Nie udało się usunąć tego pliku. Szczegóły są w logu programu.");
        }
    }

    /**
     * Returns the file to the queue off the FX thread, when its actions allow a plain retry.
     *
     * @param job the row the user asked to retry
     */
    private void retryFile(BatchJobEntity job) {
        // A retry runs only for a plain retry; other retry options are handled elsewhere or
        // disabled.
        if (!(decideFileActions(job, recordFor(job)).reprocess()
                instanceof RetryOption.PlainRetry)) {
            return;
        }
        ProjectFileRecord record = recordActedOn(job);
        // The row is marked as requeueing and repainted at once; both outcomes clear the mark
        // before the refresh.
        viewModel.markRequeueing(job.getFileName());
        reviewTable.refresh();
        Task<ProjectOperationOutcome> task = new Task<>() {
            @Override
            protected ProjectOperationOutcome call() {
                return queueReturnService.returnToQueue(project, job, record);
            }
        };
        task.setOnSucceeded(e -> {
            viewModel.clearRequeueing(job.getFileName());
            if (saysTheFileDidNotMove(task.getValue())) {
                showRetryFailed(job, task.getValue());
            }
            refresh();
        });
        task.setOnFailed(e -> {
            viewModel.clearRequeueing(job.getFileName());
            log.error("Could not return {} of project {} to the queue.",
                    job.getFileName(), project.id(), task.getException());
            showRetryFailed(job, new ProjectOperationOutcome.Failed(task.getException()));
            refresh();
        });
        Thread thread = new Thread(task, "project-file-return");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Whether the outcome means the file stayed where it was and the user should be told.
     * A changed or missing file is not reported here.
     *
     * @param outcome what the return concluded
     * @return whether the refused file needs its own notice
     */
    private static boolean saysTheFileDidNotMove(ProjectOperationOutcome outcome) {
        if (outcome instanceof ProjectOperationOutcome.Rejected rejected) {
            return switch (rejected.reason()) {
                // A changed or missing file is not reported, because the refresh that follows
                // already shows its real state.
                case FILE_STATE_CHANGED, FILE_MISSING -> false;
                case PROJECT_BUSY, FILES_BEING_ADDED, PROJECT_MISSING -> true;
            };
        }
        return outcome instanceof ProjectOperationOutcome.Failed;
    }

    private void showRetryFailed(BatchJobEntity job, ProjectOperationOutcome outcome) {
        // Files being added gets its own wording; everything else the generic one.
        boolean addingFiles = outcome instanceof ProjectOperationOutcome.Rejected r
                && r.reason() == ProjectOperationOutcome.Reason.FILES_BEING_ADDED;
        showNotice("Przetwórz ponownie",
                addingFiles
                        ? STILL_ADDING_FILES
                        : "Nie udało się przenieść pliku \u201e" + job.getFileName()
                        + "\u201d z powrotem do kolejki. Szczegóły są w dzienniku.");
    }

    /**
     * The actions available on one row, shared by the action cell, the menu and the drawer.
     *
     * @param job the row
     * @param record the row's record, or null
     * @return the actions the row offers
     */
    private FileActions decideFileActions(BatchJobEntity job, ProjectFileRecord record) {
        return viewModel.buildSnapshot(job, record, this.keptOriginals,
                this.aimsByHand(), this.sheetLicensed, this.beingEmptied.getAsBoolean());
    }

    /**
     * Wording for a refused file operation.
     *
     * @param reason the reason the service refused
     * @return the notice text
     */
    private static String refusalText(ProjectOperationOutcome.Reason reason) {
        return switch (reason) {
            case FILE_STATE_CHANGED ->
                    "Ten plik zmienił stan, zanim potwierdziłaś usunięcie — nic nie "
                            + "zostało usunięte. Lista jest już odświeżona.";
            case FILE_MISSING ->
                    "Nie znaleziono tego pliku na dysku — mógł zostać przeniesiony "
                            + "albo zmieniono jego nazwę poza aplikacją. Nic nie zostało usunięte.";
            case PROJECT_BUSY ->
                    "Silnik pracuje teraz nad plikiem w tym projekcie, więc ten plik nie "
                            + "został usunięty. Zatrzymaj przetwarzanie i spróbuj ponownie.";
            case FILES_BEING_ADDED -> STILL_ADDING_FILES;
            case PROJECT_MISSING -> "Tego projektu już nie ma — został usunięty w międzyczasie.";
        };
    }

    @FXML
    private void onBack() {
        onBack.run();
    }

    /** Toggles the summary box. */
    @FXML
    private void onToggleSummary() {
        boolean show = !summaryBox.isVisible();
        summaryBox.setVisible(show);
        summaryBox.setManaged(show);
        summaryToggle.setText(show ? "Zwiń" : "Rozwiń");
        summaryToggleIcon.setIconLiteral(show ? "fas-caret-up" : "fas-caret-down");
    }

    /** Opens the project's output folder in the system file manager. */
    @FXML
    private void onOpenOutput() {
        fileBrowser.openInBackground(project.documentsPath().resolve("output"), "open-output-folder");
    }

    /** Shows or hides the approval header field, taking it out of the layout when hidden. */
    private void showAwaitingApproval(boolean visible) {
        approvalHeaderField.setVisible(visible);
        approvalHeaderField.setManaged(visible);
    }

    /** Renders the sheet header field from the project's sheet, licence and template state. */
    private void showSheetHeader() {
        var sheet = project.config().maskSheet();
        var sheetName = sheet.map(s -> s.sheet() == null ? s.sheetId() : s.sheet().name())
                .orElse(null);
        this.sheetHeaderState = SheetHeaderState.of(
                sheet.isPresent(), this.sheetLicensed, this.awaitsAimingOnce(),
                this.templatesWait != null, project.config().documentTemplates().enabled());
        switch (this.sheetHeaderState) {
            case NO_SHEET_LICENCE -> {
                sheetHeaderValue.setText("Brak licencji");
                sheetHeaderTooltip.setText(
                        LicenseNotice.licenseMessage(project.config().approved()));
            }
            case AWAITING_AIM -> {
                sheetHeaderValue.setText("Do dopasowania");
                sheetHeaderTooltip.setText("Nakładka tego projektu ustawia się raz, na "
                                + "jednym dokumencie, i nikt jej jeszcze nie ustawił — "
                                + "do tego czasu silnik pomija ten projekt. Kliknij, żeby dopasować.");
            }
            case TEMPLATES_HELD -> {
                sheetHeaderValue.setText(WaitMessages.titleFor(this.templatesWait));
                sheetHeaderTooltip.setText(WaitMessages.messageFor(this.templatesWait));
            }
            case SHEET -> {
                sheetHeaderValue.setText(sheetName);
                sheetHeaderTooltip.setText("Nakładka \u201e" + sheetName
                        + "\u201d, którą ten projekt zakrywa swoje pliki."
                        + " Zmienia się ją w Konfiguracji projektu.");
            }
            case TEMPLATES -> {
                sheetHeaderValue.setText("Szablony dokumentów");
                sheetHeaderTooltip.setText("Ten projekt stosuje szablony dokumentów. "
                        + "Które, widać w Konfiguracji projektu.");
            }
            case NONE -> {
                sheetHeaderValue.setText("Brak");
                sheetHeaderTooltip.setText("Ten projekt nie ma nakładki ani szablonów dokumentów"
                            + " — jego pliki ocenia sam silnik.");
            }
            // States not listed leave the previous text and tooltip as they were.
            default -> { }
        }
        boolean clickable = this.sheetHeaderState.clickable();
        setStyleClass(sheetHeaderField, "project-header-link", clickable);
        setStyleClass(sheetHeaderValue, "project-header-value-link", clickable);
        this.sheetHeaderIcon.setIconLiteral(this.sheetHeaderState.warns()
                ? "fas-exclamation-triangle" : "far-object-group");
        this.sheetHeaderIcon.setVisible(this.sheetHeaderState.wearsIcon());
        this.sheetHeaderIcon.setManaged(this.sheetHeaderState.wearsIcon());
    }

    /**
     * Turns one style class on a node on or off.
     *
     * @param node the styled node
     * @param styleClass the class to toggle
     * @param on whether the class should be present
     */
    private static void setStyleClass(Node node, String styleClass, boolean on) {
        // Removing first keeps the class from being added twice when the state is rendered again.
        node.getStyleClass().remove(styleClass);
        if (on) {
            node.getStyleClass().add(styleClass);
        }
    }

    /** Whether the project's fitted-once sheet has not been aimed yet and can be aimed here. */
    private boolean awaitsAimingOnce() {
        // Without an aim handler, the sheet is never reported as awaiting aiming, so the header
        // cannot offer a click that would do nothing.
        return this.aimOnceHandler != null && project.config().maskSheet()
                .map(MaskSheetAutomation::usage)
                .map(usage -> usage instanceof FittedOnceUsage fitted
                        && !fitted.isAimed())
                .orElse(false);
    }

    /** Runs the aim handler when the sheet header is clickable. */
    @FXML
    private void onSheetHeaderClicked() {
        if (!this.sheetHeaderState.clickable()) return;
        if (this.aimOnceHandler != null) {
            this.aimOnceHandler.run();
        } else {
            log.info("Aim the project's sheet — no handler wired.");
        }
    }

    @FXML
    private void onConfig() {
        if (configHandler != null) {
            configHandler.run();
        } else {
            log.info("Configure project — no handler wired.");
        }
    }

    /** Reads the project folders again and reloads the header, counters and file table. */
    public void refresh() {
        // The wait, licence and held flags are read before showSheetHeader and before any row is
        // built, since both the header and the status badges depend on them.
        this.templatesWait = this.templatesWaitSource.get().orElse(null);
        this.sheetLicensed = this.maskSheetGate.allowsMaskSheet(this.project);
        // The sheet is held back only when the licence denies it and an approved sheet exists; a
        // missing licence alone does not count as held.
        this.maskSheetHeld = !this.sheetLicensed && this.maskSheetGate.hasApprovedMaskSheet(this.project);
        this.showSheetHeader();
        this.keptOriginals = this.archivedOriginals.get();
        ProjectSnapshotter.Snapshot snapshot = this.listing.snapshot(project);
        ByteCounters counts = new ByteCounters(
                snapshot.files().size(), snapshot.outputs().size(),
                snapshot.archived().size(), snapshot.pending().size());
        viewModel.setQueuedCount((int) counts.read());
        viewModel.setScanningCount((int) counts.written());
        viewModel.setReviewCount((int) counts.skipped());
        viewModel.setErrorCount((int) counts.total());

        // An empty project divides by 1 so the fractions stay at zero.
        long filesTotal = counts.read() + counts.written() + counts.skipped() + counts.total();
        // An empty project divides by 1 rather than 0, so every strip fraction stays at 0.0
        // instead of NaN; with 3 queued, 1 scanning, 4 for review and 2 errors the total is 10 and
        // the queued segment gets 0.3 of the track.
        double ft = filesTotal == 0 ? 1.0 : (double) filesTotal;
        todoFraction.set(counts.read() / ft);
        reviewFraction.set(counts.written() / ft);
        doneFraction.set(counts.skipped() / ft);
        errorFraction.set(counts.total() / ft);
        progressSummaryLabel.setText(counts.skipped() + " gotowe z " + filesTotal + " plików");

        timelinesByName = timelineStore.read(project);

        // The selection is read before the rows are replaced; replaceJobs would clear it.
        Object selectedKey = reorderable.selectedKey();
        String selectedFile = Optional.ofNullable(reviewTable.getSelectionModel().getSelectedItem())
                .map(BatchJobEntity::getFileName)
                .orElse(null);
        List<ProjectFileRecord> records = snapshot.records();
        // Input records whose stamp no longer matches the file on disk are dropped from the
        // records, so a file replaced while it waited shows without the old file's record.
        Set<String> replaced = replacedWhileWaiting(snapshot.files(), records);
        fileRecords = records.stream()
                .filter(record -> record.stage() != ProjectFileRecord.Stage.INPUT
                        || !replaced.contains(record.inputName()))
                .toList();
        // These caches are keyed by "state|name" and belong to one reading, so they are emptied
        // before fileRow fills pathByKey again.
        pathByKey.clear();
        coverageByKey.clear();
        updatedByKey.clear();
        List<BatchJobEntity> jobs = new ArrayList<>();
        // The input file the engine is working on shows as SCANNING.
        String scanningFile = viewModel.getNote();
        snapshot.files().forEach(p -> jobs.add(fileRow(p,
                p.getFileName().toString().equals(scanningFile)
                        ? BatchState.SCANNING : BatchState.PENDING)));
        snapshot.outputs().forEach(p -> jobs.add(fileRow(p, BatchState.AWAITING_REVIEW)));
        snapshot.archived().forEach(p -> jobs.add(fileRow(p, BatchState.DONE)));
        snapshot.pending().forEach(p -> jobs.add(fileRow(p, BatchState.ERROR)));
        rows = FileIndex.fromRecordsShownZoned(fileRecords, jobs.stream()
                .map(job -> new FileIndex.StateName(job.getState(), job.getFileName()))
                .toList(), this.zone);
        // The import stamps belong to the files listed before this refresh; from here on each
        // row's date and record come from the fresh reading.
        importedSinceRefresh.clear();
        // The rows are sorted by the index's order, so queue positions and the drag handles agree
        // with what the table shows.
        jobs.sort(rows.comparator(BatchJobEntity::getState, BatchJobEntity::getFileName));
        viewModel.replaceJobs(jobs);
        // The selection is restored by record key first, with the file name as the fallback,
        // because the row objects are rebuilt on every refresh.
        reorderable.select(selectedKey,
                job -> job.getFileName().equals(selectedFile));
        // This runs after replaceJobs so that the drawer compares its status against the new rows.
        followDrawer();
    }

    /**
     * Input names whose record's stamp no longer matches the file on disk, so
     * the file was replaced while waiting and the record is not shown for it.
     *
     * @param inputFiles the files in input/
     * @param records    the project's records
     * @return the input names whose records are skipped
     */
    private static Set<String> replacedWhileWaiting(List<Path> inputFiles,
                                                    List<ProjectFileRecord> records) {
        Map<String, ProjectFileRecord> inputRecordOf =
                ProjectFileRecord.holdersOfRows(records, ProjectFileRecord.Stage.INPUT);
        Set<String> skipped = new HashSet<>();
        for (Path file : inputFiles) {
            String name = file.getFileName().toString();
            ProjectFileRecord record = inputRecordOf.get(name);
            if (record != null && record.inputStamp() != null
                    && InputFileStamp.isAnotherFile(record.inputStamp(), InputFileStamp.stampOf(file))) {
                skipped.add(name);
            }
        }
        return skipped;
    }

    /**
     * @param job the displayed row
     * @return the record id of the row, or null for a row without a record
     */
    private String recordIdOf(BatchJobEntity job) {
        ProjectFileRecord record = recordFor(job);
        return record == null ? null : record.id();
    }

    /**
     * A handle on a displayed file: its record id, or its folder and name when it has no record.
     *
     * @param recordId the row's record id, or null
     * @param folder the row's folder
     * @param name the file name
     */
    private record FileKey(String recordId, ProjectFileRecord.Stage folder, String name) {
    }

    private FileKey keyOf(BatchJobEntity job) {
        return new FileKey(recordIdOf(job), job.getState().indexStage(), job.getFileName());
    }

    /**
     * Finds the handle's file in the table as it is now.
     *
     * @param key the handle
     * @return the row, or {@link Optional#empty()} when it is gone
     */
    private Optional<BatchJobEntity> fileOf(FileKey key) {
        // A row with a record is found by its id, even if it has since changed folder; a row
        // without a record is found by its folder and name.
        Predicate<BatchJobEntity> matches = key.recordId() != null
                ? job -> key.recordId().equals(recordIdOf(job))
                : job -> job.getState().indexStage() == key.folder()
                && job.getFileName().equals(key.name());
        return viewModel.getJobsView().stream().filter(matches).findFirst();
    }

    /**
     * Acts on the file a menu was opened for; if it is no longer listed, does
     * nothing and reads the list again.
     *
     * @param key handle captured when the menu opened
     * @param action what to do with the file
     */
    private void actOnFile(FileKey key, Consumer<BatchJobEntity> action) {
        Optional<BatchJobEntity> current = fileOf(key);
        if (current.isPresent()) {
            action.accept(current.get());
            return;
        }
        // A menu whose file is gone does nothing, and the list is read again so the table stops
        // showing the stale row.
        log.info("File {} of project {} is no longer listed; its menu entry did nothing and the list is read again.",
                key.name(), project.id());
        refresh();
    }

    /**
     * The reorder decision for the named row, shared by the drag and the menu.
     *
     * @param recordId the record id of the row
     * @return the decision
     */
    private ReorderDecision decideMove(String recordId) {
        var table = reviewTable.getItems();
        // Positioned rows are assumed to come first in the table; the search stops at that count,
        // so a record shown after them gets index -1.
        int positioned = (int) table.stream()
                .filter(job -> this.queuePositionOf(job) != null).count();
        int index = -1;
        // A null record id never matches, leaving the index at -1 for a row that has no record.
        for (int shown = 0; recordId != null && shown < positioned; shown++) {
            if (recordId.equals(recordIdOf(table.get(shown)))) {
                index = shown;
                break;
            }
        }
        // The search text is passed along, so the decision can refuse reordering while the list is
        // filtered.
        return ReorderDecision.decide(
                ReorderDecision.Subject.FILES,
                this.searchField.getText(), index, positioned,
                false);
    }

    /**
     * Moves one file a single step.
     *
     * @param recordId the record id of the row
     * @param move the step to take
     */
    private void moveFile(String recordId, ListMove move) {
        moveFile(recordId, move, 1);
    }

    private void moveFile(String recordId, ListMove move, int steps) {
        // The same decision that enables the menu entries and the drag is checked again here,
        // because a move can be requested after the list changed.
        if (!decideMove(recordId).allows(move)) {
            return;
        }
        // Only rows that have a record id are sent along, so the queue can tell which records are
        // still listed when it writes the move.
        Set<String> liveRecordIds = viewModel.getJobsView().stream()
                .map(this::recordIdOf).filter(Objects::nonNull).collect(Collectors.toSet());
        moves.request(recordId, move, steps, liveRecordIds);
        this.rowDrag.refreshHandles();
    }

    /**
     * Shows a settled move write and refreshes the drag handles.
     *
     * @param impact the outcome of the write
     */
    private void moveWritten(FileMoveQueue.Outcome impact) {
        try {
            showWritten(impact);
        } finally {
            // The drag handles are refreshed even when showing the outcome throws, so a drag is
            // never left locked by a busy queue.
            this.rowDrag.refreshHandles();
        }
    }

    private void showWritten(FileMoveQueue.Outcome impact) {
        if (impact instanceof FileMoveQueue.Moved applied) {
            // While more writes are queued, only re-sort in memory; the last one reads the folders again.
            if (moves.moreToWrite()) {
                showOrder(applied.order());
            } else {
                refresh();
            }
            // The moved row is shown after the rows are re-sorted or refreshed, so it is found at
            // its new place.
            reorderable.showMoved(applied.recordId());
        } else if (impact instanceof FileMoveQueue.Failed refused) {
            moveFailed.accept(refused.cause());
        } else if (impact instanceof FileMoveQueue.AtEdge) {
            // An AtEdge outcome changes nothing, so a refresh is needed only once no other write
            // is still queued.
            if (!moves.moreToWrite()) {
                refresh();
            }
        } else {
            // Any outcome other than Moved, Failed or AtEdge is treated as NotMoved here; a new
            // outcome type would fail this cast.
            log.info("File {} of project {} did not move: its record is gone or deleted since the list was shown.",
                    ((FileMoveQueue.NotMoved) impact).recordId(), project.id());
            refresh();
        }
    }

    /**
     * Re-sorts the shown rows in memory by the written order, without reading the folders.
     *
     * @param order the records in their new order
     */
    private void showOrder(List<ProjectFileRecord> order) {
        rows = rows.withOrder(order);
        List<BatchJobEntity> byOrder = new ArrayList<>(viewModel.getJobsView());
        byOrder.sort(rows.comparator(BatchJobEntity::getState, BatchJobEntity::getFileName));
        viewModel.replaceJobs(byOrder);
    }

    /** Leaves this view. */
    private final Runnable onBack;

    /** The id of the shown project. */
    public String getProjectId() {
        return project.id();
    }

    /** Whether the page is on a scene. */
    public boolean isInWindow() {
        return rootPane.getScene() != null;
    }

    /** Snapshot of progress for the file currently being scanned. */
    private PageProgress fileProgress() {
        return new PageProgress(
                viewModel.getNote(), viewModel.getReviewedCount(), viewModel.getSkippedCount());
    }

    /**
     * Updates the progress of the file being scanned. A new file reads the
     * folders again; a new step on the same file only repaints the rows and
     * the open drawer.
     */
    public void setFileProgress(FileStep step, String fileName, int page, int total) {
        // Comparing against the note makes any new file name, including the first one after
        // clearing, count as a change.
        boolean fileChanged = !fileName.equals(viewModel.getNote());
        boolean stepChanged = step != viewModel.getStep();
        viewModel.setNote(fileName);
        viewModel.setStep(step);
        viewModel.setReviewedCount(page);
        viewModel.setSkippedCount(total);
        // A new file moves rows between PENDING and SCANNING, so the folders are read again; a new
        // step on the same file only repaints.
        if (fileChanged) {
            refresh();
        } else if (stepChanged) {
            reviewTable.refresh();
            followDrawer();
        }
    }

    /** Clears the scan progress. */
    public void clearFileProgress() {
        // Progress is cleared only once; an empty note means there is nothing to clear, so no
        // extra refresh runs.
        if (!viewModel.getNote().isEmpty()) {
            viewModel.setNote("");
            viewModel.setReviewedCount(0);
            viewModel.setSkippedCount(0);
            refresh();
        }
    }

    /** Rebuilds the open drawer when its file's status has changed. */
    private void followDrawer() {
        // The drawer is rebuilt only when its file has a record, is still listed and its status
        // has changed.
        if (drawerRecordId == null || !fileDrawer.isShowing()) {
            return;
        }
        viewModel.getJobsView().stream()
                .filter(j -> drawerRecordId.equals(recordIdOf(j)))
                .findFirst()
                .filter(job -> !drawerStatus(job).equals(this.drawerStatus))
                .ifPresent(job -> fileDrawer.replace(drawerContent(job)));
    }

    /** Creates one row model for a file in a folder and remembers its path. */
    private BatchJobEntity fileRow(Path path, BatchState state) {
        // The path is remembered under "state|name", so the same name in two folders keeps two
        // paths.
        String name = path.getFileName().toString();
        pathByKey.put(state + "|" + name, path);
        return BatchJobEntity.builder()
                .fileId(name)
                .fileName(name)
                .state(state)
                .build();
    }

    /** The row's last-updated date, cached until the next refresh. */
    private FileDate resolveWhen(BatchJobEntity job) {
        // A missing date is cached as an empty Optional, so a row with no date is not resolved
        // again on every repaint.
        return updatedByKey.computeIfAbsent(
                job.getState() + "|" + job.getFileName(),
                key -> Optional.ofNullable(updatedOf(job))).orElse(null);
    }

    /** The date a file carries in its current state. */
    private FileDate updatedOf(BatchJobEntity job) {
        ProjectFileRecord record = recordFor(job);
        // A PENDING file imported since the last refresh dates from its import stamp.
        String justImported = job.getState() == BatchState.PENDING
                ? importedSinceRefresh.get(job.getFileName()) : null;
        return justImported != null
                ? fileDates.parseDate(justImported)
                : fileDates.dateFor(job.getState(), record, timelineByName(record));
    }

    private FileTimeline timelineByName(ProjectFileRecord record) {
        return record == null ? null : timelinesByName.get(record.inputName());
    }

    /** Matches rows by the file-name search text. */
    private static Predicate<BatchJobEntity> nameMatches(String text) {
        TextFilter filter = TextFilter.create(text);
        return job -> filter.matches(job.getFileName());
    }

    /**
     * Per-row action cell: the inline links the row's {@link FileActions}
     * allow, and an overflow menu with the reorder entries, details, retry
     * and delete. Menu entries act on the row the menu was opened for.
     */
    private final class ReviewActionCell extends TableCell<BatchJobEntity, Void> {
        private final Hyperlink reviewLink = new Hyperlink("Zweryfikuj");
        private final Hyperlink openLink = new Hyperlink("Otwórz");
        private final Hyperlink aimLink = new Hyperlink("Dopasuj");
        private final Hyperlink retryLink = new Hyperlink("Ponów");
        private final MenuItem details = DrawerOverflowMenu.item("Szczegóły pliku", "fas-info-circle");
        private final MenuItem retry = DrawerOverflowMenu.item("Przetwórz ponownie", "fas-redo");
        private final MenuItem delete = DrawerOverflowMenu.dangerItem("Usuń", "fas-trash", MenuShortcut.DELETE);
        /** The row the menu was opened for. */
        private final OpenedRow<BatchJobEntity, FileKey> opened =
                new OpenedRow<>(this, ProjectController.this::keyOf);
        /** The reorder entries, decided against the opened row. */
        private final ReorderMenu reorder = ReorderMenu.forRow(
                        () -> opened.key().map(ProjectController.FileKey::recordId),
                        ProjectController.this::decideMove,
                        ProjectController.this::moveFile);
        private final Button overflow = DrawerOverflowMenu.of(reorder.followedBy(List.of(
                                details, retry, new SeparatorMenuItem(),
                                delete)), this::rememberOpened);
        private final HBox box = new HBox(2, reviewLink, aimLink, openLink, retryLink, overflow);

        private ReviewActionCell() {
            getStyleClass().addAll("action-cell", "cell-last");
            // Clicks on the cell do not reach the row's click handler.
            setOnMouseClicked(Event::consume);
            reviewLink.getStyleClass().add("row-link");
            reviewLink.setTooltip(new Tooltip("Zweryfikuj i zanonimizuj plik"));
            reviewLink.setOnAction(e -> {
                reviewLink.setVisited(false);
                withRow(openForReview);
            });
            openLink.getStyleClass().add("row-link");
            openLink.setOnAction(e -> {
                openLink.setVisited(false);
                withRow(this::openFinishedFile);
            });
            aimLink.getStyleClass().add("row-link");
            aimLink.setOnAction(e -> {
                aimLink.setVisited(false);
                withRow(aimAndApprove);
            });
            retryLink.getStyleClass().add("row-link");
            retryLink.setTooltip(new Tooltip("Przetwórz ponownie — plik wraca do kolejki"));
            retryLink.setOnAction(e -> {
                retryLink.setVisited(false);
                withRow(ProjectController.this::retryFile);
            });
            retry.setOnAction(e -> withOpened(ProjectController.this::retryFile));
            details.setOnAction(e -> withOpened(ProjectController.this::openFileDrawer));
            delete.setOnAction(e -> withOpened(ProjectController.this::confirmDelete));
        }

        /** Hands over the row under this cell, if any. */
        private void withRow(Consumer<BatchJobEntity> action) {
            BatchJobEntity job = OpenedRow.rowUnder(this);
            if (job != null) {
                action.accept(job);
            }
        }

        /** Hands over the row the menu was opened for, if it is still listed. */
        private void withOpened(Consumer<BatchJobEntity> action) {
            opened.key().ifPresent(file -> actOnFile(file, action));
        }

        /** Remembers the row the menu opens for and updates the menu entries. */
        private void rememberOpened() {
            this.opened.remember();
            followOpened();
        }

        /** Updates the menu entries for the opened row. */
        private void followOpened() {
            reorder.refresh();
            opened.key().flatMap(ProjectController.this::fileOf).ifPresent(job -> {
                var fresh = decideFileActions(job, ProjectController.this.recordFor(job));
                // Reading the actions again when the menu opens keeps its entries in step with the
                // row as it is now, not as it was first drawn.
                retry.setVisible(!(fresh.reprocess() instanceof RetryOption.RequeueRetry));
                retry.setDisable(fresh.reprocess() instanceof RetryOption.CustomRetry);
                delete.setDisable(!(fresh.target() instanceof RowTarget.PrimaryTarget));
            });
        }

        /** Opens a finished file's record, if it has one. */
        private void openFinishedFile(BatchJobEntity job) {
            ProjectFileRecord record = ProjectController.this.recordActedOn(job);
            if (record == null) {
                log.info("No index record for the finished {}; nothing to preview.", job.getFileName());
                return;
            }
            ProjectController.this.openFinished.accept(record);
        }

        @Override
        protected void updateItem(Void item, boolean empty) {
            super.updateItem(item, empty);
            // When the open menu's row is redrawn, its entries are updated with it.
            if (DrawerOverflowMenu.isOpen(overflow)) {
                followOpened();
            }
            BatchJobEntity job = OpenedRow.rowUnder(this);
            if (empty || job == null) {
                setGraphic(null);
                return;
            }
            var actions = ProjectController.this.decideFileActions(
                    job, ProjectController.this.recordFor(job));
            boolean canReview = actions.primaryAction() == FilePrimaryAction.REVIEW;
            reviewLink.setVisible(canReview);
            reviewLink.setManaged(canReview);
            boolean canAim = actions.primaryAction() == FilePrimaryAction.AIM;
            aimLink.setVisible(canAim);
            aimLink.setManaged(canAim);
            // Only a PrefixSuffix check sets the aim link's text; otherwise the cell keeps
            // whatever text it last showed.
            if (actions.check() instanceof FileNameCheck.PrefixSuffix named) {
                aimLink.setText(named.prefix());
                aimLink.setTooltip(new Tooltip(named.suffix()));
            }
            boolean canOpen = actions.primaryAction() == FilePrimaryAction.OPEN;
            openLink.setVisible(canOpen);
            openLink.setManaged(canOpen);
            if (canOpen) {
                // The open link is enabled only when the row has no retry target; a named target's
                // reason becomes its tooltip.
                openLink.setDisable(!(actions.retry()
                        instanceof RetryTarget.NoRetryTarget));
                openLink.setTooltip(actions.retry()
                        instanceof RetryTarget.NamedRetryTarget named
                        ? new Tooltip(named.label())
                        : new Tooltip("Zobacz, co wykryto, i w razie "
                                + "potrzeby cofnij plik do edycji"));
            }
            boolean canRetry = !(actions.reprocess() instanceof RetryOption.RequeueRetry);
            retryLink.setVisible(canRetry);
            retryLink.setManaged(canRetry);
            retryLink.setDisable(actions.reprocess() instanceof RetryOption.CustomRetry);
            setGraphic(box);
        }
    }

    /** Last-updated cell: the row's date, or a scan bar for the file being scanned. */
    private final class UpdatedCell extends TableCell<BatchJobEntity, BatchJobEntity> {
        private final Region fill = new Region();
        private final HBox track = new HBox(fill);
        private final Label pages = new Label();
        private final HBox scanBox;

        private UpdatedCell() {
            getStyleClass().add("cell-centred");
            fill.getStyleClass().add("row-scan-fill");
            track.getStyleClass().add("row-scan-track");
            HBox.setHgrow(track, Priority.ALWAYS);
            fill.setMinWidth(0);
            fill.prefWidthProperty().bind(track.widthProperty().multiply(progressFraction));
            fill.maxWidthProperty().bind(track.widthProperty().multiply(progressFraction));
            pages.getStyleClass().add("row-scan-pages");
            pages.textProperty().bind(progressPagesText);
            scanBox = new HBox(8, track, pages);
            scanBox.setAlignment(Pos.CENTER);
        }

        @Override
        protected void updateItem(BatchJobEntity job, boolean empty) {
            super.updateItem(job, empty);
            if (empty || job == null) {
                setText(null);
                setGraphic(null);
                return;
            }
            if (job.getState() == BatchState.SCANNING) {
                setText(null);
                setGraphic(scanBox);
            } else {
                setGraphic(null);
                setText(fileDates.formatDate(resolveWhen(job)));
            }
        }
    }

    /** Status column: the row's status badge. */
    private final class StatusBadgeCell extends TableCell<BatchJobEntity, BatchState> {
        private StatusBadgeCell() {
            getStyleClass().add("cell-centred");
        }

        @Override
        protected void updateItem(BatchState item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setGraphic(null);
                return;
            }
            boolean pendingAim = item == BatchState.PENDING
                    && awaitsAimingByHand()
                    && needsAiming(cellJob());
            setGraphic(BatchStatusBadge.pill(viewModel.processingStatus(
                    item, pendingAim, templatesWait, maskSheetHeld)));
        }

        /** The row this cell draws, when it has one. */
        private BatchJobEntity cellJob() {
            int index = getIndex();
            // The cell is a status cell, so its row is looked up by index, and an index outside
            // the items yields null.
            return (index >= 0 && index < getTableView().getItems().size())
                    ? getTableView().getItems().get(index) : null;
        }
    }

    /** Whether the project's configuration awaits aiming. */
    private boolean awaitsAimingByHand() {
        return project != null && project.config().awaitsAiming();
    }

    /**
     * Whether a row still needs aiming, read from the rows' index.
     *
     * @param job the row, or {@code null}
     * @return {@code true} when the row still needs aiming
     */
    private boolean needsAiming(BatchJobEntity job) {
        return job != null && rows.isEditable(job.getState(), job.getFileName());
    }

    /** Row activation: review for a file awaiting review, the detail drawer for everything else. */
    private void openOrShow(BatchJobEntity job) {
        if (job.getState() == BatchState.AWAITING_REVIEW) {
            openForReview.accept(job);
        } else {
            openFileDrawer(job);
        }
    }

    /** Shows the file detail drawer for one row (see {@link FileDetailContent}). */
    private void openFileDrawer(BatchJobEntity job) {
        fileDrawer.show(drawerContent(job));
    }

    /** Builds the drawer's content for a row and remembers what it was built from. */
    private Node drawerContent(BatchJobEntity job) {
        ProjectFileRecord record = recordFor(job);
        FileDetailContent.Texts texts = new FileDetailContent.Texts(
                fileSize(job),
                fileDates.formatDate(fileDates.scanDate(record)),
                fileDates.formatDate(fileDates.editDate(record, timelineByName(record))),
                errorReason(job));
        this.drawerRecordId = record == null ? null : record.id();
        this.drawerStatus = drawerStatus(job);
        return fileDetailContent.build(job, record, texts, decideFileActions(job, record),
                drawerStatus);
    }

    /** The status the drawer is built over; {@link #followDrawer} rebuilds when it changes. */
    private ProgressInfo drawerStatus(BatchJobEntity job) {
        // The drawer's status ignores pending aiming, so only a change in state, wait or held
        // sheet rebuilds it.
        return viewModel.processingStatus(job.getState(), false, templatesWait, maskSheetHeld);
    }

    /** The failure reason stored for an ERROR file, or {@code null}. */
    private String errorReason(BatchJobEntity job) {
        if (job.getState() != BatchState.ERROR) return null;
        Path path = pathByKey.get(job.getState() + "|" + job.getFileName());
        // An ERROR file's stored text is read as its failure reason; a row with no remembered path
        // has none.
        return path == null ? null : storageService.read(path).orElse(null);
    }

    /** The row's coverage, cached until the next refresh. */
    private FileCoverage coverageOf(BatchJobEntity job) {
        return coverageByKey.computeIfAbsent(
                job.getState() + "|" + job.getFileName(),
                key -> FileCoverage.forFile(job.getState(), job.getFileName(), recordFor(job)));
    }

    /**
     * The index record a file operation acts on, or null — always null for a
     * file imported since the last refresh.
     */
    private ProjectFileRecord recordActedOn(BatchJobEntity job) {
        if (addedSinceTheReading(job)) {
            return null;
        }
        // The record comes from the last reading's records, excluding those replaced while
        // waiting.
        return ProjectFileRecord.holderOfRow(fileRecords, job.getState().indexStage(), job.getFileName()).orElse(null);
    }

    /**
     * @param job the row
     * @return whether the row is a PENDING file imported since the last refresh
     */
    private boolean addedSinceTheReading(BatchJobEntity job) {
        return job.getState() == BatchState.PENDING && this.importedSinceRefresh.containsKey(job.getFileName());
    }

    private ProjectFileRecord recordFor(BatchJobEntity job) {
        return rows.find(job.getState(), job.getFileName()).orElse(null);
    }

    /**
     * @param job the displayed file
     * @return the file's queue position, or {@code null} when it has none
     */
    private Integer queuePositionOf(BatchJobEntity job) {
        return rows.positionOf(job.getState(), job.getFileName()).orElse(null);
    }

    /** Human-readable file size for the detail drawer, or "—" when it cannot be read. */
    private String fileSize(BatchJobEntity job) {
        Path path = pathByKey.get(job.getState() + "|" + job.getFileName());
        if (path == null) {
            return "—";
        }
        try {
            return ByteSizes.format(Files.size(path));
        } catch (IOException e) {
            log.warn("Could not read the size of {}; leaving the drawer's size blank.", path, e);
            return "—";
        }
    }

    private String displayMode(String raw) {
        // Only the anonymization mode gets a display name; any other mode shows its raw name.
        return ProtectionMode.ANONYMIZATION.name().equals(raw) ? "Anonimizacja" : raw;
    }
}
