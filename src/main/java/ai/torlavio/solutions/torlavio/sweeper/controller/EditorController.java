package ai.torlavio.solutions.torlavio.sweeper.controller;

import ai.torlavio.solutions.torlavio.sweeper.app.masksheet.MaskSheetDrawTableActions;
import ai.torlavio.solutions.torlavio.sweeper.app.masksheet.MaskSheetDrawTableController;
import ai.torlavio.solutions.torlavio.sweeper.app.masksheet.MaskSheetRectListController;
import ai.torlavio.solutions.torlavio.sweeper.pdf.PdfPageRenderer;
import ai.torlavio.solutions.torlavio.sweeper.config.MaskingSettings;
import ai.torlavio.solutions.torlavio.sweeper.config.TextFormatRules;
import ai.torlavio.solutions.torlavio.sweeper.controller.action.ActionHistoryController;
import ai.torlavio.solutions.torlavio.sweeper.controller.control.NodeGroupController;
import ai.torlavio.solutions.torlavio.sweeper.controller.document.FileDropHandler;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.EditorDocumentToolsController;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.EditorExports;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.EditorLayout;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.EditorNavPaneController;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.EditorPageNavRailController;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.EditorPanelContext;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.EditorShortcuts;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.EditorStatusBarController;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.EditorSummaryPaneController;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.EditorTemplatesPaneController;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.EditorToolbarController;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.EditorWordSearchPaneController;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.ScreenNotices;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.WarningAction;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.DocumentArchiver;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.DocumentViewFlow;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.EditorNotices;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.OverlayRenderer;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.TextPreviewFlow;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.UnsavedChangesGuard;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.ViewSlots;
import ai.torlavio.solutions.torlavio.sweeper.controller.interaction.BoxCreationController;
import ai.torlavio.solutions.torlavio.sweeper.controller.viewport.ContinuousViewport;
import ai.torlavio.solutions.torlavio.sweeper.controller.viewport.EditorZoom;
import ai.torlavio.solutions.torlavio.sweeper.controller.viewport.PointOnPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.entity.UnmaskedPart;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.AimedPlan;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.EmptyBehaviour;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.RectScope;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.OutputNaming;
import ai.torlavio.solutions.torlavio.sweeper.service.document.LoadedDocument;
import ai.torlavio.solutions.torlavio.sweeper.service.document.PdfDocumentResult;
import ai.torlavio.solutions.torlavio.sweeper.service.document.TextDocument;
import ai.torlavio.solutions.torlavio.sweeper.service.setting.EditorSettingsHolder;
import ai.torlavio.solutions.torlavio.sweeper.service.setting.EditorSettingsService;
import ai.torlavio.solutions.torlavio.sweeper.service.scan.ScanRefusedException;
import ai.torlavio.solutions.torlavio.sweeper.service.match.ActionFinder;
import ai.torlavio.solutions.torlavio.sweeper.service.box.BoxActionHandler;
import ai.torlavio.solutions.torlavio.sweeper.service.box.CoordinateMapper;
import ai.torlavio.solutions.torlavio.sweeper.service.box.ScreenRect;
import ai.torlavio.solutions.torlavio.sweeper.service.engine.ServiceContainer;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.LeftoverKeeper;
import ai.torlavio.solutions.torlavio.sweeper.ui.EncodingChoiceMenu;
import ai.torlavio.solutions.torlavio.sweeper.ui.UnmaskedPartsBar;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.Action;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.ActionCommand;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.ActionType;
import ai.torlavio.solutions.torlavio.sweeper.ui.dialog.EditorDialogs;
import ai.torlavio.solutions.torlavio.sweeper.ui.docview.DocumentViewPane;
import ai.torlavio.solutions.torlavio.sweeper.ui.menu.AnnotationContextMenuBuilder;
import ai.torlavio.solutions.torlavio.sweeper.ui.menu.HereOrEverywhere;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.LeftoverCard;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.QuestionCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.TrackedChangesCard;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.UnsavedDocumentCard;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.Overlay;
import ai.torlavio.solutions.torlavio.sweeper.ui.preview.DocumentPreviewView;
import ai.torlavio.solutions.torlavio.sweeper.ui.settings.HistorySettingsHost;
import ai.torlavio.solutions.torlavio.sweeper.ui.settings.SettingsDialog;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.AppMode;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.AnnotationBox;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.BoxEntry;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentActivity;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentEditorModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet.AnnotationSettings;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.SweeperViewModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.Notice;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.templatesummary.TraceFlags;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet.AnnotationRow;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.SaveWarnings;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.SaveNotices;
import ai.fenvavio.documents.formats.txt.TxtReadOption;

import com.torlavio.cerbers.scanner.Settings;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Editor screen for one open document; wires the specialised sub-controllers and flows together.
 */
@Slf4j
public class EditorController {

    /**
     * Status message shown when a scan completes.
     */
    private static final String SCAN_FINISHED_MESSAGE = "Skanowanie zakończone";

    @FXML
    private StackPane rootPane;
    @FXML
    private StackPane dropOverlay;
    @FXML
    private StackPane saveVeil;      // whole-window veil shown during save
    @FXML
    private Pane openShield;        // full-window transparent shield while a document loads
    @FXML
    private StackPane openVeil;      // veil (spinner + message) while a document opens from history
    @FXML
    private Label openVeilLabel;
    @FXML
    private ScrollPane scrollPane;
    @FXML
    private StackPane documentStack;
    @FXML
    private HBox encodingBar;
    @FXML
    private Label encodingBarLabel;
    @FXML
    private MenuButton encodingBarChoice;
    @FXML
    private HBox unmaskedPartsBar;
    @FXML
    private Label unmaskedPartsBarLabel;
    @FXML
    private Button unmaskedPartsBarClose;
    @FXML
    private Button unmaskedPartsBadge;
    @FXML
    private Pane pageColumn;
    @FXML
    private BorderPane editorFrame;

    private EditorToolbarController toolbarRowController;
    private EditorDocumentToolsController documentToolsController;
    @FXML
    private EditorPageNavRailController pageNavRailController;
    private EditorStatusBarController statusBarRowController;
    @FXML
    private EditorNavPaneController treeViewPaneController;

    @FXML
    private SplitPane splitPane;
    @FXML
    private VBox treeViewPane;
    @FXML
    private VBox settingsPane;
    @FXML
    private VBox maskSheetRectListPane;
    @FXML
    private MaskSheetRectListController maskSheetRectListPaneController;
    @FXML
    private VBox maskSheetDrawTablePane;
    @FXML
    private MaskSheetDrawTableController maskSheetDrawTablePaneController;
    /**
     * Count of current right-sidebar holders. The sidebar stays locked while this is above zero.
     */
    private int rightSidebarLocks;
    @FXML
    private VBox miniSidebar;
    @FXML
    private StackPane sidebarContentPane;
    @FXML
    private StackPane rightSidebarContentPane;
    @FXML
    private VBox rightSummaryPane;
    @FXML
    private Button expandRightSidebarBtn;
    @FXML
    private VBox rightSearchPane;
    @FXML
    private VBox rightTemplatesPane;
    @FXML
    private EditorSummaryPaneController rightSummaryPaneController;
    @FXML
    private EditorWordSearchPaneController rightSearchPaneController;
    @FXML
    private EditorTemplatesPaneController rightTemplatesPaneController;
    @FXML
    private Button showRightSearchBtn;
    @FXML
    private Button showRightTemplatesBtn;
    @FXML
    private Label templatesUrgentBadge;
    @FXML
    private Label noPreviewLabel;

    @Getter
    private final PdfPageRenderer session = new PdfPageRenderer();
    @Setter
    private DocumentArchiver documentArchiver;
    @Setter
    private Consumer<Boolean> onDirtyChange;
    @Setter
    private Runnable onDocumentChanged;
    @Setter
    private Runnable onDrawnRectanglesChanged;
    @Setter
    private Runnable onDocumentReady;
    @Setter
    private Function<BoxAnnotation, HereOrEverywhere> maskSheetBoxRejection;
    @Setter
    private HistorySettingsHost historySettings;

    // View model
    @Getter
    private final SweeperViewModel viewModel = new SweeperViewModel();

    // Group code node controllers together to be easier disabled if necessary
    private final NodeGroupController nodeGroupController = new NodeGroupController();

    private final AnnotationSettings maskSheetDraft = new AnnotationSettings();
    /**
     * Stays false until enableMaskSheetDrawing; until then table refreshes are skipped.
     */
    private boolean maskSheetDrawingEnabled;

    // MVP Services
    private final ActionHistoryController actionHistoryController = new ActionHistoryController();
    private final ActionFinder annotationStateService = new ActionFinder();
    private final AnnotationContextMenuBuilder annotationContextMenuBuilder =
            new AnnotationContextMenuBuilder(annotationStateService, actionHistoryController);
    private final CoordinateMapper boxCoordinateService = new CoordinateMapper();
    private final BoxActionHandler boxWorkflowService = new BoxActionHandler(actionHistoryController);
    private final BoxCreationController boxCreationController = new BoxCreationController(actionHistoryController);
    private final MaskingSettings maskFormatSettings = new MaskingSettings();
    private final ServiceContainer documentEngine = new ServiceContainer(viewModel::getProfile);
    private final Preferences prefs = Preferences.userNodeForPackage(EditorController.class);
    private final EditorSettingsHolder editorPreferences = new EditorSettingsHolder(
            new EditorSettingsService(prefs, maskFormatSettings, documentEngine.getConfig()));
    private final BooleanProperty settingsNotSaved = new SimpleBooleanProperty();

