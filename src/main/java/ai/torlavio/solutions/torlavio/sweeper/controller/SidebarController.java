package ai.torlavio.solutions.torlavio.sweeper.controller;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.EngineState;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.EngineToggle;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.FileStep;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.PageProgress;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.SchedulerPhase;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * The left sidebar: the navigation rail, the collapse/expand control, and the engine block — the
 * state word with its coloured dot and the start/stop button.
 * <p>
 * Under that the <b>scanning widget</b> appears while the engine works: the running step name
 * (one of the shared {@link FileStep} words), the file it acts on, and a compact progress bar. The bar fill is a region whose
 * width is a {@link DoubleProperty} bound to the track's live width, so a progress update is a
 * single property set.
 * <p>
 * The same widget shape serves the two reviews. The <b>review widget</b> names the file a reviewer
 * is ruling on; the <b>preview widget</b> names the one a scan reviewer has open. Either disappears
 * when cleared, and collapses to its icon alone.
 * <p>
 * The projects entry is always present; once a project is opened, its files and project
 * configuration entries appear under a divider and the open project's name.
 */
@Slf4j
public class SidebarController {

    private static final String ENGINE_DOT = "engine-dot";

    @FXML
    private VBox sidebarRail;
    @FXML
    private Button collapseToggle;
    @FXML
    private FontIcon collapseToggleIcon;

    // The project entries: the projects entry is always present; once a project is open the files
    // entry appears with the open project's name above it.
    @FXML
    private HBox projectsNavItem;
    @FXML
    private Region projectGroupSeparator;
    @FXML
    private VBox projectGroupBox;
    @FXML
    private Label projectGroupLabel;
    @FXML
    private HBox filesNavItem;

    @FXML
    private HBox projectConfigNavItem;
    @FXML
    private HBox maskSheetsNavItem;

    // The global configuration page.
    @FXML
    private HBox configNavItem;

    // The help page.
    @FXML
    private HBox helpNavItem;

    // The engine block pinned at the bottom of the rail.
    @FXML
    private Label engineCaptionLabel;
    @FXML
    private Region engineDot;
    @FXML
    private Label engineStateLabel;
    @FXML
    private Button engineToggle;
    @FXML
    private FontIcon engineToggleIcon;

    // The scanning widget: visible while the engine works, hidden otherwise.
    @FXML
    private VBox scanningWidget;
    @FXML
    private Label scanningCaption;
    @FXML
    private Label scanningFileLabel;
    @FXML
    private HBox scanningTrack;
    @FXML
    private Region scanningFill;
    @FXML
    private Label scanningPagesLabel;

    // The review widget: the file a reviewer is ruling on, or nothing when none waits.
    @FXML
    private VBox reviewWidget;
    @FXML
    private Label reviewCaption;
    @FXML
    private Label reviewFileLabel;

    // The preview widget: the file a scan reviewer has open, or nothing when none is open.
    @FXML
    private VBox previewWidget;
    @FXML
    private Label previewCaption;
    @FXML
    private Label previewFileLabel;

    private final NavigationRoutes routes;
    private boolean collapsed;
    private Consumer<Boolean> onCollapseChanged;
    private EngineControls engineControls;

    // Nav-item captions that hide when collapsing; the icons stay.
    private final List<Node> navItemTexts = new ArrayList<>();

    private final DoubleProperty scanFraction = new SimpleDoubleProperty();
    private SchedulerPhase enginePhase = SchedulerPhase.STOPPED;
    private boolean workingOnFile;
    // Whether the scanning widget has a detail line to show; kept across collapsing, which only
    // hides the label.
    private boolean hasScanDetail = true;

    public SidebarController(final NavigationRoutes routes) {
        this.routes = routes;
    }

