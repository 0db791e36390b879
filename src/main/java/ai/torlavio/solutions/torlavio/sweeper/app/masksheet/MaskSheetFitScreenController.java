package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.pdf.PdfPageRenderer;
import ai.torlavio.solutions.torlavio.sweeper.controller.EditorController;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.WarningAction;
import ai.torlavio.solutions.torlavio.sweeper.controller.viewport.ContinuousViewport;
import ai.torlavio.solutions.torlavio.sweeper.controller.viewport.PointOnPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.CoverPlanRects;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.PagePoint;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.RectCut;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.RectOnPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.GroupTransform;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;
import ai.torlavio.solutions.torlavio.sweeper.service.box.RotationStrategy;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetApplier;
import ai.torlavio.solutions.torlavio.sweeper.ui.HoverText;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.QuestionCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;
import ai.torlavio.solutions.torlavio.sweeper.ui.text.PolishCount;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet.MaskSheetSummaries;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.input.MouseButton;

import lombok.extern.slf4j.Slf4j;

/**
 * The mask-sheet fit screen: moves, turns, scales and hides the rectangles of
 * the sheet plan or the templates plan, on every page or on one page, until the
 * aims are approved or the screen is left.
 */
@Slf4j
public class MaskSheetFitScreenController {

    private static final double STEP = 0.001;
    private static final int COARSE_MULTIPLIER = 10;
    /** No page picked; the current page stands in for it. */
    private static final int NO_PAGE = -1;

    private static final String BRING_BACK = "Przywróć na stronę";

    static final String APPLY_BLOCKED_BY_SCALE = "Popraw skalę albo naciśnij Esc";

    static final String RESET_HERE = "Zdejmuje z tej strony poprawkę i wyłączenie "
            + "zaznaczonych prostokątów, a bez zaznaczenia wszystkich. Wyłączone na "
            + "wszystkich stronach wraca wszędzie.";

    static final String RESET_PICKED = "Zaznaczone wracają pod grupę: znika ich "
            + "własne przesunięcie, odłączenie i wyłączenie, także na pojedynczych "
            + "stronach. Poprawki położenia na poszczególnych stronach zostają.";

    static final String RESTORE_HERE = "Cofa na tej stronie wszystko, co zrobiono "
            + "z zaznaczonymi prostokątami, a bez zaznaczenia ze wszystkimi, "
            + "od wejścia na ten ekran.";

    private final EditorController editor;

    /**
     * The one place the aims are kept: which plan is shown and adjusted, the
     * fits, what was shown at the start, and the undo history.
     */
    private final AimedFits aims;

    /** Where the screen's questions are shown. */
    private final ModalOverlay modalOverlay;

    /** What becomes of the approved aims. See {@link ApprovedAims}. */
    private final Consumer<ApprovedAims> onApproved;

    /** What leaving without approving leads back to. */
    private final Runnable onLeft;

    /** Whether per-page controls are offered under the flow this screen opens from. */
    private final AimScope aimScope;

    /** True while history is being stepped, so the step is not recorded again. */
    private boolean restoring;

    private MaskSheetFitBarController bar;

    /** The one control for the scale of what is shown, and its rejection state. */
    private ScaleField scaleField;

    private PointOnPage dragFrom;

    /**
     * The rectangle the pointer landed on, or {@code null} on paper. Held from
     * press to release, so a still release on one of several picked rectangles
     * can narrow the selection to it.
     */
    private String pressedRectId;

    /**
     * Where the last move reached nothing, so the same note is not logged
     * again; {@code null} after each redraw.
     */
    private String wentNowhereOn;

    /** The open document's page canvases, kept until the next redraw. */
    private List<PageCanvas> pagesOfOpenDocument;

    /**
     * Each plan's cuts, reused while the fit and the pages are the same as
     * they were last time.
     */
    private final Map<AimKind, KnownCuts> knownCuts = new EnumMap<>(AimKind.class);

    /** What is picked, by rectangle id. */
    private Set<String> selectedRectIds = new LinkedHashSet<>();

    /**
     * The page the selection was clicked on, or {@link #NO_PAGE} when it was
     * picked from the list or nothing is picked.
     */
    private int pickedPage = NO_PAGE;

    /** The page the list was last shown for. */
    private int listedPage = NO_PAGE;

    /** While the screen is on, so an event after {@link #dispose} can do nothing. */
    private boolean active;

    /** True while approval waits for a newly opened file. */
    private boolean awaitingFile;

    /** The repeat a held arrow runs; only one runs at a time. */
    private final ArrowHold arrowHold = new ArrowHold();

    /** The arrow currently holding the repeat, if any. */
    private Button heldArrow;

    /** Stops a held repeat at once when the window loses focus. */
    private final javafx.beans.value.ChangeListener<Boolean> windowFocus = (obs, was, focused) -> {
        if (!focused) {
            stopArrowHoldNow();
        }
    };

    /** The window watched for losing focus, while one is. */
    private javafx.stage.Window watchedWindow;

    /** Routes the viewport's sheet gestures into this screen's logic. */
    private final ContinuousViewport.SheetGestures gestures = new ContinuousViewport.SheetGestures() {
        @Override
        public void pressed(PointOnPage at) {
            onPressed(at);
        }

        @Override
        public void dragged(PointOnPage at) {
            onDragged(at);
        }

        @Override
        public void released(PointOnPage at) {
            onReleased(at);
        }

        @Override
        public void pressDropped() {
            onPressDropped();
        }

        @Override
        public void pressedOffPages() {
            onPressedOffPages();
        }
    };

    private MaskSheetRectListController rectList;

    /** The plan being aimed. */
    private CoverPlanRects plan() {
        return aims.active().plan();
    }

    private AimKind kind() {
        return aims.active().kind();
    }

    private MaskSheetFit fit() {
        return aims.fit();
    }

    private void setFit(MaskSheetFit fit) {
        aims.set(fit);
    }

    private boolean repeatsPagePattern() {
        return aims.active().repeatsPagePattern();
    }

    /** The fit shown when the screen opened. */
    private MaskSheetFit startingFit() {
        return aims.shownAtStart();
    }

    public MaskSheetFitScreenController(EditorController editor, FitTarget target,
            Consumer<ApprovedAims> onApproved, Runnable onLeft) {
        this.editor = editor;
        this.aims = new AimedFits(target.subjects());
        this.modalOverlay = target.overlay();
        this.aimScope = target.aimScope();
        this.onApproved = onApproved;
        this.onLeft = onLeft;
    }

    /**
     * What the screen opens on.
     *
     * @param subjects the plans offered, at least one and each of a different kind
     * @param overlay  where the screen's questions are shown
     * @param aimScope whether per-page controls are offered
     */
    public record FitTarget(List<AimSubject> subjects, ModalOverlay overlay, AimScope aimScope) {
        public FitTarget {
            // Two subjects of the same kind are rejected because aims and cuts are kept one per
            // kind.
            if (subjects.isEmpty() || subjects.stream().map(AimSubject::kind).distinct().count() != subjects.size()) {
                throw new IllegalArgumentException("Dopasuj moves one plan of each kind at most, "
                        + "and at least one: " + subjects.stream().map(AimSubject::kind).toList());
            }
            // The list is copied, so later changes to the caller's list do not reach the screen.
            subjects = List.copyOf(subjects);
        }

        /** Opens with {@link AimScope#ONE_FILE}. */
        public FitTarget(List<AimSubject> subjects, ModalOverlay overlay) {
            this(subjects, overlay, AimScope.ONE_FILE);
        }
    }