    // One host per screen: dialogs open here, notices surface here, export states land here.
    private final EditorDialogs editorDialogs = new EditorDialogs(this::editorWindow,
            editorPreferences::getLastFolder, viewModel::getProfile, this::proposedOutputNaming);
    private final EditorNotices notices =
            new ScreenNotices(this::showMessage, this::exportOverlay, editorDialogs);
    private final EditorExports editorExports = new EditorExports(session,
            this::editorWindow, editorPreferences::getLastFolder, notices, this::exportOverlay,
            this::proposedOutputNaming, viewModel::getEdition);

    /**
     * Set later by wireExportOverlay. Until then every question that needs it refuses or declines.
     */
    private ModalOverlay exportOverlay;
    private OverlayRenderer overlayRenderer;
    private TextPreviewFlow textPreviewFlow;
    private DocumentViewFlow documentViewFlow;
    private DocumentViewPane documentView;
    private EditorZoom editorZoom;
    private ContinuousViewport viewport;

    /**
     * The canvas's own state. The document's view model is {@code editorState.viewModel()};
     * where it came from is {@code editorState.source()}.
     */
    private final DocumentEditorModel editorState =
            new DocumentEditorModel(new ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree(session.getEntity()));

    /**
     * Blocks the editor while a document opens from history; its delayed steps run on the FX thread.
     */
    private final ai.torlavio.solutions.torlavio.sweeper.viewmodel.HistoryBlocker historyOpening =
            new ai.torlavio.solutions.torlavio.sweeper.viewmodel.HistoryBlocker(editorState, EditorController::afterOnFxThread);

    /**
     * The progress card's state; its delayed steps run on the FX thread.
     */
    private final ai.torlavio.solutions.torlavio.sweeper.viewmodel.ProgressCard progressCard =
            new ai.torlavio.solutions.torlavio.sweeper.viewmodel.ProgressCard(editorState, EditorController::afterOnFxThread);
    private final ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.ScanFlow scanFlow =
            new ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.ScanFlow(session, editorState,
                    viewModel, documentEngine.getScanService(), documentEngine.getResourceService(),
                    () -> editorPreferences.getSettings().getPageCount());

    // Set by the host to refuse the anonymized-PDF save.
    private boolean savePdfDisabled;

    private final ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.HistoryArchiving historyArchiving =
            new ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.HistoryArchiving(editorState, () -> documentArchiver,
                    this::syncPageRotationsIntoEntity, new ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.HistoryArchiving.Feedback() {
                        @Override
                        public void saved(String message) {
                            showMessage(message);
                        }

                        @Override
                        public void filed(String message) {
                            showMessage(message, "far-check-circle");
                        }

                        @Override
                        public void failed(String heading, String detail) {
                            editorDialogs.showErrorWithDetail(heading, detail);
                        }
                    });

    /**
     * Masking of the saved output, built on the mask format settings; also handed out through {@link #masking()}.
     */
    private final ai.torlavio.solutions.torlavio.sweeper.service.anonymization.SettingsHolder masking =
            ai.torlavio.solutions.torlavio.sweeper.service.anonymization.SettingsHolder.create(maskFormatSettings);

    private final ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.AnonymizedSaveFlow saveFlow =
            new ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.AnonymizedSaveFlow(session, editorState, documentEngine.getAnonymizationService(),
                    masking.bind(editorPreferences, viewModel::getEdition),
                    new ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.AnonymizedSaveFlow.Screen(
                            editorDialogs, notices, leftoverChoice()), historyArchiving);

    private final ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.WorkSaveFlow workSaveFlow =
            new ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.WorkSaveFlow(session, editorState, historyArchiving, notices);

    private final ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.SaveRefusals hostSaveRefusals =
            new ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.SaveRefusals(editorState, notices);

    private final ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.SaveKeys saveKeys =
            new ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.SaveKeys(new ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.SaveKeys.Screen() {
                @Override
                public boolean keepsHistory() {
                    // Keeping history here means an archiver was handed in by the host.
                    return documentArchiver != null;
                }

                @Override
                public boolean refusesSave() {
                    return savePdfDisabled;
                }

                @Override
                public boolean cardIsUp() {
                    return !noCardIsUp();
                }

                @Override
                public void refuse(String line, Notice notice) {
                    notices.refusal(line, notice);
                }

                @Override
                public void saveWork() {
                    // A work save from the key needs no follow-up step.
                    workSaveFlow.save(() -> {
                    });
                }

                @Override
                public void savePdf() {
                    saveAnonymizedPdf();
                }
            });

    private final UnsavedChangesGuard unsavedGuard = new UnsavedChangesGuard(
            () -> documentArchiver != null,
            editorState::isSelected,
            editorState::isEnabled,
            workSaveFlow::save,
            this::askAboutUnsavedChanges);

    private final ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.DocumentOpenFlow openFlow = new ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.DocumentOpenFlow(
                    session, editorState, viewModel, documentEngine.getDocumentService(), editorPreferences::setLastFolder, notices,
                    new ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.DocumentOpenFlow.Handlers(
                            this::discardOpenDocument, this::resetTextViews,
                            this::applyLoadedDocument, this::showReviewedDocument, this::scanAndRender));

    private FileDropHandler fileDropHandler;
    private boolean inputPaused;

    /**
     * One listener for the state of every annotation; it schedules a single re-render.
     */
    private final ChangeListener<BoxState> annotationStateListener = (obs, oldState, newState) -> scheduleAnnotationRefresh();

    /** Guard dropping repaints that pile up while several annotations change state at once. */
    private boolean annotationRefreshScheduled = false;

    private EditorLayout editorLayout;

    /**
     * Set by the host while another undo/redo stack takes over the toolbar and the shortcuts;
     * null while the screen's own history answers them.
     */
    private UndoTakeover undoTakeover;

    /** The undo and redo steps of a stack that takes over from the screen's own history. */
    public record UndoTakeover(Runnable undo, Runnable redo) {}

    {
        // Set in an instance initializer because openFlow is a field built before the constructor
        // body, and the method reference needs this.
        openFlow.setChangesQuestion(this::askAboutChanges);
    }

    @FXML
    public void initialize() {
        // Order matters. wireCanvas builds the overlay renderer and flows that wireViewport,
        // wirePanels and wireModeGating use. wireViewport creates the viewport that updateUIState
        // reads. wireLayout creates the layout that wireTemplates may collapse.
        wirePreferencesAndDirtyTracking();
        wireFileDrop();
        wireKeysHeldOff();
        wireSaveVeil();
        wireOpenVeil();
        wireCanvas();
        wireViewport();
        wireModeGating();
        wirePanels();
        wireLayout();
        wireTemplates();
        wireEncodingBar();
    }

    // UNCERTAIN BAR ================================================================

    /**
     * Wires the bar that offers reading the file in another encoding, and the unmasked-parts bar.
     */
    private void wireEncodingBar() {
        EncodingChoiceMenu.wireUncertainBar(encodingBar, encodingBarLabel, editorState);
        EncodingChoiceMenu.wire(encodingBarChoice, editorState, this::reopenInEncoding);
        wireUnmaskedPartsBar();
    }

    /**
     * Wires the bar and the badge that tell which parts of the document stay unmasked.
     */
    private void wireUnmaskedPartsBar() {
        UnmaskedPartsBar.wire(new UnmaskedPartsBar.Controls(unmaskedPartsBar,
                        unmaskedPartsBarLabel, unmaskedPartsBarClose, unmaskedPartsBadge),
                editorState, viewModel.editionProperty());
    }

    private void wirePreferencesAndDirtyTracking() {
        // Preferences are loaded before the enabled flag is read from them, and registered only
        // after, so the first load does not report itself as a change.
        editorPreferences.load();
        editorState.setEnabled(editorPreferences.getSettings().isOpenAfterExport());
        editorPreferences.register();

        actionHistoryController.setOnChanged(this::historyChanged);

        // Tell the host whenever the dirty flag flips.
        editorState.selected().addListener((obs, wasDirty, isDirty) -> {
            // The host is told on every flip, both to dirty and back to clean. A host that sets no
            // callback is simply not told.
            if (onDirtyChange != null) onDirtyChange.accept(isDirty);
        });
    }

    /**
     * Opens a dropped file after asking about unsaved changes.
     *
     * @see FileDropHandler
     */
    private void wireFileDrop() {
        // Every file is accepted onto the drop overlay. The choice of which file opens is made
        // only in fileToOpen.
        fileDropHandler = new FileDropHandler(
                rootPane,
                dropOverlay,
                file -> true,
                drop -> fileToOpen(drop.supported(), openFlow::opens, openFlow::isSupportedForOpen)
                        .ifPresent(this::openAfterAskingAboutUnsavedChanges),
                this::takesInput
        );
    }

    /**
     * Picks the dropped file to open: the first one the open flow opens, else the first of a
     * type opened here, else the first one dropped.
     */
    static Optional<File> fileToOpen(List<File> dropped, Predicate<File> opens, Predicate<File> ofATypeOpenedHere) {
        // This is a three-tier choice, so a drop that mixes types still opens something. An empty
        // drop gives an empty Optional and nothing opens.
        return dropped.stream()
                .filter(opens)
                .findFirst()
                .or(() -> dropped.stream()
                        .filter(ofATypeOpenedHere)
                        .findFirst())
                .or(() -> dropped.stream().findFirst());
    }