    @FXML
    private void initialize() {
        wireNavigation(projectsNavItem, routes.projects());
        wireNavigation(filesNavItem, routes.files());
        wireNavigation(projectConfigNavItem, routes.projectConfig());
        wireNavigation(maskSheetsNavItem, routes.maskSheets());
        wireNavigation(configNavItem, routes.config());
        wireNavigation(helpNavItem, routes.help());

        // A zero minimum width lets the fill shrink to nothing at fraction 0 instead of keeping
        // its content's minimum.
        scanningFill.setMinWidth(0);
        // Preferred and max width both follow track width times fraction, so one property set
        // moves the bar, e.g. a 200 px track at 0.5 gives 100 px.
        scanningFill.prefWidthProperty()
                .bind(scanningTrack.widthProperty().multiply(scanFraction));
        scanningFill.maxWidthProperty()
                .bind(scanningTrack.widthProperty().multiply(scanFraction));

        // Cache the nav-item captions that vanish when collapsing (the icons stay).
        for (var item : List.of(projectsNavItem, filesNavItem,
                projectConfigNavItem, maskSheetsNavItem, configNavItem, helpNavItem)) {
            for (var child : item.getChildren()) {
                if (child.getStyleClass().contains("nav-item-text")) {
                    navItemTexts.add(child);
                }
            }
        }
    }

    // ---- the scanning widget -----------------------------------------------

    /**
     * A pipeline step is working on a file: show the widget and update it. The shown word is
     * {@link FileStep#word}.
     */
    public void setFileStep(final FileStep step, final String fileName, final int page, final int total) {
        setWorkingOnFile(true);
        setShown(scanningWidget, true);
        var progress = new PageProgress(fileName, page, total);
        scanningCaption.setText(step.word());
        scanningFileLabel.setText(fileName);
        // Restores the detail line an earlier blank engine message may have hidden.
        hasScanDetail = true;
        applyScanDetailVisibility();
        scanningPagesLabel.setText(progress.progressText());
        scanFraction.set(progress.fraction());
    }

    /**
     * The engine is starting and loading its previous state. No file is known yet, so the widget
     * names the operation itself instead of a file.
     */
    public void setStarting() {
        setWorkingOnFile(false);
        // An empty detail hides the file line, so the caption stands alone.
        showEngineMessage("Wczytywanie poprzedniego stanu…", "");
    }

    /**
     * The engine is searching for files — no file is known yet, so the widget names the search,
     * as {@link #setStarting} names its set-up.
     */
    public void setSearching() {
        setWorkingOnFile(false);
        showEngineMessage("Szukanie plików", "");
    }

    /** Stop was requested: the widget names the wait. */
    public void setStopping() {
        setWorkingOnFile(false);
        showEngineMessage(FileStep.STOPPING.word(), "");
    }

    /**
     * detail must not be null, since isBlank is called on it.
     */
    private void showEngineMessage(final String caption, final String detail) {
        setShown(scanningWidget, true);
        scanningCaption.setText(caption);
        scanningFileLabel.setText(detail);
        hasScanDetail = !detail.isBlank();
        applyScanDetailVisibility();
        scanningPagesLabel.setText("");
        // The bar is emptied and the page counter cleared, since no file is in progress.
        scanFraction.set(0.0);
    }

    private void applyScanDetailVisibility() {
        // The file label shows only when expanded and there is detail, so collapsing and messages
        // both keep it correct.
        setShown(scanningFileLabel, !collapsed && hasScanDetail);
    }

    public void clearScanning() {
        setWorkingOnFile(false);
        setShown(scanningWidget, false);
    }

    private void setWorkingOnFile(final boolean working) {
        // Re-renders only on a real change, to avoid redrawing the engine block on every page
        // update.
        if (workingOnFile != working) {
            workingOnFile = working;
            renderEngineState();
        }
    }

    // ---- the review widget ---------------------------------------------------

    /** A reviewer is ruling on a file: name it and show the widget. */
    public void setInReview(final String fileName) {
        showNamedWidget(reviewWidget, reviewFileLabel, fileName);
    }

    /** Nothing waits for a reviewer: hide the review widget. */
    public void clearInReview() {
        setShown(reviewWidget, false);
    }

    /**
     * The reviewer's Save is running: the widget keeps its file and trades the caption for
     * "Zapisywanie".
     */
    public void setReviewSaving() {
        reviewCaption.setText("Zapisywanie");
    }