    public void start(MaskSheetFitBarController barController, String approveLabel) {
        this.bar = barController;
        editor.getSession().clearTransientState();
        editor.startMaskSheetPreview(gestures);
        active = true;
        editor.pauseInput();
        this.rectList = editor.showMaskSheetRectList();
        rectList.clearPicked();
        rectList.setPerPageTogglesAllowed(aimScope.allowsPerPageControls());
        rectList.setOnPickedChanged(numbers -> pickFromList(
                numbers.stream().map(this::rectIdPickedInList)
                        .flatMap(java.util.Optional::stream)
                        .collect(Collectors.toCollection(LinkedHashSet::new))));
        rectList.setOnPageChosen(choice -> {
            // A choice that arrives after the screen was left must not move the editor.
            if (!active) {
                log.info("Page {} was chosen in the rectangle list after the fit screen "
                                + "was left; ignored.", choice.filePage() + 1);
                return;
            }
            java.util.Optional<String> rectId = rectIdAt(choice.rectNumber());
            if (rectId.isEmpty()) {
                log.warn("Page {} of rectangle {} was chosen, but the plan "
                                + "has only {} rectangles; going to the page.",
                        choice.filePage() + 1, choice.rectNumber(), plan().rectIds().size());
            }
            // Falls back to the page when the rectangle cannot be revealed on it.
            if (rectId.isEmpty() || !editor.revealMaskSheetRects(choice.filePage(), Set.of(rectId.get()))) {
                editor.goToPage(choice.filePage());
            }
        });
        rectList.setOnPageToggled(toggle -> {
            java.util.Optional<String> choiceOf = rectIdAt(toggle.rectNumber());
            if (choiceOf.isEmpty()) {
                // A number this plan does not have: nothing changes, the list is restated.
                log.warn("Page {} of rectangle {} was toggled, but the plan "
                                + "has only {} rectangles; restating the list rather than "
                                + "acting on it.",
                        toggle.filePage() + 1, toggle.rectNumber(), plan().rectIds().size());
                redraw();
                return;
            }
            String rectId = choiceOf.get();

            // Showing goes through shownHere, so a rectangle hidden on every page comes back
            // everywhere.
            setFit(toggle.shown()
                    ? shownHere(toggle.filePage(), rectId)
                    : fit().hiddenOn(toggle.filePage(), rectId));
            redraw();
        });
        editor.currentPageProperty().addListener(pageListener);
        // The editor's undo and redo step this screen's history while it is on.
        editor.takeOverUndo(new EditorController.UndoTakeover(
                () -> stepHistory(-1), () -> stepHistory(1)));
        wireControls(approveLabel);
        redraw();
    }

    /** What turning the page owes the screen. */
    private final javafx.beans.value.ChangeListener<Number> pageListener =
            (obs, was, is) -> {
                // Once the screen is left, a page change touches nothing here; while it is on, a
                // typed but unentered scale is dropped.
                if (active) {
                    scaleField.discardTyped();
                    restateThisPage();
                }
            };

    public void dispose() {
        // A second dispose returns here, so the editor's listeners, undo and preview are released
        // only once.
        if (!active) return; // disposing twice must not tear the editor down twice
        // The repeat stops while active is still true, so the entry recorded on stopping goes into
        // history.
        stopArrowHoldNow();  // a held repeat must not outlive the screen
        active = false;
        editor.showWarning("");
        editor.showReading("");
        editor.currentPageProperty().removeListener(pageListener);
        editor.releaseUndo();
        if (rectList != null) {
            rectList.setOnPickedChanged(null);
            rectList.setOnPageChosen(null);
            rectList.setOnPageToggled(null);
            rectList.clearPicked();
            rectList = null;
            editor.hideMaskSheetRectList();
        }
        editor.stopMaskSheetPreview();
        editor.resumeInput();
    }

    private void wireControls(String approveLabel) {
        bar.getBackButton().setOnAction(event -> leave());

        // A held arrow stops when the window loses focus, not only on its release.
        stopArrowHoldOnWindowUnfocus(bar.getRoot());

        wireArrow(bar.getLeftButton(), -STEP, 0);
        wireArrow(bar.getRightButton(), STEP, 0);
        wireArrow(bar.getUpButton(), 0, -STEP);
        wireArrow(bar.getDownButton(), 0, STEP);
        bar.getRotateButton().setOnAction(event -> rotate());
        wireScale();

        // Without per-page controls only the all-pages scope can be chosen.
        bar.getThisPageScopeButton().setDisable(!aimScope.allowsPerPageControls());
        if (!aimScope.allowsPerPageControls()) {
            bar.getAllPagesScopeButton().setSelected(true);
        }
        showAimOnScaleField();
        bar.getScopeGroup().selectedToggleProperty().addListener((obs, was, is) -> {
            // A toggle group can be left with nothing selected; the previous choice is put back so
            // the scope is never undefined.
            if (is == null) {
                // One scope always stays chosen.
                bar.getScopeGroup().selectToggle(was);
                return;
            }
            stopArrowHoldNow();  // a repeat running under this must not outlive the choice
            scaleField.discardTyped();
            if (is == bar.getAllPagesScopeButton()) {
                // Aiming the whole sheet: nothing stays picked.
                selectAndReveal(Set.of());
            }
            showAimOnScaleField();
            redraw();
        });

        wirePlanSwitch();

        bar.getHideButton().setOnAction(event -> toggleHidden());
        bar.getResetButton().setOnAction(event -> reset());
        bar.getRestoreButton().setOnAction(event -> restoreSaved());
        bar.getUndoButton().setOnAction(event -> stepHistory(-1));
        bar.getRedoButton().setOnAction(event -> stepHistory(1));
        bar.getAllPagesButton().setOnAction(event -> applyHereToAllPages());
        bar.getApplyButton().setText(approveLabel);
        bar.getApplyButton().setOnAction(event -> approve());
    }

    /** Shows and wires the switch between plans, when more than one is offered. */
    private void wirePlanSwitch() {
        boolean offersSwitch = aims.offersSwitch();
        setShown(bar.getPlanSeparator(), offersSwitch);
        setShown(bar.getPlanBox(), offersSwitch);
        if (!offersSwitch) return;

        bar.getSheetPlanButton().setUserData(AimKind.SHEET);
        bar.getTemplatesPlanButton().setUserData(AimKind.TEMPLATES);
        showPlanOnSwitch();

        bar.getPlanGroup().selectedToggleProperty().addListener((obs, was, is) -> {
            if (is == null) {
                // One plan always stays chosen.
                bar.getPlanGroup().selectToggle(was);
                return;
            }
            AimKind chosen = (AimKind) is.getUserData();
            // A selection of the plan already active does nothing, for example when
            // showPlanOnSwitch puts the toggle back in line.
            if (chosen == kind()) return;
            stopArrowHoldNow();  // a repeat running under this must not outlive the switch
            scaleField.discardTyped();
            aims.switchTo(chosen);
            // The other plan may not have the picked rectangles, so nothing stays picked.
            selectAndReveal(Set.of());
            showAimOnScaleField();
            redraw();
        });
    }

    /** Selects the switch's toggle for the plan on show. */
    private void showPlanOnSwitch() {
        bar.getPlanGroup().getToggles().stream()
                .filter(toggle -> toggle.getUserData() == kind())
                .findFirst()
                .ifPresent(bar.getPlanGroup()::selectToggle);
    }