    /**
     * Whether input reaches the document right now: input is not paused, no card is up and
     * the editor is editable.
     */
    boolean takesInput() {
        return !inputPaused && noCardIsUp() && editorState.isEditable();
    }

    /**
     * Whether a step back or forth may run now. While the undo is taken over a host pause
     * does not hold it off.
     */
    private boolean takesSteps() {
        // While another stack owns undo, a host pause set through pauseInput does not block the
        // steps. A card or a non-editable editor still blocks them.
        return undoTakeover != null
                ? noCardIsUp() && editorState.isEditable()
                : takesInput();
    }

    /**
     * Holds keys off the document while a card is up or the editor blocks; releases and Tab
     * pass, and so do the save keys while they are taken.
     */
    private void wireKeysHeldOff() {
        rootPane.addEventFilter(KeyEvent.ANY, event -> {
            // Events pass untouched when no card is up and nothing blocks, and key releases and
            // Tab always pass. Letting releases through means a key pressed before a card appeared
            // still releases normally.
            if ((noCardIsUp() && !editorState.isBlocking()) || !isHeldOff(event)) {
                return;
            }
            // A save key pressed over a card, for example the card of a finished save, reaches the
            // shortcuts as long as the save keys are taken. Every other key press is consumed.
            if (EditorShortcuts.pressesASaveKey(event) && takesSaveKeys()) {
                return;
            }
            event.consume();
        });
    }

    /**
     * Whether a key event is held off: everything but key releases and Tab.
     */
    private static boolean isHeldOff(KeyEvent event) {
        // Only key presses and typed keys other than Tab are held off. Tab keeps focus moving
        // inside a card that is up.
        return event.getEventType() != KeyEvent.KEY_RELEASED && event.getCode() != KeyCode.TAB;
    }

    /**
     * Disables the editor frame while history blocks it or a document opens from history,
     * and shows the save veil while history blocks it and the progress card is not up.
     */
    private void wireSaveVeil() {
        // The frame is disabled while either history is blocking or a history open is in progress,
        // so no input reaches it during either.
        editorFrame.disableProperty().bind(editorState.historyBlockedProperty().or(historyOpening.blocked()));

        // The save veil shows only while history blocks and the progress card is hidden. When the
        // card is up it stands in for the veil.
        final BooleanBinding binding = editorState.historyBlockedProperty()
                .and(progressCard.visibleProperty().not());

        saveVeil.visibleProperty().bind(binding);
        saveVeil.managedProperty().bind(binding);
    }

    /**
     * Shows the open shield while the editor blocks, and the open veil with its message while
     * a document opens from history.
     */
    private void wireOpenVeil() {
        // The shield follows the general blocking binding and the veil follows only the history
        // open. A history open therefore shows both, and a plain load shows only the transparent
        // shield.
        openShield.visibleProperty().bind(editorState.blockingBinding());
        openShield.managedProperty().bind(editorState.blockingBinding());
        openVeil.visibleProperty().bind(historyOpening.blocked());
        openVeil.managedProperty().bind(historyOpening.blocked());
        openVeilLabel.textProperty().bind(historyOpening.message());
    }

    /** The blocker shown while a document opens from history. */
    public ai.torlavio.solutions.torlavio.sweeper.viewmodel.HistoryBlocker historyOpening() {
        return historyOpening;
    }

    /** Runs {@code action} on the FX thread after {@code delay}; the returned runnable cancels it. */
    private static Runnable afterOnFxThread(java.time.Duration delay, Runnable action) {
        // The java.time delay is turned into JavaFX millis: a 1.5 s delay becomes a 1500 ms pause.
        // The finish handler runs on the FX thread, and the returned stop cancels it before it
        // fires.
        final javafx.animation.PauseTransition transition =
                new javafx.animation.PauseTransition(javafx.util.Duration.millis(delay.toMillis()));
        transition.setOnFinished(event -> action.run());
        transition.play();
        return transition::stop;
    }

    /** Whether no overlay card shows over this screen. */
    private boolean noCardIsUp() {
        return !Overlay.anyShowingIn(rootPane.getScene());
    }

    // VIEWPORT & INTERACTION ======================================================

    /**
     * Refreshes the tree filters and the page after a change to the cover plan.
     */
    private void afterCoverPlanChange() {
        treeViewPaneController.refreshFilters();
        renderPage();
    }

    /**
     * What the host offers against a mask-sheet box, or {@code null} when the screen was
     * wired without sheet controls.
     */
    private HereOrEverywhere maskSheetDisableFor(AnnotationBox boxVM) {
        if (maskSheetBoxRejection == null) {
            log.warn("A mask-sheet box was right-clicked on a screen wired without sheet controls, "
                    + "so there is nothing to offer on it.");
            return null;
        }
        // The host decides what is offered against the box's annotation. A null return leaves
        // the menu without that offer.
        return maskSheetBoxRejection.apply(boxVM.annotation());
    }

    private void wireCanvas() {
        overlayRenderer = new OverlayRenderer(boxCoordinateService, session, editorState, viewModel);
        overlayRenderer.setClickHandler(boxVM -> {
            // A click on a box acts only in EDIT or PREVIEW mode. Other modes ignore it.
            if (viewModel.getMode() == AppMode.EDIT || viewModel.getMode() == AppMode.PREVIEW) {
                boxWorkflowService.applyAction(boxVM, editorState.viewModel());
                treeViewPaneController.refreshFilters();
                renderPage();
                // Focus in the tree is deferred to the next pulse, so it runs after the tree
                // filters refreshed above have rebuilt the items.
                Platform.runLater(() -> treeViewPaneController.focusBox(boxVM));
                showMessage("Box zmodyfikowany");
            }
        });

        annotationContextMenuBuilder.wireCoverPlanMenus(this::maskSheetDisableFor, this::afterCoverPlanChange);
        overlayRenderer.setContextMenuProvider(boxVM -> {
            // Canvases are created before the menu is built, since the menu's actions may need the
            // page canvases of this box.
            session.createMissingCanvases();
            return annotationContextMenuBuilder.build(boxVM, editorState.viewModel());
        });

        final DocumentPreviewView view = new DocumentPreviewView();
        this.documentView = new DocumentViewPane(ai.torlavio.solutions.torlavio.sweeper.service.editable.MaskingFormats.library());

        final ViewSlots slots = new ViewSlots(documentStack, scrollPane);
        this.textPreviewFlow = new TextPreviewFlow(view, session, editorState,
                slots.add(view.getNode()));

        this.documentViewFlow = new DocumentViewFlow(documentView, session,
                new DocumentViewFlow.Editor(editorState::viewModel, this::perform, slots.add(documentView.node()),
                        viewModel, masking));
    }

    /** Resets both text views. */
    private void resetTextViews() {
        textPreviewFlow.reset();
        documentViewFlow.reset();
    }

    private void wireViewport() {
        viewport = new ContinuousViewport(scrollPane, pageColumn, session, overlayRenderer,
                this::onRectangleDrawn);
        overlayRenderer.attachViewport(viewport);
        session.setEditorSide(new PdfPageRenderer.EditorSide() {
            @Override
            public void commitTyping() {
                // A field being typed in hands on its value when it loses the focus.
                rootPane.requestFocus();
            }

            @Override
            public void syncPageRotationsIntoEntity() {
                EditorController.this.syncPageRotationsIntoEntity();
            }

            @Override
            public void dropHalfDrawn() {
                // Switching drawing off and back on drops the drag in progress.
                viewport.setDrawing(false);
                viewport.setDrawing(viewModel.getMode().isDrawing());
            }
        });
        pageNavRailController.init(viewport, nodeGroupController, this::showMessage,
                this::markDirty);
        editorZoom = new EditorZoom(viewport, documentView, viewModel.lockedProperty());
        pageNavRailController.useZoom(editorZoom);

        // Tell the zoom the document's width whenever the document view comes up.
        viewModel.lockedProperty().addListener((obs, was, onView) -> {
            // The width is passed only when the locked view comes up, when the document stack has
            // its laid-out width.
            if (onView) editorZoom.documentOpened(documentStack.getWidth());
        });
    }

    /**
     * Handle a rectangle drawn by the user via mouse drag in drawing mode.
     */
    private void onRectangleDrawn(int page, ScreenRect onImage) {
        if (boxCreationController.createBoxWithAction(page, onImage, editorState.viewModel())) {
            treeViewPaneController.refreshFilters();
            renderPage();
        }
    }

    /**
     * Wire UI state updates when mode or lock state changes.
     */
    private void wireModeGating() {
        // The action history goes read-only while the document loads, so no undo step is recorded
        // over a loading document.
        actionHistoryController.setReadOnly(editorState.loading());

        // Mode gates the whole UI
        viewModel.modeProperty().addListener((obs, oldMode, newMode) -> updateUIState());

        // Lock state also affects UI
        viewModel.lockedProperty().addListener((obs, was, onView) -> updateUIState());

        // So does the read-only state
        editorState.loading().addListener((obs, wasReadOnly, isReadOnly) -> updateUIState());

        // Called once now so the UI matches the starting mode before any listener fires.
        updateUIState();

        initShortcuts();
    }