    /**
     * Restores the caption setReviewSaving replaced; the file name is left as it is.
     */
    public void clearReviewSaving() {
        reviewCaption.setText("W przeglądzie");
    }

    // ---- the preview widget --------------------------------------------------

    /** A scan reviewer has a file open: name it and show the widget. */
    public void setInPreview(final String fileName) {
        showNamedWidget(previewWidget, previewFileLabel, fileName);
    }

    /** No scan reviewer has a file open: hide the preview widget. */
    public void clearInPreview() {
        setShown(previewWidget, false);
    }

    /**
     * Shown before the name is set; collapsing hides the label separately, so the name remains
     * when the rail expands.
     */
    private static void showNamedWidget(final VBox widget, final Label fileLabel, final String fileName) {
        setShown(widget, true);
        fileLabel.setText(fileName);
    }

    // ---- navigation highlight ----------------------------------------------

    /** Highlights the navigation entry for {@code section}; shows the project entries and names the open project when one is given. */
    public void setActiveSection(final Section section, final String projectName) {
        setActive(projectsNavItem, section == Section.PROJECTS);
        setActive(filesNavItem, section == Section.FILES);
        setActive(projectConfigNavItem, section == Section.PROJECT_CONFIG);
        setActive(maskSheetsNavItem, section == Section.MASK_SHEETS);
        setActive(configNavItem, section == Section.CONFIG);
        setActive(helpNavItem, section == Section.HELP);

        // The group belongs to the open project: shown only when one is open, hidden otherwise.
        boolean hasProject = projectName != null;
        setShown(filesNavItem, hasProject);
        setShown(projectConfigNavItem, hasProject);
        setShown(projectGroupSeparator, hasProject);
        // The name also goes in a tooltip, for when the label is too narrow to show it whole.
        projectGroupLabel.setText(hasProject ? projectName : "");
        projectGroupLabel.setTooltip(hasProject ? new Tooltip(projectName) : null);

        // The project group shows only with a project open and the rail expanded; setCollapsed
        // applies the same rule.
        setShown(projectGroupBox, hasProject && !collapsed);
    }

    private static void wireNavigation(final HBox item, final Runnable route) {
        // A null route hides its entry, and it is never wired.
        if (route == null) {
            setShown(item, false);
            return;
        }
        // Wiring happens once in initialize, so routes are fixed for the controller's life.
        item.setOnMouseClicked(event -> route.run());
    }

    private static void setActive(final HBox item, final boolean active) {
        // removeAll is used so any duplicate active class is cleared before it is set again.
        item.getStyleClass().removeAll("nav-item-active");
        if (active) {
            item.getStyleClass().add("nav-item-active");
        }
    }

    /**
     * Locks or frees the sidebar's navigation. The items stay visible and only go inert, so the
     * rail keeps its shape.
     */
    public void setNavigationBusy(final boolean busy) {
        // Disables items without hiding them, so the rail keeps its shape.
        projectsNavItem.setDisable(busy);
        filesNavItem.setDisable(busy);
        projectConfigNavItem.setDisable(busy);
        maskSheetsNavItem.setDisable(busy);
        configNavItem.setDisable(busy);
        helpNavItem.setDisable(busy);
    }

    /** Which page the main area is on — decides which entry the sidebar lights up. */
    public enum Section {PROJECTS, FILES, PROJECT_CONFIG, MASK_SHEETS, CONFIG, HELP}

    // ---- engine block --------------------------------------------------------

    public void setEngineState(final SchedulerPhase phase) {
        // A null phase becomes STOPPED, as in the bottom status bar.
        this.enginePhase = phase == null ? SchedulerPhase.STOPPED : phase;
        renderEngineState();
    }

    private void renderEngineState() {
        EngineState state = EngineState.of(enginePhase, workingOnFile);
        engineStateLabel.setText(state.label());
        // setAll swaps the dot's classes for the base class plus the state class, dropping any
        // earlier state colour.
        engineDot.getStyleClass().setAll(ENGINE_DOT, state.cssClass());
        renderEngineToggle(EngineToggle.of(enginePhase));
    }