    private static void setShown(javafx.scene.Node node, boolean shown) {
        node.setVisible(shown);
        node.setManaged(shown);
    }

    /** Wires the scale field, its step buttons and its Esc handling. */
    private void wireScale() {
        scaleField = new ScaleField(bar);
        scaleField.setOnEntered(entered -> scaleTo(entered.factor()));
        scaleField.setOnRejectedChanged(rejected -> updateApplyButton());

        wireHold(bar.getScaleUpButton(), coarse -> scaleField.step(1));
        wireHold(bar.getScaleDownButton(), coarse -> scaleField.step(-1));

        // A filter on whichever scene the bar is in, so Esc reaches it first.
        javafx.event.EventHandler<javafx.scene.input.KeyEvent> revertOnEsc = this::takeRedScaleBackOnEsc;
        ai.torlavio.solutions.torlavio.sweeper.controller.interaction.SceneFollower.follow(bar.getRoot(),
                scene -> scene.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, revertOnEsc),
                scene -> scene.removeEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, revertOnEsc));
    }

    /**
     * Recomputes the apply button from the two reasons that can shut it: a
     * rejected scale value, or a file still awaited.
     */
    private void updateApplyButton() {
        FitControls.Control apply = FitControls.Control.ON;
        // A rejected scale wins over waiting for a file, and only the scale case gives a reason on
        // hover.
        if (scaleField.isRejected()) {
            apply = FitControls.Control.off(APPLY_BLOCKED_BY_SCALE);
        } else if (awaitingFile) {
            apply = FitControls.Control.SILENTLY_OFF;
        }
        showWithReason(apply, bar.getApplyButton(), bar.getApplyHost());
        bar.getApplyWaitNote().setVisible(awaitingFile);
        bar.getApplyWaitNote().setManaged(awaitingFile);
    }

    /**
     * On Esc, discards a rejected scale value, unless a modal question is
     * showing. Every other key, and Esc over a good value, falls through.
     */
    private void takeRedScaleBackOnEsc(javafx.scene.input.KeyEvent event) {
        // Esc goes through only while the screen is on, the scale is rejected and no question is
        // showing, so it can still close a question.
        if (event.getCode() != javafx.scene.input.KeyCode.ESCAPE
                || !active || !scaleField.isRejected() || modalOverlay.isShowing()) return;
        scaleField.discardTyped();
        // Consumed so Esc does not also reach the rest of the scene.
        event.consume();
    }

    /** Scales so that the field reads what was entered. */
    private void scaleTo(double factor) {
        if (!active) {
            log.info("A scale was entered after the fit screen was left; ignored.");
            return;
        }
        // Relative to the scale shown now.
        scale(factor / aimReach().scaleShown(), factor);
    }

    /** Binds one move arrow; Shift makes its step coarse. */
    private void wireArrow(javafx.scene.control.Button arrow, double dx, double dy) {
        wireHold(arrow, coarse -> move(dx, dy, coarse));
    }

    /**
     * Binds a button that steps once on a click and repeats while held, by
     * the primary mouse button or by Space or Enter. The step is handed
     * whether Shift was down when the hold started.
     */
    private void wireHold(javafx.scene.control.Button arrow, java.util.function.Consumer<Boolean> stepCoarse) {
        // Whether Shift is down, whether the hold was started from the keyboard,
        // and whether an activation key is down.
        boolean[] shiftHeld = {false};
        boolean[] keyStarted = {false};
        boolean[] keyDown = {false};

        Runnable step = () -> stepCoarse.accept(shiftHeld[0]);

        arrow.setOnAction(event -> stepCoarse.accept(shiftHeld[0]));
        // A repeat stops when its button is disabled.
        arrow.disabledProperty().addListener((obs, was, disabled) -> {
            // A disabled button gets no release event, so without this its repeat would keep
            // running.
            if (disabled) stopArrowHold(step);
        });
        // A keyboard hold stops when the button loses focus.
        arrow.focusedProperty().addListener((obs, was, focused) -> {
            if (!focused) {
                keyDown[0] = false;
                // Focus leaving ends only a hold the keyboard started; keyDown is cleared so the
                // next press of the key starts a new hold.
                if (keyStarted[0]) stopArrowHold(step);
            }
        });
        arrow.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, event -> {
            if (event.getButton() != MouseButton.PRIMARY) return;
            shiftHeld[0] = event.isShiftDown();
            // Focus goes to the button so a later Space or Enter, and the focus-lost stop, apply
            // to it; a button that cannot take focus is left as it is.
            if (arrow.isFocusTraversable()) arrow.requestFocus();
            keyStarted[0] = false;
            startArrowHold(arrow, step);
        });
        arrow.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_RELEASED, event -> {
            // A hold that the keyboard started is not ended by a mouse release.
            if (event.getButton() == MouseButton.PRIMARY && !keyStarted[0]) letGoOfArrowHold(step);
        });

        arrow.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == javafx.scene.input.KeyCode.SHIFT) {
                shiftHeld[0] = true;
                return;
            }
            if (!isArrowActivationKey(event.getCode())) return;
            // Auto-repeated presses of a key already down are swallowed.
            if (keyDown[0]) {
                event.consume();
                return;
            }
            keyDown[0] = true;
            // A mouse hold on the same step is already running, so the key neither restarts it nor
            // takes it over; keyStarted stays false and the key release will not end it.
            if (arrowHold.isActive(step)) return;   // a mouse hold is already running
            shiftHeld[0] = event.isShiftDown();
            keyStarted[0] = true;
            startArrowHold(arrow, step);
        });
        arrow.addEventFilter(javafx.scene.input.KeyEvent.KEY_RELEASED, event -> {
            if (event.getCode() == javafx.scene.input.KeyCode.SHIFT) {
                shiftHeld[0] = false;
                return;
            }
            if (!isArrowActivationKey(event.getCode())) return;
            keyDown[0] = false;
            // Only a hold the keyboard started.
            if (keyStarted[0]) letGoOfArrowHold(step);
        });
    }

    /**
     * Ends the given hold, if it is the one running, and records the gesture
     * once its last step has been handled.
     */
    private void letGoOfArrowHold(Runnable step) {
        if (!arrowHold.isActive(step)) return;
        // The repeat stops now, but the history entry is taken on the FX queue, after any step
        // already queued has been applied, so the entry holds the last step of the gesture.
        arrowHold.stopNow();
        Platform.runLater(() -> {
            // The screen may have been left before this runs; then nothing is recorded.
            if (active) recordHistory();
        });
    }

    /**
     * Starts a hold on the given button, ending any other one first, and
     * records the state the gesture steps back to.
     */
    private void startArrowHold(javafx.scene.control.Button arrow, Runnable step) {
        // Another button's repeat is still running: that button is disarmed so it no longer looks
        // pressed once its repeat is taken away.
        if (heldArrow != null && heldArrow != arrow && arrowHold.isRunning()) {
            heldArrow.disarm();   // a repeat runs for one button only
        }
        // Stopping first records the previous gesture, and the next line records the state this
        // new gesture can step back to.
        stopArrowHoldNow();       // one repeat at a time
        // This entry is the state before the first step of the hold, so a single undo takes back
        // the whole hold.
        recordHistory();
        heldArrow = arrow;
        arrowHold.start(step);
    }

    /** Whether this key presses the focused button. */
    private static boolean isArrowActivationKey(javafx.scene.input.KeyCode code) {
        return code == javafx.scene.input.KeyCode.SPACE
                || code == javafx.scene.input.KeyCode.ENTER;
    }

    /** Ends the given hold, if it is the one running. */
    private void stopArrowHold(Runnable step) {
        if (arrowHold.isActive(step)) stopArrowHoldNow();
    }

    /** Ends any held repeat, recording the gesture if one was running. */
    private void stopArrowHoldNow() {
        // Only a repeat that was actually running leaves a history entry; calling this with
        // nothing running changes nothing.
        boolean wasRunning = arrowHold.isRunning();
        arrowHold.stopNow();
        if (wasRunning) {
            recordHistory();
        }
    }

    /**
     * Ends the held repeat when the window of the node's scene loses focus,
     * following the node to whichever scene it is in.
     */
    private void stopArrowHoldOnWindowUnfocus(javafx.scene.Node node) {
        ai.torlavio.solutions.torlavio.sweeper.controller.interaction.SceneFollower.follow(node,
                this::watchWindowFocus, this::unwatchWindowFocus);
    }

    private void watchWindowFocus(javafx.scene.Scene scene) {
        watchedWindow = scene.getWindow();
        // A scene with no window gives no focus to watch, so only the button's own release ends a
        // hold.
        if (watchedWindow == null) {
            log.warn("The aiming bar is on a scene with no window; a held arrow will not stop when focus leaves.");
            return;
        }
        watchedWindow.focusedProperty().addListener(windowFocus);
    }

    private void unwatchWindowFocus(javafx.scene.Scene scene) {
        if (watchedWindow != null) {
            watchedWindow.focusedProperty().removeListener(windowFocus);
            watchedWindow = null;
        }
    }

    /**
     * A press on a rectangle picks it on the pressed page, or keeps the
     * selection when it is already picked; a press on paper picks nothing.
     */
    private void onPressed(PointOnPage at) {
        dragFrom = at;
        pressedRectId = editor.maskSheetRectAt(at).orElse(null);
        if (pressedRectId == null) {
            selectAndReveal(Set.of());
            return;
        }
        pickedPage = at.page();
        // Pressing an already picked rectangle keeps a multiple pick so it can be dragged
        // together; only its page is restated.
        if (selectedRectIds.contains(pressedRectId)) {
            restateThisPage();
        } else {
            selectAndReveal(Set.of(pressedRectId));
        }
    }

    /** A press beside every page: nothing is dragged and nothing stays picked. */
    private void onPressedOffPages() {
        dragFrom = null;
        pressedRectId = null;
        selectAndReveal(Set.of());
    }

    /** Picks exactly the given rectangles and restates what depends on the pick. */
    private void select(Set<String> rectIds) {
        scaleField.discardTyped();
        selectedRectIds = new LinkedHashSet<>(rectIds);
        // An empty pick drops the picked page, so thisPage follows the current page again.
        if (selectedRectIds.isEmpty()) {
            pickedPage = NO_PAGE;
        }
        editor.selectMaskSheetRects(selectedRectIds, thisPage());
        // A pick switches to the this-page scope, where that scope is offered.
        if (!selectedRectIds.isEmpty() && aimScope.allowsPerPageControls()) {
            bar.getThisPageScopeButton().setSelected(true);
        }
        restateFading();
        restateControls();
    }

    /**
     * Applies a pick from the list later on the FX queue, so it lands after
     * events already queued; ignored once the screen was left.
     */
    private void pickFromList(Set<String> rectIds) {
        // Deferred on the FX queue so the pick lands after events already queued, such as a press
        // on the canvas.
        Platform.runLater(() -> {
            if (!active) {
                log.info("Rectangles {} were picked in the rectangle list after the "
                        + "fit screen was left; ignored.", rectIds);
                return;
            }
            // A pick from the list has no page of its own.
            pickedPage = NO_PAGE;
            select(rectIds);
            showListIfMoved();
        });
    }

    /** Shows the current scale in the scale field. */
    private void showAimOnScaleField() {
        scaleField.show(aimReach().scaleShown());
    }

    /** Picks the given rectangles and marks them in the list too. */
    private void selectAndReveal(Set<String> rectIds) {
        select(rectIds);
        if (rectList != null) {
            rectList.select(numbersOf(rectIds));
        }
        showListIfMoved();
    }

    /**
     * The rectangle with a 1-based list number, or empty for a number the plan
     * does not have.
     */
    private java.util.Optional<String> rectIdAt(int number) {
        List<String> rectIds = plan().rectIds();
        // List numbers start at 1; 0, negative numbers and numbers past the end give empty.
        return number >= 1 && number <= rectIds.size()
                ? java.util.Optional.of(rectIds.get(number - 1))
                : java.util.Optional.empty();
    }

    /** Like {@link #rectIdAt}, logging a number the plan does not have. */
    private java.util.Optional<String> rectIdPickedInList(int number) {
        java.util.Optional<String> rectId = rectIdAt(number);
        if (rectId.isEmpty()) {
            log.warn("Rectangle {} was picked in the list, but the plan has only {} rectangles; it "
                    + "is left out.", number, plan().rectIds().size());
        }
        return rectId;
    }

    /** The list numbers of the given rectangles. */
    private Set<Integer> numbersOf(Set<String> rectIds) {
        LinkedHashSet<Integer> numbers = new LinkedHashSet<>();
        // Numbers come in the plan's numbering order, and rectangles not in it are left out.
        plan().numbering().forEach((rectId, number) -> {
            if (rectIds.contains(rectId)) numbers.add(number);
        });
        return numbers;
    }

    private void onReleased(PointOnPage at) {
        if (dragFrom == null) return;
        Point2D d = sheetMove(dragFrom, at);
        dragFrom = null;
        // The field is copied to a local and cleared first, so it never lasts beyond this release
        // whichever way the method returns.
        String pressedRectId = this.pressedRectId;
        this.pressedRectId = null;

        // A release where it was pressed, or a drag across pages, which sheetMove reduces to zero,
        // moves nothing.
        if (d.getX() == 0 && d.getY() == 0) {
            // A still release on one of several picked rectangles picks only that one.
            if (pressedRectId != null && selectedRectIds.size() > 1) {
                selectAndReveal(Set.of(pressedRectId));
            }
            return;
        }
        // With nothing picked a drag moves nothing; the drag previews in onDragged are likewise
        // skipped.
        if (selectedRectIds.isEmpty()) return;
        GroupTransform transform = asMove(d);
        if (!correctingThisPageOnly()) {
            setFit(nudgedBy(transform));
            redraw();
            return;
        }
        // On one page a drag corrects the picked rectangles on this page only.
        Set<String> targets = targetsHere();
        if (targets.isEmpty()) {
            log.info("Rectangles {} are picked, but none of them can be moved on page {}; "
                    + "the drag moves nothing.", selectedRectIds, thisPage() + 1);
            showAim(); // puts the preview back where the fit stands
            return;
        }
        correctHere(transform, targets);
    }

    /** Previews the fit the drag would leave, without keeping it. */
    private void onDragged(PointOnPage at) {
        if (dragFrom == null || selectedRectIds.isEmpty()) return;
        MaskSheetFit fit = draggedBy(asMove(sheetMove(dragFrom, at)));
        showAim(fit);
        showMismatchWarning(fit);
    }

    /** A press that ended without a release: the preview goes back to the fit. */
    private void onPressDropped() {
        dragFrom = null;
        pressedRectId = null;
        // The preview is put back on the FX queue, after pending events, and only while the screen
        // is still on.
        Platform.runLater(() -> {
            if (active) {
                showAim();
                showMismatchWarning();
            }
        });
    }

    /** Where a drag in progress leaves the fit. */
    private MaskSheetFit draggedBy(GroupTransform kept) {
        return correctingThisPageOnly()
                ? correctedHere(kept, targetsHere())
                : nudgedBy(kept);
    }

    /** The fit with the picked rectangles moved on every page. */
    private MaskSheetFit nudgedBy(GroupTransform kept) {
        return fit().nudged(selectedRectIds, kept.dx(), kept.dy());
    }

    private AimOnPages onPages() {
        return new AimOnPages(plan(), repeatsPagePattern(),
                documentPages(), aimScope.allowsPerPageControls());
    }

    /** Previews the current fit. */
    private void showAim() {
        showAim(fit());
    }

    /**
     * Previews the given fit of the active plan, and the other plan at its own
     * fit when there is one.
     */
    private void showAim(MaskSheetFit shown) {
        editor.previewMaskSheet(aims.active().aimedAt(shown),
                aims.other().map(other -> other.aimedAt(aims.fitOf(other.kind()))).orElse(null));
    }

    /**
     * The sheet move between two points, undoing the page's rotation; zero
     * when they are on different pages.
     */
    private Point2D sheetMove(PointOnPage from, PointOnPage to) {
        // Points on different pages share no frame, so the drag counts as no move at all.
        if (from.page() != to.page()) {
            log.warn("A sheet drag pressed on page {} was released on page {}; it moves nothing.",
                    from.page() + 1, to.page() + 1);
            return Point2D.ZERO;
        }
        return from.sheetMoveTo(to, editor.rotationOf(from.page()));
    }

    /** Moves by an arrow's step, coarse when asked, in screen directions. */
    private void move(double screenDx, double screenDy, boolean coarse) {
        // Shift multiplies the step by 10: a fine step of 0.001 becomes 0.01.
        double d = coarse ? COARSE_MULTIPLIER : 1;
        // Screen directions are turned back through the page's rotation.
        Point2D direction = RotationStrategy.fromDegrees(editor.rotationOf(thisPage()))
                .towardUnrotatedDirection(screenDx * d, screenDy * d);

        if (correctingThisPageOnly()) {
            Set<String> targets = targetsHere();
            if (targets.isEmpty()) {
                noteMoveWentNowhere("nothing here can be moved");
                return;
            }
            GroupTransform transform = asMove(direction);
            // With nothing picked, the this-page targets move together through movedOn; with a
            // pick, each target is corrected on its own through correctHere.
            if (selectedRectIds.isEmpty()) {
                setFit(fit().movedOn(thisPage(), targets,
                        transform.dx(), transform.dy(), plan()));
                redraw();
            } else {
                correctHere(transform, targets);
            }
            return;
        }
        setFit(onPages().arrowed(fit(), selectedRectIds, direction.getX(), direction.getY()));
        redraw();
    }

    private static GroupTransform asMove(Point2D move) {
        return GroupTransform.identity().movedBy(move.getX(), move.getY());
    }

    /** Logs a move that reached nothing, once per place and reason. */
    private void noteMoveWentNowhere(String reason) {
        String place = correctingThisPageOnly() ? "page " + (thisPage() + 1) : "all pages";
        String aim = place + ", " + reason;
        // The note is logged once for each place and reason; redraw clears wentNowhereOn, so after
        // the next redraw the same note can be logged again.
        if (!aim.equals(wentNowhereOn)) {
            log.info("A move of the sheet reaches nothing on {}.", aim);
        }
        wentNowhereOn = aim;
    }

    /** Turns the targets on this page, or the whole sheet as paper. */
    private void rotate() {
        if (!controls().turn().enabled()) {
            log.info("A turn was asked for while the turn is off ({}); it does nothing.", controls());
            return;
        }
        setFit(correctingThisPageOnly()
                ? fit().turnedOn(thisPage(), targetsHere(), plan())
                : fit().turnedAsPaper(plan()));
        redraw();
    }

    /**
     * Scales on this page or the whole sheet; the field shows the current
     * scale again when nothing was scaled.
     *
     * @param factor  the factor relative to the scale shown
     * @param reading the scale entered
     */
    private void scale(double factor, double reading) {
        // When neither branch scales anything, the field is set back to the real scale so it does
        // not keep showing a value that was never applied.
        if (correctingThisPageOnly() ? !scaledThisPage(factor) : !scaledWholeSheet(reading))
            showAimOnScaleField();
    }

    /** Scales the whole sheet about the middle of this page to the given scale. */
    private boolean scaledWholeSheet(double reading) {
        PageCanvas canvas = editor.pageCanvas(thisPage());
        if (canvas == null) {
            log.warn("Page {} has no canvas, so it has no middle to scale the sheet about; "
                    + "nothing is scaled.", thisPage() + 1);
            return false;
        }
        // The whole sheet is scaled by reading over the group's current scale. A group scale of
        // 0.8 and a reading of 1.0 scales by 1.25 about the middle of the page.
        setFit(fit().scaledAbout(reading / fit().group().scale(), plan().centreOfPage(canvas), plan()));
        redraw();
        return true;
    }

    /**
     * Scales on this page: the picked rectangles each on its own, or, with
     * nothing picked, the targets about the page's middle.
     */
    private boolean scaledThisPage(double factor) {
        if (!selectedRectIds.isEmpty()) {
            Set<String> targets = targetsHere();
            if (targets.isEmpty()) {
                log.info("Rectangles {} are picked, but none stands on page {}; nothing is scaled.",
                        selectedRectIds, thisPage() + 1);
                return false;
            }
            // This transform does not move or turn, only scales by the factor, and is applied to
            // each target on its own on this page.
            correctHere(new GroupTransform(0, 0, 0, factor), targets);
            return true;
        }
        PageCanvas canvas = editor.pageCanvas(thisPage());
        if (canvas == null) {
            log.warn("Page {} has no canvas, so it cannot be scaled about its middle; nothing is scaled.",
                    thisPage() + 1);
            return false;
        }
        setFit(fit().scaledOn(canvas, targetsHere(), factor, plan()));
        redraw();
        return true;
    }

    /** Which controls are on for the current selection, page and scope. */
    private FitControls controls() {
        return FitControls.of(aimReach(), kind(), !aimScope.allowsPerPageControls());
    }

    /** Applies a change to the given rectangles on this page. */
    private void correctHere(GroupTransform change, Set<String> targets) {
        if (targets.isEmpty()) return;
        showPickedInView(targets);
        setFit(correctedHere(change, targets));
        redraw();
    }

    /** The fit with the change applied to the given rectangles on this page. */
    private MaskSheetFit correctedHere(GroupTransform change, Set<String> targets) {
        int page = thisPage();
        MaskSheetFit fit = fit();
        for (String rectId : targets) {
            fit = fit.adjustedOn(page, rectId, change);
        }
        return fit;
    }

    /** What the selection, page and scope reach. */
    private AimReach aimReach() {
        return new AimReach(plan(), fit(), repeatsPagePattern(), thisPage(), selectedRectIds,
                correctingThisPageOnly());
    }

    /** The rectangles a gesture on this page acts on. */
    private Set<String> targetsHere() {
        return aimReach().here();
    }

    /** Whether the this-page scope is chosen. */
    private boolean correctingThisPageOnly() {
        return bar.getThisPageScopeButton().isSelected();
    }

    /** The rectangles hiding and resetting act on. */
    private Set<String> reach() {
        return aimReach().reach();
    }

    /** The text of the reading bar. */
    private String reading() {
        return (correctingThisPageOnly() ? readingHere() : readingEverywhere())
                + "  \u00b7  " + aimReach().targetReading(kind()) + groupGoneReading()
                + savedPressingReading();
    }

    private String savedPressingReading() {
        return aims.savedPressing(kind())
                ? "  \u00b7  " + MaskSheetSummaries.savedEarlierNote()
                : "";
    }

    /** The reading for all pages, measured on the current page. */
    private String readingEverywhere() {
        PagePoint point = fit().paperCornerOn(
                plan(), editor.pageCanvas(editor.currentPage()));
        return "Wszystkie strony  \u00b7  " + kind().reading(point, fit().group());
    }

    /** The reading for this page. */
    private String readingHere() {
        int page = thisPage();
        String place = "Strona " + (page + 1);
        Set<String> targets = targetsHere();
        if (targets.size() == 1) {
            // A null adjustment means this page holds no correction for the rectangle.
            GroupTransform transform = fit().adjustmentOn(page, targets.iterator().next());
            if (transform == null) return place + "  \u00b7  bez poprawki";
            return place + "  \u00b7  " + kind().reading(transform);
        }
        // Several targets: how many are in reach and how many are adjusted here.
        long adjusted = targets.stream().filter(rectId -> fit().isAdjustedOn(page, rectId)).count();
        return place + "  \u00b7  " + targets.size() + " prostok. w zakresie"
                + "  \u00b7  " + adjusted + " z poprawk\u0105";
    }

    /** A note when nothing moves with the group any more. */
    private String groupGoneReading() {
        // The note is added only when nothing moves with the group any more.
        return fit().movesAsAGroup(plan()) ? ""
                : "  \u00b7  Nic nie nale\u017cy ju\u017c do grupy \u2014 "
                + "przesuwanie ca\u0142ej nak\u0142adki niczego nie ruszy";
    }

    /**
     * Hides the reached rectangles, or shows them again when all of them are
     * hidden, on this page or on every page.
     */
    private void toggleHidden() {
        Set<String> targets = reach();
        if (targets.isEmpty()) return;
        int page = thisPage();
        boolean here = correctingThisPageOnly();
        // The button shows when every target is already hidden; otherwise it hides, so a mixed set
        // is hidden.
        boolean allOff = allHidden(targets, here, page);
        if (here) {
            showPickedInView(targets);
            for (String rectId : targets) {
                // Showing goes through shownHere, so a rectangle hidden on every page comes back
                // on every page, not only on this one.
                setFit(allOff ? shownHere(page, rectId) : fit().hiddenOn(page, rectId));
            }
        } else {
            for (String rectId : targets) {
                setFit(allOff
                        ? fit().shownOnEveryPage(rectId)
                        : fit().hiddenOnEveryPage(rectId));
            }
        }
        redraw();
    }

    private boolean allHidden(Set<String> targets, boolean here, int page) {
        MaskSheetFit current = fit();
        return !targets.isEmpty() && (here
                ? targets.stream().allMatch(rectId -> current.isHiddenOn(page, rectId))
                : targets.stream().allMatch(current::isHiddenEverywhere));
    }

    /**
     * The fit with the rectangle shown on the page; one hidden everywhere is
     * shown on every page.
     */
    private MaskSheetFit shownHere(int page, String rectId) {
        MaskSheetFit fit = fit().shownOn(page, rectId);
        // A rectangle hidden everywhere would stay hidden here in spite of shownOn, so it is shown
        // on every page instead.
        return fit.isHiddenEverywhere(rectId) ? fit.shownOnEveryPage(rectId) : fit;
    }

    /**
     * Resets the targets on this page, or the reached rectangles everywhere;
     * with nothing reached, asks before resetting the whole fit.
     */
    private void reset() {
        scaleField.discardTyped();
        if (correctingThisPageOnly()) {
            int page = thisPage();
            Set<String> targets = targetsHere();
            showPickedInView(targets);
            for (String rectId : targets) {
                // Each rectangle is first shown here and then loses its page exception, so the
                // reset also ends a hiding on every page.
                setFit(shownHere(page, rectId)
                        .withoutExceptionOn(page, rectId));
            }
            redraw();
            return;
        }
        Set<String> targets = reach();
        // Nothing in reach in the all-pages scope means the whole fit would be reset, so a
        // question is asked first.
        if (targets.isEmpty()) {
            confirmFullReset();
            return;
        }
        for (String rectId : targets) {
            setFit(fit().withoutIndividualPlacement(rectId).shownOnEveryPage(rectId));
        }
        redraw();
    }

    /** Asks, then resets the whole fit to the cutting identity. */
    private void confirmFullReset() {
        QuestionCardController.Content content = new QuestionCardController.Content(
                kind().getResetWholeTitle(), kind().getResetWholeQuestion(),
                kind().getResetWholeConfirm(), "Anuluj", true);
        QuestionCardController.confirm(modalOverlay, content, () -> {
            // This runs only when the question is confirmed; cancelling leaves the fit untouched.
            setFit(MaskSheetFit.cuttingIdentity());
            redraw();
        });
    }

    /** Puts the targets, the picked rectangles or the whole fit back as they were at the start. */
    private void restoreSaved() {
        scaleField.discardTyped();
        if (correctingThisPageOnly()) {
            int page = thisPage();
            Set<String> targets = targetsHere();
            showPickedInView(targets);
            setFit(fit().restoredOn(page, targets, startingFit(), plan()));
        } else if (selectedRectIds.isEmpty()) {
            setFit(startingFit());
        } else {
            setFit(fit().restored(selectedRectIds, startingFit(), plan()));
        }
        redraw();
    }

    /** Steps the history back (-1) or forward (1). */
    private void stepHistory(int direction) {
        if (!aims.canStep(direction)) return;
        scaleField.discardTyped();
        AimKind before = kind();
        // The flag is cleared in the finally block, so an exception during the step cannot leave
        // recording switched off for good.
        restoring = true;
        try {
            aims.step(direction);
            // A step onto the other plan switches to it and drops the pick.
            if (kind() != before) {
                showPlanOnSwitch();
                selectAndReveal(Set.of());
            }
            showAimOnScaleField();
            redraw();
        } finally {
            restoring = false;
        }
    }

    /** Records the current state, unless history is being stepped or an arrow is held. */
    private void recordHistory() {
        // While a step of history is being replayed, or while an arrow repeats, nothing is
        // remembered; the held repeat is recorded once, when it stops.
        if (restoring || arrowHold.isRunning()) return;
        aims.remember();
        updateHistoryButtons();
    }

    /** Repeats this page's correction of the targets on the other pages. */
    private void applyHereToAllPages() {
        int page = thisPage();
        showPickedInView(targetsHere());
        MaskSheetRepeat.Repeated repeated =
                repeat().from(page, targetsHere(), editor::pageCanvas);
        Set<Integer> copied = repeated.copiedPages();
        Set<Integer> overwritten = repeated.overwrittenPages();
        // With no page copied the fit is left as it was, but the bar is still restated and no
        // message is shown.
        if (!copied.isEmpty()) {
            setFit(repeated.fit());
        }
        redraw();
        if (copied.isEmpty()) return;
        StringBuilder message = new StringBuilder(
                "Powt\u00f3rzono na " + PolishCount.pagesLocative(copied.size()) + ".");
        if (!overwritten.isEmpty()) {
            message.append(" Nadpisano ")
                    .append(PolishCount.pages(overwritten.size()))
                    .append(" z w\u0142asn\u0105 poprawk\u0105.");
        }
        editor.showMessage(message.toString());
    }

    private MaskSheetRepeat repeat() {
        return new MaskSheetRepeat(plan(), fit(), repeatsPagePattern(), pageCount());
    }

    /** The page count, at least reaching the page worked on. */
    private int pageCount() {
        // The page worked on always counts, even when the editor reports fewer pages, so a repeat
        // never drops it.
        return Math.max(editor.pageCount(), thisPage() + 1);
    }

    /** Restates every control of the bar for the selection, page and scope. */
    private void updateGroupControls() {
        boolean picked = !selectedRectIds.isEmpty();
        boolean here = correctingThisPageOnly();
        int page = thisPage();
        Set<String> targets = reach();
        boolean scopeLocked = !aimScope.allowsPerPageControls();
        FitControls controls = controls();
        bar.getLeftButton().setDisable(!controls.move().enabled());
        bar.getRightButton().setDisable(!controls.move().enabled());
        bar.getUpButton().setDisable(!controls.move().enabled());
        bar.getDownButton().setDisable(!controls.move().enabled());
        showWithReason(controls.turn(), bar.getRotateButton(), bar.getRotateHost());
        scaleField.setEnabled(controls.scale().enabled());
        HoverText.say(bar.getScaleHost(), controls.scale().tooltip());
        updateHideButton(here, page, targets);
        updateResetButton(here, picked, page, targets);
        updateRestoreButton(here, picked, targets);
        // Repeating to all pages needs per-page controls, the this-page scope or a pick, and a
        // page it would actually copy to.
        bar.getAllPagesButton().setDisable(scopeLocked || (!here && !picked)
                || !repeat().wouldCopyAnything(page, targetsHere()));
        HoverText.say(bar.getAllPagesButton(),
                "Powtarza poprawk\u0119 z tej strony na pozosta\u0142ych stronach,"
                        + " nadpisuj\u0105c te z w\u0142asn\u0105 poprawk\u0105.");
        updateHistoryButtons();
    }

    private void updateHistoryButtons() {
        bar.getUndoButton().setDisable(!aims.canStep(-1));
        bar.getRedoButton().setDisable(!aims.canStep(1));
    }

    /** Enables or disables a node and puts the reason on its hover host. */
    private static void showWithReason(FitControls.Control control, javafx.scene.Node host,
            javafx.scene.Node hoverable) {
        host.setDisable(!control.enabled());
        HoverText.say(hoverable, control.tooltip());
    }

    private void updateHideButton(boolean here, int page, Set<String> targets) {
        boolean allOff = allHidden(targets, here, page);
        bar.getHideButton().setDisable(targets.isEmpty());
        bar.getHideButton().setText(allOff ? "W\u0142\u0105cz" : "Wy\u0142\u0105cz");
        HoverText.say(bar.getHideButton(), hideTooltip(here, allOff));
    }

    /** The hide button's tooltip for the scope and whether it would show again. */
    static String hideTooltip(boolean here, boolean allOff) {
        if (allOff) {
            return here
                    ? "Przywraca na tej stronie zaznaczone prostok\u0105ty, a bez zaznaczenia wszystkie."
                    + " Wy\u0142\u0105czone na wszystkich stronach wraca wsz\u0119dzie."
                    : "Przywraca zaznaczone na wszystkich stronach, na kt\u00f3re trafiaj\u0105.";
        }
        return here
                ? "Zdejmuje z tej strony zaznaczone prostok\u0105ty, a bez zaznaczenia wszystkie;"
                + " gdzie indziej zostaj\u0105."
                : "Zdejmuje zaznaczone ze wszystkich stron, na kt\u00f3re trafiaj\u0105.";
    }

    /** Enables the reset button only when the reset would change something. */
    private void updateResetButton(boolean here, boolean picked, int page, Set<String> targets) {
        MaskSheetFit current = fit();
        if (here) {
            bar.getResetButton().setDisable(targets.stream()
                    .noneMatch(rectId -> current.isExceptedOn(page, rectId)));
            HoverText.say(bar.getResetButton(), RESET_HERE);
        } else if (picked) {
            bar.getResetButton().setDisable(targets.stream().noneMatch(
                    rectId -> current.placements().containsKey(rectId)
                            || current.isHiddenEverywhere(rectId)));
            HoverText.say(bar.getResetButton(), RESET_PICKED);
        } else {
            bar.getResetButton().setDisable(current.isIdentity());
            HoverText.say(bar.getResetButton(), kind().getResetWholeTooltip());
        }
    }

    /** Enables the restore button only when the fit differs from the start. */
    private void updateRestoreButton(boolean here, boolean picked, Set<String> targets) {
        // Restore is off when the fit already aims as at the start, and in the this-page scope
        // when nothing here can be restored.
        boolean nothingToRestore = fit().sameAimAs(startingFit())
                || (here && targets.isEmpty());
        bar.getRestoreButton().setDisable(nothingToRestore);
        if (here) {
            HoverText.say(bar.getRestoreButton(), RESTORE_HERE);
        } else if (picked) {
            HoverText.say(bar.getRestoreButton(),
                    "Cofa wszystko, co zrobiono z zaznaczonymi od wej\u015bcia na ten ekran,"
                            + " na ka\u017cdej stronie.");
        } else {
            HoverText.say(bar.getRestoreButton(),
                    "Cofa ca\u0142e dopasowanie do stanu z wej\u015bcia na ten ekran."
                            + " Wcze\u015bniejsze edycje zostaj\u0105.");
        }
    }

    /**
     * Approves the aims, asking first when the sheet covers less than what
     * was saved.
     */
    private void approve() {
        if (awaitingFile) {
            log.info("The aim was approved before its file was on screen; ignored.");
            return;
        }
        // An empty list means the new sheet covers every page the saved one covered, so approval
        // goes ahead with no question.
        List<String> toWiden = aims.sheetCoversLessThanSaved(documentPages());
        if (toWiden.isEmpty()) {
            approveNow();
            return;   // the sheet covers everything the saved one did
        }
        QuestionCardController.Content content = new QuestionCardController.Content(
                "Nowa regu\u0142a kraw\u0119dzi",
                MaskSheetSummaries.clippedNote(
                        ((AimSubject.Sheet) aims.sheet().orElseThrow()).plan().numbering(), toWiden),
                "Zatwierd\u017a", "Anuluj", true);
        QuestionCardController.confirm(modalOverlay, content, this::approveNow);
    }

    private void approveNow() {
        // The aims are taken before dispose, and onApproved runs only after the screen is torn
        // down.
        ApprovedAims approved = aims.approved();
        dispose();
        onApproved.accept(approved);
    }

    /** Leaves without approving, asking first when something was changed. */
    private void leave() {
        // With nothing changed, leaving asks nothing.
        if (aims.untouched()) {
            dispose();
            onLeft.run();
            return;
        }
        QuestionCardController.Content content = new QuestionCardController.Content(
                "Niezapisane dopasowanie", "Czy na pewno chcesz wyj\u015b\u0107?",
                "Odrzu\u0107 zmiany i wyjd\u017a", "Anuluj", true);
        QuestionCardController.confirm(modalOverlay, content, () -> {
            dispose();
            onLeft.run();
        });
    }

    private void redraw() {
        wentNowhereOn = null;
        // Dropping the cached page list here forces documentPages to ask the session again, so a
        // redraw after a file opens or pages change never works on the old canvases.
        pagesOfOpenDocument = null;   // the pages may have changed
        // Recording before anything is shown means every change that ends in a redraw becomes one
        // history entry; recordHistory itself skips this while history is stepped or an arrow is
        // held.
        recordHistory();
        showAim();
        restateFading();
        showAimOnScaleField();
        updateGroupControls();
        showList();
        editor.showReading(reading());
        showMismatchWarning();
    }

    /** Fades the sheet beside this page in the this-page scope, and nowhere otherwise. */
    private void restateFading() {
        editor.fadeMaskSheetBeside(correctingThisPageOnly() ? thisPage() : NO_PAGE);
    }

    /** Restates what depends on the page being worked on. */
    private void restateThisPage() {
        restateFading();
        // In the this-page scope the reading is restated below, together with the controls.
        if (!correctingThisPageOnly()) editor.showReading(reading());

        // The list already shows this page, so it and the page-scope controls need no restating.
        if (listShowsThisPage()) return;
        if (correctingThisPageOnly()) restateControls();
        showList();
    }

    private void restateControls() {
        showAimOnScaleField();
        updateGroupControls();
        editor.showReading(reading());
    }

    private void showListIfMoved() {
        if (!listShowsThisPage()) showList();
    }

    private boolean listShowsThisPage() {
        return thisPage() == listedPage;
    }

    /** Shows the plan in the list for this page. */
    private void showList() {
        listedPage = thisPage();
        if (rectList != null) {
            rectList.showPlan(aims.active(), fit(), listedPage, editor.pageCount(), offPage());
        }
    }

    /** The picked page, or the current one when none is picked. */
    private int thisPage() {
        // A selection clicked on one page keeps working on that page even after the view scrolls
        // to another.
        return pickedPage != NO_PAGE ? pickedPage : editor.currentPage();
    }

    /** Brings the given rectangles into view on this page, while something is picked. */
    private void showPickedInView(Set<String> targets) {
        if (!selectedRectIds.isEmpty() && !targets.isEmpty()) {
            editor.bringBackMaskSheetRects(thisPage(), targets);
        }
    }

    /** Lets approval go ahead again once the awaited file is open. */
    public void refreshForOpenedFile() {
        if (!active) return;
        awaitingFile = false;
        updateApplyButton();
        redraw();
    }

    /** Holds approval until {@link #refreshForOpenedFile} is called. */
    public void holdApprovalUntilFileOpens() {
        awaitingFile = true;
        updateApplyButton();
    }

    private void showMismatchWarning() {
        showMismatchWarning(fit());
    }

    /**
     * Shows the mismatch warning for the given fit of the active plan, with
     * a way to bring back rectangles wholly off a page when there are any.
     */
    private void showMismatchWarning(MaskSheetFit shown) {
        List<String> summaries = new ArrayList<>();
        Optional<AimSubject.Sheet> optional = aims.sheet();
        optional.ifPresent(found -> {
            MaskSheetApplier.MismatchSummary summary = MaskSheetApplier.mismatchSummary(
                    found.sheet(), documentPages(), found.repeatsPagePattern());
            summaries.add(MaskSheetSummaries.summarize(
                    found.sheet(), summary.mismatches(), cutsOf(found, shownOf(AimKind.SHEET, shown)),
                    summary.rectsOnAbsentPages()));
        });
        aims.templates().ifPresent(found -> summaries.add(MaskSheetSummaries.summaryWithTemplates(
                found.plan(), cutsOf(found, shownOf(AimKind.TEMPLATES, shown)), optional.isPresent())));
        AimOnPages pages = onPages();
        // The bring-back action is offered only when some cut of the active plan could be brought
        // back.
        boolean anyMatch = cutsOf(aims.active(), shown).stream().anyMatch(cut -> pages.bringsBack(shown, cut));
        String text = MaskSheetSummaries.joinNonEmpty(summaries);
        if (anyMatch) {
            editor.showWarning(text, new WarningAction(BRING_BACK, this::bringBackOffPage));
        } else {
            editor.showWarning(text);
        }
    }

    /** The plan's cuts under the given fit, reused while nothing changed. */
    private List<RectCut> cutsOf(AimSubject subject, MaskSheetFit fit) {
        List<PageCanvas> pages = documentPages();
        KnownCuts cuts = knownCuts.get(subject.kind());
        // Cuts are recomputed only when the fit or the page list differs from the cached one; both
        // are compared with equals, so a fit equal in value reuses the cuts even when it is a new
        // object.
        if (cuts == null || !cuts.fit().equals(fit) || !cuts.pages().equals(pages)) {
            cuts = new KnownCuts(fit, pages,
                    MaskSheetApplier.planCuts(subject.plan(), pages, subject.repeatsPagePattern(), fit));
            knownCuts.put(subject.kind(), cuts);
        }
        return cuts.cuts();
    }

    /** Cuts worked out for a fit and the pages they were worked out on. */
    private record KnownCuts(MaskSheetFit fit, List<PageCanvas> pages, List<RectCut> cuts) {
    }

    /** The given fit for the active kind, the kept fit for the other. */
    private MaskSheetFit shownOf(AimKind kind, MaskSheetFit shown) {
        // Only the active plan shows the fit being previewed; the other plan keeps its stored fit.
        return kind() == kind ? shown : aims.fitOf(kind);
    }

    /** The rectangles wholly off their pages under the current fit. */
    private Set<RectOnPage> offPage() {
        return cutsOf(aims.active(), fit()).stream()
                .flatMap(cut -> cut.whollyOff().stream())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** Brings back the rectangles wholly off a page, then picks them there. */
    private void bringBackOffPage() {
        if (!active) {
            log.info("\"" + BRING_BACK + "\" was pressed after the fit screen was left; ignored.");
            return;
        }
        // The picked page is dropped first so thisPage is the current page when the off-page
        // rectangles are brought back.
        pickedPage = NO_PAGE;
        AimOnPages.BroughtBack back =
                onPages().broughtBackAll(fit(), cutsOf(aims.active(), fit()), thisPage());
        if (back.rectIds().isEmpty()) {
            log.info("\"" + BRING_BACK + "\" was pressed with nothing wholly off a page; the bar is restated.");
        } else {
            setFit(back.fit());
        }
        redraw();
        if (!back.rectIds().isEmpty()) {
            // The page is set after redraw, so the pick lands on the page the rectangles were
            // brought back to.
            pickedPage = back.page();
            selectAndReveal(back.rectIds());
            showPickedInView(back.rectIds());
        }
    }

    /** The open document's page canvases; empty with no document open. */
    private List<PageCanvas> documentPages() {
        // The list stays cached until the next redraw clears it; with no document open an empty
        // list is returned and nothing is cached, so the next call asks the session again.
        if (pagesOfOpenDocument != null) return pagesOfOpenDocument;
        PdfPageRenderer session = editor.getSession();
        if (session.getDocument() == null) return List.of();
        int numberOfPages = session.getDocument().getNumberOfPages();
        List<PageCanvas> pages = new ArrayList<>(numberOfPages);
        for (int page = 0; page < numberOfPages; page++) {
            pages.add(editor.pageCanvas(page));
        }
        // The cached list is an immutable copy, so cutsOf can compare it with equals against the
        // list a cut was worked out on.
        pagesOfOpenDocument = List.copyOf(pages);
        return pagesOfOpenDocument;
    }
}