    /**
     * Hands the side panels their shared context.
     */
    private void wirePanels() {
        EditorPanelContext context = new EditorPanelContext(
                session,
                viewModel,
                actionHistoryController,
                editorState,
                () -> {
                    treeViewPaneController.refreshFilters();
                    overlayRenderer.render();
                },
                overlayRenderer::render,
                this::onTreeChanged,
                this::navigateToSearchResult,
                overlayRenderer::navigateToBoxes,
                this::showMessage,
                this::goToPage,
                documentViewFlow
        );

        rightSummaryPaneController.init(context, this::minimizeRightSidebar);
        rightSearchPaneController.init(context, this::minimizeRightSidebar);
        rightTemplatesPaneController.init(context, this::minimizeRightSidebar);
        treeViewPaneController.init(context, this::collapseSidebar);
        maskSheetDrawTablePaneController.init(drawTableActions());
    }

    private void wireLayout() {
        // Give the splitPane its children so they can be toggled
        editorLayout = new EditorLayout(splitPane,
                EditorLayout.Sidebar.of(sidebarContentPane, treeViewPane, settingsPane,
                        maskSheetRectListPane, maskSheetDrawTablePane),
                EditorLayout.Sidebar.of(rightSidebarContentPane, rightSummaryPane, rightSearchPane, rightTemplatesPane));

        // Initial state of the sidebar
        editorLayout.init(treeViewPane, null);
    }

    /**
     * Wire template button visibility to document status.
     */
    private void wireTemplates() {
        editorState.viewModelProperty().addListener((obs, previous, document) ->
                refreshTemplatesButton(document));

        refreshTemplatesButton(editorState.viewModel());
    }

    /**
     * Keeps the annotation-state listener registered exactly once on every entry of the
     * changed tree: removed first, then added again.
     */
    private void onTreeChanged() {
        for (final BoxEntry entry : editorState.viewModel().allEntries()) {
            // Removing before adding keeps exactly one registration per entry. The tree may hand
            // back entries that already carry the listener, and adding alone would make each of
            // their state changes schedule a refresh twice.
            entry.stateProperty().removeListener(annotationStateListener);
            entry.stateProperty().addListener(annotationStateListener);
        }
    }

    /**
     * Wire keyboard shortcuts to actions.
     */
    private void initShortcuts() {
        EditorShortcuts.install(scrollPane,
                new EditorShortcuts.Actions(this::undoLastAction,
                        this::redoLastAction,
                        () -> pastASavesCard(saveKeys::workKey),
                        () -> pastASavesCard(saveKeys::pdfKey),
                        this::toggleRightSearch,
                        wheel -> editorZoom.zoomInAt(wheel.getSceneX(), wheel.getSceneY()),
                        wheel -> editorZoom.zoomOutAt(wheel.getSceneX(), wheel.getSceneY()),
                        () -> editorZoom.zoomIn(),
                        () -> editorZoom.zoomOut())
                        .onlyWhile(this::takesSteps, this::takesSaveKeys, this::takesInput)
        );
    }

    /** Closes the card of a finished save, then runs the save key. */
    private void pastASavesCard(Runnable saveKey) {
        // The card of a finished save is closed first so a save key pressed over it starts the
        // next save instead of being held off by the card.
        notices.closeTheCardOfASaveDone();
        saveKey.run();
    }

    /**
     * Whether the save keys are taken: no card is up or only the card of a finished save,
     * input is not paused unless the PDF save is refused, and the editor is editable.
     */
    private boolean takesSaveKeys() {
        // A paused screen still takes the save keys when the PDF save is refused. In that case
        // SaveKeys itself answers the key, via refusesSave, with a refusal notice.
        return (noCardIsUp() || notices.showsOnlyTheCardOfASaveDone()) && (!inputPaused || savePdfDisabled)
                && editorState.isEditable();
    }

    /** Brings the page rotations into the entity, then saves the anonymized copy. */
    private void saveAnonymizedPdf() {
        syncPageRotationsIntoEntity();
        saveFlow.saveCopy();
    }

    // NODE GROUP MANIPULATOR
    // Decides what is enabled under the current mode.

    /**
     * Update UI elements based on current mode and lock state.
     */
    private void updateUIState() {
        AppMode mode = viewModel.getMode();

        // Update mode display
        if (statusBarRowController != null) {
            statusBarRowController.setMode(mode);
        }

        // Disable all buttons
        nodeGroupController.disableAll();

        // Navigation follows the mode on every update, so switching modes never leaves scrolling
        // allowed where the mode forbids it.
        viewport.setNavigationAllowed(mode.allowsNavigation());

        // Every node is disabled first. A mode then enables only what it allows, and a locked view
        // without navigation keeps just the zoom.
        if (mode.allowsNavigation()) {
            nodeGroupController.enableNavigation();
            nodeGroupController.enableFileButtons();
        } else if (viewModel.lockedProperty().get()) {
            // Zoom only
            nodeGroupController.enableZoom();
        }
        // The toolbar is optional. Screens hosted without one skip its menu refresh.
        if (toolbarRowController != null) {
            toolbarRowController.updateSaveMenuOptions();
            toolbarRowController.updateExportMenuOptions();
        }

        updateSearchButtonVisibility();

        // Boxes take clicks only in a reviewable mode while nothing is loading.
        viewport.setBoxesInteractive(mode.isReviewable() && !editorState.isLoading());
        viewport.setDrawing(mode.isDrawing());

        // Render overlays completely, erasing hidden ones.
        renderPage();
    }

    private void updateSearchButtonVisibility() {
        // session.getFile() may be unset before the first open; DocumentTypes.typeOf is relied on
        // to give a type for it.
        DocumentType type = DocumentTypes.typeOf(session.getFile());
        boolean textBased = type.isTextBased();
        boolean restricted = TextFormatRules.isRestrictedTextFormat(type);
        noPreviewLabel.setVisible(restricted);
        noPreviewLabel.setManaged(restricted);

        // A text-based document hides search unless it is on the locked view.
        final boolean hideSearch = textBased && !viewModel.lockedProperty().get();
        // A right-sidebar lock always wins over the document type, keeping search disabled while
        // any lock is held.
        showRightSearchBtn.setDisable(rightSidebarLocks > 0 || hideSearch);
    }

    private void onEditVisiblePiTypesClicked() {
        // The settings dialog needs the overlay. Before the host hands one in, the click only
        // reports that settings cannot open.
        if (exportOverlay == null) {
            log.error("No overlay to show the settings on; opening nothing.");
            showMessage("Nie można teraz otworzyć ustawień");
            return;
        }
        new SettingsDialog(editorPreferences.getSettings(), maskFormatSettings,
                this::saveSettings, settingsNotSaved, documentEngine.getConfig(),
                viewModel.getEntitlements(), historySettings).show(exportOverlay);
    }

    /** Saves what the dialog changed and follows the metadata option into the open document. */
    private boolean saveSettings() {
        // The dialog learns from the return value whether anything changed. The metadata option is
        // followed even when nothing did.
        boolean changed = editorPreferences.save(editorState::setEnabled);
        followMetadataOption();
        return changed;
    }

    /**
     * Follow the metadata option into the open document.
     */
    private void followMetadataOption() {
        documentViewFlow.followMetadata();
        // The unmasked parts depend on the metadata choice, so they are named again after the view
        // follows it.
        nameUnmaskedParts();
    }

    public void showMessage(String msg) {
        statusBarRowController.showMessage(msg);
    }

    /** Shows a refusal with its notice. */
    public void refuse(String line, Notice notice) {
        notices.refusal(line, notice);
    }

    public void showMessage(String msg, String iconLiteral) {
        statusBarRowController.showMessage(msg, iconLiteral);
    }

    public void showBusyMessage(String msg) {
        statusBarRowController.showBusyMessage(msg);
    }

    public void showWarning(String warning) {
        if (statusBarRowController != null) {
            statusBarRowController.showWarning(warning);
        }
    }

    public void showWarning(String warning, WarningAction action) {
        if (statusBarRowController != null) {
            statusBarRowController.showWarning(warning, action);
        }
    }

    public void showReading(String reading) {
        if (statusBarRowController != null) {
            statusBarRowController.showReading(reading);
        }
    }

    private void openPDFAndScanPDF() {
        File file = editorDialogs.chooseFileToOpen();
        if (file != null) {
            openAfterAskingAboutUnsavedChanges(file);
        } else {
            log.info("No file was selected.");
        }
    }

    private void openAfterAskingAboutUnsavedChanges(File file) {
        unsavedGuard.beforeOpening(file, openFlow::opens, this::openFile);
    }

    /**
     * Runs {@code proceed} once the unsaved changes of the current document are decided.
     */
    public void confirmReplacingDocument(Runnable proceed) {
        unsavedGuard.beforeOpening(proceed);
    }

    /**
     * Ask about unsaved changes on the overlay above the document; without an overlay nothing
     * is opened, so the changes are not lost.
     */
    private void askAboutUnsavedChanges(boolean canSave, Runnable saveAndOpen, Runnable discardAndOpen) {
        // Without an overlay nothing opens, neither save-and-open nor discard-and-open, so the
        // unsaved changes stay on screen.
        if (exportOverlay == null) {
            log.error("No overlay to ask about unsaved changes on; opening nothing so the changes are not lost.");
            notices.failure("Nie można teraz otworzyć innego dokumentu", SaveNotices.cannotOpenOtherNotice);
            return;
        }
        UnsavedDocumentCard.ask(exportOverlay, canSave, saveAndOpen, discardAndOpen);
    }

    // TOOLBAR ROW =================================================================