    private void renderEngineToggle(final EngineToggle toggle) {
        engineToggleIcon.setIconLiteral(toggle.faIcon());
        engineToggleIcon.getStyleClass().removeAll(EngineToggle.ICON_CLASSES);
        engineToggleIcon.getStyleClass().add(toggle.iconClass());
        engineToggle.setDisable(!toggle.enabled());
        engineToggle.setAccessibleText(toggle.label());
    }

    // A press the current phase cannot take, or one with no handler wired, is logged and ignored.
    @FXML
    private void onEngineToggle() {
        EngineToggle toggle = EngineToggle.of(enginePhase);
        // Checked again on press, since the phase may have changed after the button was last
        // rendered.
        if (!toggle.enabled()) {
            log.info("Engine toggle: pressed while {}, which cannot take it.", enginePhase);
            return;
        }
        Runnable action = actionFor(toggle.intent());
        if (action == null) {
            log.warn("Engine toggle: no {} handler wired.", toggle.intent());
            return;
        }
        action.run();
    }

    private Runnable actionFor(final EngineToggle.Intent intent) {
        // Before setEngineControls runs there is no handler, and the press is only logged.
        if (engineControls == null) {
            return null;
        }
        return intent == EngineToggle.Intent.START ? engineControls.start() : engineControls.stop();
    }

    // ---- collapse -----------------------------------------------------------

    @FXML
    private void onToggleCollapse() {
        // Toggled before notifying so the listener gets the new state.
        setCollapsed(!collapsed);
        if (onCollapseChanged != null) {
            onCollapseChanged.accept(collapsed);
        }
    }

    public void setCollapsed(final boolean value) {
        collapsed = value;
        sidebarRail.getStyleClass().removeAll("nav-rail-collapsed");
        if (collapsed) {
            sidebarRail.getStyleClass().add("nav-rail-collapsed");
        }
        collapseToggleIcon.setIconLiteral(collapsed ? "fas-angle-double-right" : "fas-angle-double-left");

        // When collapsed only the icons remain: the engine block's texts and toggle and the
        // nav-item captions are hidden.
        setShown(engineCaptionLabel, !collapsed);
        setShown(engineStateLabel, !collapsed);
        setShown(engineToggle, !collapsed);
        for (Node n : navItemTexts) {
            setShown(n, !collapsed);
        }
        // Uses filesNavItem visibility as the sign a project is open, since the name is not kept
        // here.
        setShown(projectGroupBox, !collapsed && filesNavItem.isVisible());

        // The scanning widget keeps only the icon and the bar when collapsed.
        setShown(scanningCaption, !collapsed);
        // Goes through the shared rule so a blank detail line stays hidden after expanding.
        applyScanDetailVisibility();
        setShown(scanningPagesLabel, !collapsed);

        // The review widget and the preview widget keep only their icons when collapsed.
        setShown(reviewCaption, !collapsed);
        setShown(reviewFileLabel, !collapsed);
        setShown(previewCaption, !collapsed);
        setShown(previewFileLabel, !collapsed);
    }

    // ---- wiring entry points -------------------------------------------------

    public void setOnCollapseChanged(final Consumer<Boolean> onCollapseChanged) {
        this.onCollapseChanged = onCollapseChanged;
    }

    public void setEngineControls(final EngineControls engineControls) {
        this.engineControls = engineControls;
    }

    // ---- helpers ------------------------------------------------------------

    private static void setShown(final Node node, final boolean shown) {
        node.setVisible(shown);
        node.setManaged(shown);
    }

    /**
     * Where each rail entry leads, supplied already bound. A null route hides its entry.
     */
    public record NavigationRoutes(Runnable projects, Runnable files, Runnable projectConfig,
                                   Runnable maskSheets, Runnable config, Runnable help) {}

    /**
     * What the engine toggle runs, by intent.
     */
    public record EngineControls(Runnable start, Runnable stop) {}
}