    /**
     * Load and install the shared editor toolbar row.
     */
    public void installToolbar() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/editor_toolbar.fxml"));
            Parent row = loader.load();
            toolbarRowController = loader.getController();
            toolbarRowController.init(
                    viewModel,
                    editorState,
                    actionHistoryController,
                    nodeGroupController,
                    session,
                    new EditorToolbarController.Actions(
                            this::openPDFAndScanPDF,
                            saveKeys::workKey,
                            saveKeys::pdfKey,
                            saveFlow::saveTextFile,
                            this::undoLastAction,
                            this::redoLastAction,
                            this::onEditVisiblePiTypesClicked
                    ),
                    editorExports::toExportActions
            );
            documentToolsController = toolbarRowController.documentToolsController();
            toolbarRowController.updateSaveMenuOptions();
            toolbarRowController.updateExportMenuOptions();
            editorFrame.setTop(row);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not load the editor toolbar", e);
        }
    }

    /**
     * The bar slot at the top of the editor frame.
     */
    public ai.torlavio.solutions.torlavio.sweeper.controller.interaction.BarSlot barSlot() {
        return ai.torlavio.solutions.torlavio.sweeper.controller.interaction.BarSlot.topOf(editorFrame);
    }

    /**
     * Wires a host's document-tools column to this editor.
     */
    public void wireDocumentTools(EditorDocumentToolsController tools) {
        tools.init(viewModel, editorState, actionHistoryController,
                this::undoLastAction, this::redoLastAction);
        documentToolsController = tools;
    }

    /**
     * Gives this canvas the host's status bar.
     */
    public void wireStatusBar(EditorStatusBarController statusBar) {
        statusBarRowController = statusBar;
        // The status bar arrives after initialize, so the UI state is applied again to show the
        // mode on it.
        updateUIState();
    }

    /**
     * Gives this canvas the overlay every question and notice is shown on.
     */
    public void wireExportOverlay(ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay overlay) {
        exportOverlay = overlay;
    }

    private void askAboutChanges(Runnable accept, Runnable decline) {
        // With no overlay to ask on, the changes count as declined and the file is not opened.
        if (exportOverlay == null) {
            log.error("No overlay to ask on about tracked changes; the file is not opened.");
            decline.run();
            return;
        }
        TrackedChangesCard.ask(exportOverlay, accept, decline);
    }

    /**
     * Leaves the failures of an open to the host.
     */
    public void leaveOpenFailuresToHost() {
        openFlow.leaveOpenFailuresToHost();
    }

    /** Runs {@code onDeclined} when the tracked changes of a file are declined. */
    public void setOnChangesDeclined(Runnable onDeclined) {
        openFlow.setOnChangesDeclined(onDeclined);
    }

    // STATUS BAR ROW ==============================================================

    /**
     * Wire the status bar's progress, cancelling this canvas's own save.
     */
    public void wireStatusBarProgress() {
        wireStatusBarProgress(saveFlow::cancel);
    }

    /**
     * Binds the status bar's progress, encoding choice and progress card.
     */
    public void wireStatusBarProgress(Runnable cancelSave) {
        statusBarRowController.bindProgress(viewModel, editorState,
                this::onBarCancelClicked, cancelSave);
        statusBarRowController.bindEncoding(editorState, this::reopenInEncoding);
        ai.torlavio.solutions.torlavio.sweeper.controller.editor.ProgressCardPlacement.follow(progressCard,
                ai.torlavio.solutions.torlavio.sweeper.ui.modal.ProgressCardController.load(editorState,
                        progressCard::dismiss),
                () -> exportOverlay);
        statusBarRowController.offerProgressCard(progressCard);
    }

    /** Reads the open document again in the chosen encoding, asking first where decisions would be lost. */
    private void reopenInEncoding(TxtReadOption encoding) {
        // Nothing is read again while the editor is busy or read-only.
        if (!editorState.canEncode().get()) {
            log.info("Ignored reading the file again in {}: the editor is busy or read-only.", encoding);
            return;
        }
        // The file is read again at once when nothing would be lost. The question is asked only
        // when the re-read would drop decisions.
        if (!ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.DocumentOpenFlow.reopenLosesDecisions(
                editorState.isSelected(), session.getEntity())) {
            openFlow.reopenIn(encoding, historyOpening);
            return;
        }
        // Where decisions would be lost and there is no overlay to ask on, the file is left as it
        // is rather than re-read unasked.
        if (exportOverlay == null) {
            log.error("No overlay to ask on before decisions are lost; not reading the file again in {}.", encoding);
            return;
        }
        QuestionCardController.confirm(exportOverlay, new QuestionCardController.Content(
                        SaveWarnings.reopenEncodingQuestion(encoding.encoding()),
                        "Plik zostanie przeczytany i przeskanowany od nowa. Zaznaczenia w "
                                + "tym pliku przepadną.",
                        "Otwórz ponownie", "Anuluj", true),
                () -> openFlow.reopenIn(encoding, historyOpening));
    }

    /**
     * The editor's state, for a container to host.
     */
    public ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentEditorModel getEditorState() {
        return editorState;
    }

    /** The editor's status text. */
    public javafx.beans.property.ReadOnlyStringProperty statusProperty() {
        return editorState.statusTextProperty();
    }

    /** Whether the editor is busy with the document. */
    public javafx.beans.property.ReadOnlyBooleanProperty busyProperty() {
        return editorState.busyProperty();
    }

    /**
     * Shows the toolbar's history button; {@code null} without a toolbar.
     */
    public javafx.scene.control.Button showHistoryButton() {
        // This returns null when no toolbar was installed; callers must check.
        return toolbarRowController == null ? null : toolbarRowController.showHistoryButton();
    }

    /**
     * Shows the toolbar's save-work button, if there is a toolbar.
     */
    public void showSaveWorkButton() {
        if (toolbarRowController != null) {
            toolbarRowController.showSaveWorkButton();
        }
    }

    public void flashBox(BoxAnnotation box) {
        final AnnotationBox annotationBox = editorState.viewModel().findBox(box);
        if (annotationBox != null) overlayRenderer.navigateToBox(annotationBox);
    }

    /**
     * Removes a drawn rectangle from the document through a recorded action.
     *
     * @return whether the rectangle was removed
     */
    public boolean removeDrawnBox(BoxAnnotation box) {
        final AnnotationBox gone = editorState.viewModel().findBox(box);
        if (gone == null) {
            // Pages are stored 0-based; the log shows them 1-based, so page 0 is logged as page 1.
            log.warn("A drawn rectangle on page {} was asked off the page, "
                    + "but it is no longer on it; nothing done.", box.getPage() + 1);
            return false;
        }
        // A removal records the same state before and after, so undo brings the rectangle back
        // unchanged.
        return perform(new Action(ActionType.REMOVE, box, box.getState(), box.getState()));
    }

    public void redrawBoxes() {
        renderPage();
    }

    /** Re-draw the page together with the mask-sheet table stood next to it. */
    private void renderPage() {
        overlayRenderer.render();
        refreshMaskSheetDrawTable();
    }

    private void refreshMaskSheetDrawTable() {
        // The mask-sheet table and the host callback stay silent until enableMaskSheetDrawing has
        // run.
        if (!maskSheetDrawingEnabled) return;
        maskSheetDrawTablePaneController.show(
                AnnotationRow.rowsOf(session.getEntity().drawnBoxes(), maskSheetDraft));
        if (onDrawnRectanglesChanged != null) onDrawnRectanglesChanged.run();
    }

    /**
     * After a move through the edit history: marks the document dirty, refreshes the
     * mask-sheet table and the hits of the document view.
     */
    void historyChanged() {
        // Any move through the history, including undo and redo, marks the document dirty.
        markDirty();
        refreshMaskSheetDrawTable();
        documentViewFlow.refreshHits();
    }

    /**
     * After a choice in the context menu: marks the document dirty and re-draws the page.
     */
    void menuChoiceChanged() {
        markDirty();
        renderPage();
    }

    /** The actions of the mask-sheet draw table. */
    MaskSheetDrawTableActions drawTableActions() {
        return new DrawTableActions();
    }

    public javafx.scene.control.Button showApplyMaskSheetButton() {
        return toolbarRowController == null ? null : toolbarRowController.showApplyMaskSheetButton();
    }

    /**
     * Shows the toolbar's correct-placement button; {@code null} without a toolbar.
     */
    public javafx.scene.control.Button showCorrectPlacementButton() {
        return toolbarRowController == null ? null : toolbarRowController.showCorrectPlacementButton();
    }

    public AnnotationSettings enableMaskSheetDrawing() {
        maskSheetDrawingEnabled = true;
        // The draft is wired into the context menu and the renderer before the caller gets it
        // back, so edits through either reach the same draft.
        annotationContextMenuBuilder.wireMaskSheetDraft(maskSheetDraft, this::menuChoiceChanged);
        overlayRenderer.setMaskSheetDraft(maskSheetDraft);
        return maskSheetDraft;
    }

    public AnnotationSettings getMaskSheetDraft() {
        return maskSheetDraft;
    }

    /**
     * Routes the viewport's gestures to the mask sheet.
     */
    public void startMaskSheetPreview(ContinuousViewport.SheetGestures gestures) {
        viewport.setSheetGestures(gestures);
    }

    /** Lends the left sidebar to the mask-sheet rectangle list and returns its controller. */
    public MaskSheetRectListController showMaskSheetRectList() {
        borrowLeftSidebar(maskSheetRectListPane);
        return maskSheetRectListPaneController;
    }

    public void hideMaskSheetRectList() {
        giveBackLeftSidebar(maskSheetRectListPane);
    }

    /** Lends the left sidebar to the mask-sheet draw table. */
    public void showMaskSheetDrawTable() {
        borrowLeftSidebar(maskSheetDrawTablePane);
    }

    /**
     * Gives the left sidebar back from the mask-sheet draw table.
     */
    public void hideMaskSheetDrawTable() {
        giveBackLeftSidebar(maskSheetDrawTablePane);
    }

    /**
     * Lends the left pane, disables the mini sidebar and locks the right sidebar.
     */
    private void borrowLeftSidebar(Node pane) {
        editorLayout.lendLeft(pane);
        // Borrowing always adds one right-sidebar lock. Every borrowLeftSidebar therefore needs
        // exactly one giveBackLeftSidebar of the same pane.
        miniSidebar.setDisable(true);
        lockRightSidebar();
    }

    /**
     * Gives a lent pane back and unlocks the right sidebar; a pane that is not lent is left
     * untouched. The mini sidebar comes back once nothing is lent on the left.
     */
    private void giveBackLeftSidebar(Node pane) {
        // A pane that was never lent must not unlock the right sidebar. Otherwise one hide without
        // a show would take away another holder's lock.
        if (!editorLayout.giveBackLeft(pane)) return;

        unlockRightSidebar();
        // With two panes lent, giving back one leaves the mini sidebar disabled until the other is
        // given back too.
        if (!editorLayout.isLeftLent()) miniSidebar.setDisable(false);
    }

    /**
     * Collapses and disables the right sidebar, counting the locks so each holder lets go on its own.
     */
    public void lockRightSidebar() {
        // Only the first lock collapses the sidebar and disables its buttons. Later holders just
        // raise the count, so the sidebar stays shut until every holder has let go.
        if (rightSidebarLocks == 0) {
            editorLayout.collapseRight();
            showRightSearchBtn.setDisable(true);
            expandRightSidebarBtn.setDisable(true);
            showRightTemplatesBtn.setDisable(true);
        }
        rightSidebarLocks++;
    }

    public void unlockRightSidebar() {
        // Each call must match one earlier lockRightSidebar. The buttons come back only when the
        // count returns to zero.
        rightSidebarLocks--;
        if (rightSidebarLocks == 0) {
            // The search button is not simply re-enabled. Its state is recomputed, because a text
            // document that is not on the locked view keeps it disabled even with no locks.
            updateSearchButtonVisibility();
            expandRightSidebarBtn.setDisable(false);
            showRightTemplatesBtn.setDisable(false);
        }
    }

    public void stopMaskSheetPreview() {
        // Null plans clear the preview, and null gestures hand the viewport's gestures back from
        // the mask sheet.
        overlayRenderer.maskSheetPreview().preview(null, null);
        viewport.setSheetGestures(null);
    }

    /**
     * Previews the aimed plan beside another one.
     *
     * @param otherPlan the other plan, or null where there is none
     */
    public void previewMaskSheet(AimedPlan aimed, AimedPlan otherPlan) {
        overlayRenderer.maskSheetPreview().preview(aimed, otherPlan);
    }

    /**
     * The id of the previewed mask-sheet rectangle at a point on a page, if any.
     */
    public java.util.Optional<String> maskSheetRectAt(PointOnPage at) {
        return overlayRenderer.maskSheetPreview().rectAt(at);
    }

    /** Selects the given previewed rectangles, flashing the given page. */
    public void selectMaskSheetRects(java.util.Set<String> rectIds, int flashPage) {
        overlayRenderer.maskSheetPreview().selectRects(rectIds, flashPage);
    }

    /** Fades the preview beside the given page. */
    public void fadeMaskSheetBeside(int page) {
        overlayRenderer.maskSheetPreview().fadeBeside(page);
    }

    /**
     * Reveals the given rectangles on a page of the preview.
     *
     * @return what the preview answers for the reveal
     */
    public boolean revealMaskSheetRects(int page, java.util.Set<String> rectIds) {
        return overlayRenderer.maskSheetPreview().revealRects(page, rectIds);
    }

    /**
     * Brings the given rectangles back on a page of the preview.
     */
    public void bringBackMaskSheetRects(int page, java.util.Set<String> rectIds) {
        overlayRenderer.maskSheetPreview().bringBackRects(page, rectIds);
    }

    /** The page the viewport stands on. */
    public int currentPage() {
        return viewport.getCurrentPage();
    }

    /**
     * The rotation of the given page in the viewport.
     */
    public int rotationOf(int page) {
        return viewport.rotationOf(page);
    }

    /** The property that follows navigation. */
    public javafx.beans.property.ReadOnlyIntegerProperty currentPageProperty() {
        return viewport.currentPageProperty();
    }

    /**
     * Navigate to the desired page number.
     *
     * @param page The 0-indexed page
     */
    public void goToPage(int page) {
        viewport.goTo(page);
    }

    /** The page canvas by index. */
    public PageCanvas pageCanvas(int page) {
        return overlayRenderer.pageCanvas(page);
    }

    /** How many pages the document has: the larger of the entity's count and the loaded PDF's. */
    public int pageCount() {
        // Either source may be behind the other. An entity with 3 pages and a loaded PDF with 5
        // give 5. With no PDF loaded, only the entity counts.
        return Math.max(session.getEntity().getPageCount(),
                session.getDocument() == null ? 0 : session.getDocument().getNumberOfPages());
    }

    /** Hides the given boxes while they are being adjusted. */
    public void hideWhileAdjusting(Set<BoxAnnotation> boxes) {
        overlayRenderer.hideWhileAdjusting(boxes);
        refreshMaskSheetDrawTable();
    }

    // ACTION MANAGER
    // Delegates to ActionHistoryController. Callers (menu actions, key bindings)
    // do not need to know which specific executor runs underneath.

    /**
     * Perform a {@link Action} — push to undo stack, render, refresh tree.
     *
     * @return {@code true} when the action has been performed, {@code false} otherwise.
     */
    public boolean perform(ActionCommand action) {
        // The tree, the page and the host are refreshed only when the history accepted the action.
        // A refused action changes nothing on screen.
        boolean perform = actionHistoryController.perform(action, editorState.viewModel());
        if (perform) {
            treeViewPaneController.refreshFilters();
            renderPage();
            notifyDocumentChanged();
        }
        return perform;
    }

    private void notifyDocumentChanged() {
        if (onDocumentChanged != null) onDocumentChanged.run();
    }

    // FIRST SCAN & RENDER ═══════════════════════════════════════════════
    // Orchestrates the initial loading and scan sequence after a PDF is opened.

    /**
     * Open a document at the editable level.
     */
    public void openFile(File file) {
        openFlow.open(file);
    }

    /**
     * Open a document for review with decisions scanned beforehand.
     *
     * @param prescanned the decisions already made for the document
     * @see #openFromHistory
     */
    public void openForReview(File file, DocumentEntity prescanned) {
        openFlow.openForReview(file, prescanned);
    }

    /**
     * Open the copy of a history entry with its decisions.
     */
    public CompletionStage<Void> openFromHistory(File draft, DocumentEntity summary) {
        return openFlow.openFromHistory(draft, summary);
    }

    /** Open a document read-only with its decisions. */
    public void openReadOnly(File file, DocumentEntity summary) {
        openFlow.openReadOnly(file, summary);
    }

    /**
     * Shows the reviewed document and tells the host it is ready.
     */
    private void showReviewedDocument() {
        settleOnOpenedView();
        if (onDocumentReady != null) onDocumentReady.run();
    }

    /**
     * Shows the scan results in the mode fitting the opened document; a non-visual document
     * gets its text views, read-only where the editor is read-only.
     */
    private void settleOnOpenedView() {
        // The mode depends on the file type and on whether the editor loads read-only. Non-visual
        // documents also get their text views.
        final AppMode mode = AppMode.forOpenedDocument(
                DocumentTypes.typeOf(session.getFile()), editorState.isLoading());
        showScanResults(mode);
        if (mode == AppMode.NON_VISUAL) {
            textPreviewFlow.show();
            // The document view is opened read-only whenever the editor is still loading, matching
            // the read-only state of the history.
            if (editorState.isLoading()) documentViewFlow.showReadOnly();
            else documentViewFlow.show();
        }
        notifyDocumentChanged();
    }

    /**
     * Cancels an open that is still loading.
     */
    public void cancelPendingLoad() {
        openFlow.cancelPendingLoad();
    }

    /**
     * Completes once the open, the text preview and the scan are done reading the file;
     * at once for a null file.
     */
    public java.util.concurrent.CompletableFuture<Void> whenDoneReading(java.nio.file.Path file) {
        // A null path completes at once. Otherwise the future completes only when all three
        // readers have finished with the file.
        if (file == null) return java.util.concurrent.CompletableFuture.completedFuture(null);
        File javaFile = file.toFile();
        return java.util.concurrent.CompletableFuture.allOf(
                openFlow.whenDoneReading(javaFile),
                textPreviewFlow.whenDoneReading(javaFile),
                scanFlow.whenDoneReading(javaFile));
    }

    /**
     * Puts a loaded document into the session: a PDF with its renderer and rotations,
     * otherwise a text document with its source.
     */
    private void applyLoadedDocument(LoadedDocument document,
                                     Map<Integer, Integer> savedRotations) {
        editorState.documentType().set(document.documentType());

        // A PDF gets its renderer built on the just-set document. The renderer must come after
        // setDocument, since it reads session.getDocument().
        if (document instanceof PdfDocumentResult pdfDocument) {
            session.setDocument(pdfDocument.document());
            session.setRenderer(new PDFRenderer(session.getDocument()));
            initializeDocumentEntities();

            log.info("Initialized entities for {} pages.", session.getDocument().getNumberOfPages());

            // Rotations saved with the document are restored only for PDFs. A text document has no
            // pages to rotate.
            viewport.open(savedRotations);
            showMessage("Załadowano plik");
        } else {
            // A loaded document that is neither a PDF nor a TextDocument leaves the session with
            // no text service and no source. nameUnmaskedParts then names no parts.
            final TextDocument textDocument = document instanceof TextDocument text ? text : null;
            session.setDocumentService(textDocument);
            // The source must be set before nameUnmaskedParts and initializeDocumentEntities,
            // which read the session's text document.
            editorState.source().set(textDocument == null ? null : textDocument.modelSource());
            nameUnmaskedParts();
            initializeDocumentEntities();

            textPreviewFlow.showLoading();
            documentViewFlow.showLoading();
            showMessage("Załadowano plik tekstowy");
        }

        // The mode is reset on both branches. settleOnOpenedView picks the real mode only after
        // the scan.
        viewModel.resetMode();
    }

    /**
     * Names which parts of the open text document stay unmasked; none without a text document.
     */
    private void nameUnmaskedParts() {
        final TextDocument textDocument = session.getDocumentService();
        // Without a text document the unmasked parts are an empty set, never null, so the bar and
        // the badge always have a set to show.
        editorState.unmaskedParts().set(textDocument == null
                ? Set.of()
                : UnmaskedPart.of(textDocument.model(), masking.metadataChoice()));
    }

    /**
     * Copies the viewport's page rotations into the document entity.
     */
    public void syncPageRotationsIntoEntity() {
        // The entity's own map is rewritten in place, not replaced. Rotations the viewport no
        // longer holds are dropped, and anyone holding this map sees the new values.
        Map<Integer, Integer> rotations = session.getEntity().getPageRotations();
        rotations.clear();
        rotations.putAll(viewport.rotations());
    }

    /**
     * Create document entities (annotations + filter index) for a new document.
     */
    private void initializeDocumentEntities() {
        // The order matters. The entity is initialized and the history and dirty flag are cleared
        // before a new DocumentTree is built on it, so no undo step or dirty mark from the
        // previous document survives.
        session.getEntity().initialize();

        actionHistoryController.clear();
        clearDirty();

        overlayRenderer.clearBoxes();
        treeViewPaneController.clearTree();

        // The new tree is built from the freshly initialized entity and the current file's type.
        // Building it before initialize() would wrap the previous document's state.
        editorState.setViewModel(new ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree(session.getEntity(), DocumentTypes.typeOf(session.getFile())));
        rightSearchPaneController.clear();

        // The drafted sheet belongs to the previous document.
        maskSheetDraft.clear();

        // Show the name of a document in a title
        viewModel.titleProperty().set(session.getFile().getName());
    }

    // DIRTY STATE =======================================================

    /**
     * Mark what was not saved
     */
    private void markDirty() {
        editorState.setSelected(true);
    }

    /**
     * Clear the dirty flag
     */
    public void clearDirty() {
        editorState.setSelected(false);
    }

    /**
     * Report when the document is dirty
     */
    public boolean isDirty() {
        return editorState.isSelected();
    }

    // SAVING & SCANNING ===============================================================

    /**
     * Checks a save the host runs itself.
     *
     * @return whether the save is refused
     */
    public boolean refusesHostSave() {
        return hostSaveRefusals.beforeHostSave();
    }

    /**
     * Whether the anonymized save is writing a file right now.
     */
    public boolean isWritingFile() {
        return saveFlow.isWritingFile();
    }

    /**
     * Waits until the anonymized save has written its file; returns at once when none is being written.
     */
    public void awaitFileWritten() {
        saveFlow.awaitFileWritten();
    }

    /**
     * Whether the document is being archived.
     */
    public boolean isArchiving() {
        return editorState.isArchiving();
    }

    /**
     * Scan the loaded document.
     */
    private void scanAndRender() {
        log.info("Scan started");

        // Text-based files skip the PDF preconditions, since they have no PDF document or
        // renderer. Only the OCR path needs those and the word dictionary.
        if (session.getFile() != null && DocumentTypes.typeOf(session.getFile()).isTextBased()) {
            scanFlow.startTextScan(this::handleScanCompletion, this::handleScanFailure);
        } else {
            // Returning here leaves the editor in the state validatePreconditions set; no scan
            // callback runs.
            if (!validatePreconditions()) return;
            scanFlow.startOcrScan(this::handleScanCompletion, this::handleScanFailure);
        }
    }

    private boolean validatePreconditions() {
        // All three must be present. A file without a parsed document or renderer cannot be
        // scanned page by page.
        if (session.getDocument() == null || session.getRenderer() == null || session.getFile() == null) {
            log.error("Scan not started: no document is loaded.");
            scanNotStarted("Najpierw załaduj plik PDF.", SaveNotices.pdfNotLoadedNotice);
            return false;
        }
        // The OCR scan needs the word dictionary.
        if (Settings.INSTANCE.getWordDictionary() == null) {
            log.error("OCR dictionary missing – scan aborted");
            scanNotStarted("Najpierw załaduj słownik.", SaveNotices.dictionaryNotLoadedNotice);
            return false;
        }
        return true;
    }

    private void scanNotStarted(String line, Notice notice) {
        // The activity is set to SCAN_FAILED so the progress display shows a failure even though
        // no scan ran.
        editorState.startActivity(DocumentActivity.SCAN_FAILED);
        showMessage(line, "fas-exclamation-triangle");
        notices.failure(null, notice);
    }

    private void showScanResults(AppMode mode) {
        treeViewPaneController.showTree();
        viewModel.setMode(mode);
        editorState.startActivity(DocumentActivity.IDLE);
        renderPage();
        treeViewPaneController.rebuild();
    }

    private void scanEnded() {
        // Scan completion and failure both release the lock and export flags through this method.
        editorState.setLocked(false);
        editorState.setExporting(false);
    }

    private void handleScanCompletion() {
        scanEnded();

        settleOnOpenedView();

        showMessage(SCAN_FINISHED_MESSAGE, "far-check-circle");
    }

    /**
     * Schedule one re-render per batch of pending annotation changes, so a batch costs one
     * repaint instead of one per annotation.
     */
    private void scheduleAnnotationRefresh() {
        // Only the first state change of a batch schedules a repaint. Any later change in the same
        // pulse sees the flag set and returns, so a batch of N changes costs one repaint instead
        // of N.
        if (annotationRefreshScheduled) {
            return;
        }
        annotationRefreshScheduled = true;
        Platform.runLater(() -> {
            // The flag is cleared before rendering, not after. A state change that fires while the
            // repaint runs then schedules a new repaint instead of being dropped.
            annotationRefreshScheduled = false;
            renderPage();
            textPreviewFlow.refreshHighlights();
            documentViewFlow.refreshHits();
        });
    }

    private void handleScanFailure() {
        // The lock and export flags are released before anything else, so the failure notices
        // below do not appear over a still-locked editor.
        scanEnded();
        editorState.startActivity(DocumentActivity.SCAN_FAILED);
        showMessage("Błąd skanowania", "fas-times-circle");

        File file = session.getFile();
        Throwable cause = scanFlow.failure();
        String fileName = file == null ? null : file.getName();
        String causeName = cause == null ? null : cause.getClass().getSimpleName();

        textPreviewFlow.scanFailed();
        documentViewFlow.scanFailed();
        viewModel.resetMode();

        // A refusal is told as a refusal, not as a failed scan.
        if (cause instanceof ScanRefusedException refusal) {
            log.warn("Scanning {} refused: {}", fileName, refusal.getStop());
            tellScanRefused(fileName, refusal.getStop(), refusal.getMessage());
            return;
        }
        // Running out of memory is told like a refusal, with its cause in the log.
        if (cause instanceof OutOfMemoryError) {
            // Out of memory is reported as a refusal stopped inside the engine, so the document is
            // cleared and the user sees the memory message, not the generic failure.
            log.error("Scanning {} ran out of memory.", fileName, cause);
            tellScanRefused(fileName, ScanRefusedException.Stop.OUT_OF_MEMORY,
                    SaveNotices.scanOutOfMemoryMessage(fileName));
            return;
        }
        log.error("Scanning {} failed ({}).", fileName, causeName, cause);
        // With no file, an empty name goes into the notice rather than null.
        notices.failure(null, SaveNotices.personalDataNotFoundNotice(file == null ? "" : file.getName()));
    }

    /**
     * Tells a refused scan; unless it stopped after the engine, the document is cleared first.
     */
    private void tellScanRefused(String name, ScanRefusedException.Stop stop, String sentence) {
        // Only a refusal after the engine keeps the document. Refusals before or inside the engine
        // clear it, so nothing half-scanned stays on screen.
        if (stop != ScanRefusedException.Stop.AFTER_THE_ENGINE) clearDocumentState();
        // Only a refusal before the engine reads as a failure to open the file. Later stops keep
        // the title of the personal-data notice with the refusal's own sentence.
        final Notice notice = stop == ScanRefusedException.Stop.BEFORE_THE_ENGINE
                ? SaveNotices.openFileNotice(name, sentence)
                : new Notice(SaveNotices.personalDataNotFoundNotice(name).title(), sentence);
        notices.refusal(sentence, notice);
    }

    // UNDO/REDO =========================================================================

    /**
     * Let another undo/redo stack take over the undo and redo of this screen
     */
    public void takeOverUndo(UndoTakeover takeover) {
        undoTakeover = takeover;
    }

    /**
     * Give the undo/redo surfaces back to the screen's own history
     */
    public void releaseUndo() {
        undoTakeover = null;
    }

    private void undoLastAction() {
        if (!takesSteps()) {
            log.info("Ignored a step back: a save, a card or a screen stands over the document.");
            return;
        }
        // A host stack that has taken over undo is run instead of the screen's own history, after
        // the same gate.
        if (undoTakeover != null) {
            undoTakeover.undo().run();
            return;
        }
        // A step through the screen's own history refreshes the tree, the page and the host, like
        // perform.
        actionHistoryController.undo(editorState.viewModel());
        treeViewPaneController.refreshFilters();
        renderPage();
        notifyDocumentChanged();
        showMessage("Cofnięto ostatnią akcję");
    }

    private void redoLastAction() {
        if (!takesSteps()) {
            log.info("Ignored a step forward: a save, a card or a screen stands over the document.");
            return;
        }
        // A host stack that has taken over redo is run instead of the screen's own history, after
        // the same gate.
        if (undoTakeover != null) {
            undoTakeover.redo().run();
            return;
        }
        actionHistoryController.redo(editorState.viewModel());
        treeViewPaneController.refreshFilters();
        renderPage();
        notifyDocumentChanged();
        showMessage("Przywrócono akcję");
    }

    // LOCK CLOSE ========================================================================

    /**
     * The status bar's cancel: cancels a trial open, otherwise discards the open document.
     */
    private void onBarCancelClicked() {
        // A trial open that is still running is cancelled alone, and the open document is kept.
        // Only with no trial to cancel does the bar's cancel discard the document.
        if (openFlow.cancelTrial()) {
            showMessage("Otwieranie anulowane");
            return;
        }
        discardOpenDocument();
        viewModel.resetMode();
    }

    /** Stops a running scan. */
    private void cancelScan() {
        // A scan that is not running is left alone, so the flags and the message are not touched
        // when there is nothing to stop.
        if (scanFlow.isRunning()) {
            scanFlow.cancel();
            editorState.setLocked(false);
            editorState.setExporting(false);
            editorState.startActivity(DocumentActivity.IDLE);
            showMessage("Skanowanie anulowane");
        }
    }

    private void discardOpenDocument() {
        cancelScan();
        clearDocumentState();
    }

    /**
     * Let go of the loaded document.
     *
     * @throws IOException if the document cannot be closed
     */
    public void releaseDocument() throws IOException {
        resetTextViews();
        // Whatever the viewport reset throws, the source, the unmasked parts and the type are
        // cleared and the session closed. Otherwise a failed reset would leave the old document
        // half-attached.
        try {
            viewport.reset();
        } finally {
            editorState.source().set(null);
            editorState.unmaskedParts().set(Set.of());
            editorState.documentType().set(DocumentType.UNKNOWN);
            session.close();
        }
    }

    private void clearDocumentState() {
        // A failure to close is only logged, so the rest of the document state is cleared anyway.
        try { releaseDocument(); } catch (IOException e) { log.warn("Error while closing document", e); }
        openFlow.forgetLoadedFile();
        // The entity's pages are emptied so the next document does not inherit them, even though
        // the session was closed above.
        session.getEntity().getPages().clear();

        treeViewPaneController.clearTree();
        treeViewPaneController.hideTree();
        if (documentToolsController != null) {
            documentToolsController.clearModeSelection();
        }

        clearScanSummaryLabels();
        treeViewPaneController.resetForNewDocument();
        overlayRenderer.clearBoxes();
        actionHistoryController.clear();
    }

    private void clearScanSummaryLabels() {
        // Blank strings, not null, keep the bound labels empty.
        viewModel.titleProperty().set("");
        viewModel.subtitleProperty().set("");
        viewModel.hintProperty().set("");
        viewModel.elapsedProperty().set("");
    }

    private javafx.stage.Window editorWindow() {
        Scene scene = rootPane.getScene();
        // The window is null before the root is in a scene; dialogs then open without an owner.
        return scene != null ? scene.getWindow() : null;
    }

    private ModalOverlay exportOverlay() {
        return exportOverlay;
    }

    public LeftoverKeeper leftoverChoice() {
        // The overlay is read through a supplier at use, so a card asked for before
        // wireExportOverlay finds the overlay handed in later.
        return LeftoverCard.on(this::exportOverlay);
    }

    /**
     * The output naming proposed by the current settings, read fresh per question.
     */
    private OutputNaming proposedOutputNaming() {
        // The naming is read fresh each time, so a settings change applies to the next question
        // without rewiring.
        return editorPreferences.getSettings().getOutputNaming();
    }

    // SIDEBARS ==========================================================================

    @FXML
    private void toggleTreeView() {
        editorLayout.toggleLeft(treeViewPane);
    }

    @FXML
    private void toggleSettings() {
        editorLayout.toggleLeft(settingsPane);
    }

    /**
     * Drops the summary pane from the right sidebar and hides its expand button.
     */
    public void dropSummaryPanel() {
        // Once the summary pane is removed from the right sidebar, the expand button is hidden and
        // takes no layout space, so it cannot open an empty sidebar.
        rightSidebarContentPane.getChildren().remove(rightSummaryPane);
        expandRightSidebarBtn.setVisible(false);
        expandRightSidebarBtn.setManaged(false);
    }

    /** Refuses the anonymized-PDF save from now on. */
    public void disableSavePdf() {
        savePdfDisabled = true;
    }

    /**
     * The masking of the saved output.
     */
    public ai.torlavio.solutions.torlavio.sweeper.service.anonymization.SettingsHolder masking() {
        return masking;
    }

    /**
     * The anonymization settings of the document engine.
     */
    public ai.torlavio.solutions.torlavio.sweeper.config.RuntimeDetectionSettings anonymizationSettings() {
        return documentEngine.getConfig();
    }

    /**
     * Let the host follow every finished scan with a step of its own.
     */
    public void followScansWith(ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.ScanFlow.FollowUp followUp) {
        scanFlow.followScansWith(followUp);
    }

    /**
     * Uninstalls the file drop, if installed.
     */
    public void disableFileDrop() {
        // Calling this twice is harmless; the second call finds no handler.
        if (fileDropHandler != null) {
            fileDropHandler.uninstall();
            fileDropHandler = null;
        }
    }

    /**
     * Pauses input to the document while a host screen stands over it.
     */
    public void pauseInput() {
        inputPaused = true;
        log.info("Input paused: a screen stands over the open document.");
    }

    public void resumeInput() {
        inputPaused = false;
        log.info("Input resumed.");
    }

    @FXML
    private void toggleRightSummary() {
        editorLayout.toggleRight(rightSummaryPane);
    }

    @FXML
    private void toggleRightTemplates() {
        editorLayout.toggleRight(rightTemplatesPane);
    }

    private void refreshTemplatesButton(ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree document) {
        // A document with no template trace hides the templates button and its badge.
        TraceFlags flags = TraceFlags.fromTrace(document.getDocument().getTemplateTrace());
        showRightTemplatesBtn.setVisible(flags.hasTrace());
        showRightTemplatesBtn.setManaged(flags.hasTrace());
        templatesUrgentBadge.setVisible(flags.hasMissing());
        // Without a template trace the templates pane is not left open.
        if (!flags.hasTrace() && rightTemplatesPane.isVisible()) editorLayout.collapseRight();
    }

    @FXML
    private void toggleRightSearch() {
        editorLayout.toggleRight(rightSearchPane);
        if (rightSearchPane.isVisible()) {
            // Focus waits for the next pulse, after the pane has become visible.
            Platform.runLater(() -> rightSearchPaneController.focusField());
        }
    }

    /**
     * Navigates to the selected hit and focuses it in the nav tree.
     */
    private void navigateToSearchResult(AnnotationBox hit) {
        overlayRenderer.navigateToBox(hit);
        Platform.runLater(() -> treeViewPaneController.focusBox(hit));
    }

    @FXML
    private void collapseSidebar() {
        editorLayout.collapseLeft();
    }

    private void minimizeRightSidebar() {
        editorLayout.collapseRight();
    }

    /** Applies the choices made in the mask-sheet draw table. */
    private final class DrawTableActions implements MaskSheetDrawTableActions {
        @Override
        public void kindChosen(BoxAnnotation box, String piType) {
            // A kind or empty-behaviour choice only changes the table row. A scope choice changes
            // which pages show the box, so it redraws the page too.
            maskSheetDraft.setLabel(box, piType);
            markDirty();
            refreshMaskSheetDrawTable();
        }

        @Override
        public void pagesChosen(BoxAnnotation box, RectScope scope) {
            // renderPage also refreshes the table, so the scope shows on both the page and the
            // table.
            maskSheetDraft.setScope(box, scope);
            markDirty();
            renderPage();
        }

        @Override
        public void whenEmptyChosen(BoxAnnotation box, EmptyBehaviour behaviour) {
            maskSheetDraft.setBehaviour(box, behaviour);
            markDirty();
            refreshMaskSheetDrawTable();
        }

        @Override
        public void remove(BoxAnnotation box) {
            removeDrawnBox(box);
        }

        @Override
        public void point(BoxAnnotation box) {
            flashBox(box);
        }
    }
}
