package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.controller.EditorController;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.HitGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.LaidBox;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlement;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.AppliedBy;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetSummary;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.MaskSheetMode;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetApplier;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetApplier.SheetPlan;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetCatalog;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.Action;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.ActionCommand;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.ActionType;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.AddLaidBoxAction;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.BatchAction;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.RecordMaskSheetTraceAction;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.RemoveLaidBoxAction;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.ModalFxml;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.CardProblem;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;
import ai.torlavio.solutions.torlavio.sweeper.ui.text.MaskSheetWords;
import ai.torlavio.solutions.torlavio.sweeper.ui.text.PolishCount;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet.MaskSheetOpening;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet.MaskSheetSummaries;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.Notice;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * The card that lays a mask sheet onto the open document.
 */
@Slf4j
@RequiredArgsConstructor
class MaskSheetApplyCard {

    private static final String FXML = "/fxml/modal/mask_sheet_apply_card.fxml";

    /// When a sheet has no page to act on, the card says this.
    private static final String NO_RENDERABLE_PAGE_MESSAGE =
            "Nakładka działa na PDF-ach i obrazach. Pliki tekstowe i arkusze ocenia sam silnik.";

    private final MaskSheetCatalog catalog;
    private final MaskSheetApplier applier;
    private final Entitlements entitlements;

    /// Where the traces of applied sheets are recorded; reached each time a sheet lands rather than once.
    private final Supplier<MaskSheetTrail> trail;

    @FXML
    private ListView<MaskSheet> list;
    @FXML
    private VBox modeBox;
    @FXML
    private CheckBox repeatToggle;
    @FXML
    private Label consequence;
    @FXML
    private CardProblem problem;
    @FXML
    private Button applyButton;
    @FXML
    private Button closeButton;
    @FXML
    private Button cancelButton;

    /** Whether there is a session a sheet can be aimed at. */
    boolean canApply(EditorController editor) {
        return editor.getSession().hasContent();
    }

    /// Whether the catalogue is empty. Side-effect free, so it can be asked before the card is opened.
    boolean hasNoSheet() {
        return catalog.listSheets().isEmpty();
    }

    /** What to tell the user when there is no sheet yet, depending on whether the licence allows creating one. */
    String noSheetYet() {
        return entitlements.has(Entitlement.MASK_SHEET_EDIT)
                ? "Nie ma jeszcze żadnej nakładki. Utwórz ją przyciskiem „Nowa nakładka” na ekranie „Nakładki”."
                : "Nie ma jeszcze żadnej nakładki, a ta licencja pozwala nakładać nakładki, ale nie tworzyć ich.";
    }

    /// Opens the card, or refuses with a notice when the catalogue has no sheet.
    void show(EditorController editor, ModalOverlay overlay) {
        List<MaskSheet> sheets = catalog.listSheets();
        if (sheets.isEmpty()) {
            log.info("Refused \"Nałóż nakładkę…\": the catalogue has no sheet.");
            editor.refuse("Nie ma jeszcze żadnej nakładki do nałożenia.",
                    new Notice("Nie nałożono nakładki", noSheetYet()));
            return;
        }

        // The session enters modal state only once the catalogue is known to have a sheet; the
        // refusal path leaves it untouched.
        editor.getSession().beginModal();
        overlay.show(loadCard(editor, overlay, sheets));
    }

    private Parent loadCard(EditorController editor, ModalOverlay overlay, List<MaskSheet> sheets) {
        Parent root = ModalFxml.loadInto(FXML, this);

        list.getItems().setAll(sheets);
        list.setCellFactory(view -> new ListCellShowingName());
        /// The first sheet that is not outdated, or the first one if all are.
        list.getSelectionModel().select(
                sheets.stream().filter(sheet -> !sheet.outdated()).findFirst().orElse(sheets.get(0)));

        ToggleGroup modes = new ToggleGroup();
        for (MaskSheetMode mode : MaskSheetMode.values()) {
            modeBox.getChildren().add(modeOption(modes, mode));
        }
        // Selecting the first mode follows the order of MaskSheetMode.values().
        modes.getToggles().get(0).setSelected(true);

        /// The one place that writes the consequence; it reads the session's current document each time.
        Runnable refresh = () -> {
            MaskSheet sheet = list.getSelectionModel().getSelectedItem();
            // The document is re-read on every refresh, so the text follows whatever document the
            // session holds at that moment.
            consequence.setText(describe(editor.getSession().getEntity(), sheet, chosenMode(modes), repeatToggle.isSelected()));
            // Apply stays disabled with no selection or an outdated sheet, which the selection
            // rule above avoids when any current sheet exists.
            applyButton.setDisable(sheet == null || sheet.outdated());
        };
        list.getSelectionModel().selectedItemProperty().addListener((obs, was, is) -> refresh.run());
        modes.selectedToggleProperty().addListener((obs, was, is) -> refresh.run());
        repeatToggle.selectedProperty().addListener((obs, was, is) -> refresh.run());
        // One explicit run fills the consequence and the button state before any listener fires.
        refresh.run();

        applyButton.setOnAction(event -> applyFromCard(editor, overlay, list.getSelectionModel().getSelectedItem(),
                chosenMode(modes), repeatToggle.isSelected()));
        cancelButton.setOnAction(event -> overlay.hide());
        closeButton.setOnAction(event -> overlay.hide());

        return root;
    }

    /**
     * The steps that replace the document's sheet rectangles with the ones the plan places.
     *
     * @param document  the open document
     * @param placement what the sheet places on the document
     * @param sheetName the sheet's name, which each placed rectangle carries
     * @return the steps, in the order they must be done
     */
    static List<ActionCommand> replacingSteps(
            DocumentEntity document, SheetPlan placement, String sheetName) {
        List<ActionCommand> steps = new ArrayList<>();

        /// The old rectangles are removed first, then the new ones are added.
        document.sheetRectangles().forEach(existing -> steps.add(new RemoveLaidBoxAction(existing)));

        // Every placed rectangle is tagged with sheetName, taken from the Ready sheet's name in
        // prepare.
        placement.placements().forEach(placed -> steps.add(new AddLaidBoxAction(
                LaidBox.SheetRectangle.ofSheet(placed.annotation(), sheetName, placed.type(), placed.sourceId()))));

        return steps;
    }

    private ApplyOutcome doApply(EditorController editor, MaskSheet sheet, MaskSheetMode mode,
                                 boolean repeatsPagePattern, MaskSheetFit fit) {
        Prepared prepared = prepare(editor.getSession().getEntity(), sheet, mode, repeatsPagePattern, fit);
        // A refusal returns before `perform`, so a refused application never reaches the undo
        // history.
        if (prepared.outcome() instanceof ApplyOutcome.Refused) {
            return prepared.outcome();
        }

        /// All steps go as one batch, so a single undo takes the whole application back.
        if (!editor.perform(new BatchAction(prepared.steps()))) {
            return new ApplyOutcome.NotApplied();
        }
        return prepared.outcome();
    }

    /**
     * The steps this application consists of, and the outcome it reports.
     */
    Prepared prepare(DocumentEntity document, MaskSheet sheet, MaskSheetMode mode,
                     boolean repeatsPagePattern, MaskSheetFit fit) {
        return prepare(document, sheet, mode, repeatsPagePattern, fit, true);
    }

    /**
     * Like {@link #prepare(DocumentEntity, MaskSheet, MaskSheetMode, boolean, MaskSheetFit)}, but without the steps
     * that reject engine findings.
     */
    Prepared prepareMoved(DocumentEntity document, MaskSheet sheet, MaskSheetMode mode,
                          boolean repeatsPagePattern, MaskSheetFit fit) {
        return prepare(document, sheet, mode, repeatsPagePattern, fit, false);
    }

    private Prepared prepare(DocumentEntity document, MaskSheet sheet, MaskSheetMode mode,
                             boolean repeatsPagePattern, MaskSheetFit fit, boolean settlesFindings) {
        // The last argument is true here and false in `describe`; anything other than Ready yields
        // a Refused outcome with no steps, so nothing is performed.
        var opening = MaskSheetOpening.open(sheet, entitlements, document, mode, repeatsPagePattern, true);
        if (!(opening instanceof MaskSheetOpening.Ready ready)) {
            /// The refusal uses the same words `describe` puts in the card.
            return new Prepared(List.of(),
                    new ApplyOutcome.Refused(describe(document, sheet, mode, repeatsPagePattern)));
        }

        SheetPlan plan = applier.planSheet(document, ready.sheet(), ready.pagesWide(), fit);
        // The replacing steps come first, so removals of the old sheet rectangles precede any
        // rejection or trace step in the batch.
        List<ActionCommand> steps = new ArrayList<>(replacingSteps(document, plan, ready.sheet().name()));
        // Rejections are built only when settlesFindings is true and the mode rejects anything;
        // prepareMoved passes false, so its batch never changes a finding's state.
        List<ActionCommand> rejections = settlesFindings && ready.mode().rejectsAnything()
                ? rejectingSteps(plan.sheetPages(), ready.mode()) : List.of();
        steps.addAll(rejections);
        /// The trace is recorded last, within the same batch.
        steps.add(new RecordMaskSheetTraceAction(traceOf(ready, plan, rejections.size()),
                document.getMaskSheetTrace(), trail.get()::record));
        // The outcome's rejected count is the number of rejection steps actually built, so it can
        // be lower than the count `describe` showed if findings changed in between.
        return new Prepared(steps, outcomeOf(ready.sheet(), plan, rejections.size()));
    }

    /**
     * The outcome reported after a sheet was placed on one document.
     *
     * @param silenced number of engine findings rejected
     */
    static ApplyOutcome outcomeOf(MaskSheet sheet, SheetPlan placement, int silenced) {
        String specifying = MaskSheetSummaries.summarize(sheet, placement.mismatches(), placement.cuts(),
                placement.rectsOffPages());
        // An empty summary gives an empty consequence, so no lone full stop is appended to the
        // body.
        String consequence = specifying.isEmpty() ? "" : specifying + ".";

        // Nothing placed and nothing rejected is PlacedNothing, shown as a refusal; nothing placed
        // but some findings rejected still counts as Applied.
        if (placement.placements().isEmpty() && silenced == 0) {
            return new ApplyOutcome.PlacedNothing(MaskSheetSummaries.joinWords(
                    "Ta nakładka nie ma nic do położenia na tym dokumencie.", consequence));
        }
        String body;
        if (placement.placements().isEmpty()) {
            body = "Nałożono nakładkę „" + sheet.name() + "”: nic nie dodano, ale odrzucono "
                    + PolishCount.hits(silenced) + " silnika.";
        }
        else {
            body = "Nałożono nakładkę „" + sheet.name() + "”: " + PolishCount.rectangles(placement.placements().size()) + ".";
        }
        return new ApplyOutcome.Applied(MaskSheetSummaries.joinWords(body, consequence));
    }

    /**
     * Applies the chosen sheet to the working document. When nothing went on, the reason is shown as a refusal;
     * otherwise the outcome is shown as a message.
     */
    void apply(EditorController editor, ModalOverlay overlay, MaskSheet sheet, MaskSheetMode mode,
               boolean repeatsPagePattern, MaskSheetFit fit) {
        if (sheet == null) {
            return;
        }
        ApplyOutcome outcome = doApply(editor, sheet, mode, repeatsPagePattern, fit);
        // PlacedNothing is shown the same way as a refusal, so a sheet that changed nothing is not
        // reported as success.
        if (outcome instanceof ApplyOutcome.Refused || outcome instanceof ApplyOutcome.PlacedNothing) {
            log.info("An aimed sheet did not go on: {}", outcome);
            outcome.said().ifPresent(reason -> editor.refuse(reason,
                    new Notice("Nie nałożono nakładki", reason)));
        }
        else {
            outcome.said().ifPresent(editor::showMessage);
        }
    }

    /**
     * Applies the sheet chosen on the card; problems are shown on the card, success closes it.
     */
    private void applyFromCard(EditorController editor, ModalOverlay overlay, MaskSheet sheet, MaskSheetMode mode,
                               boolean repeatsPagePattern) {
        if (sheet == null) {
            return;
        }
        // The card never passes a fit, so the applier receives null for it.
        ApplyOutcome outcome = doApply(editor, sheet, mode, repeatsPagePattern, null);
        // Problems stay on the card and leave it open; only Applied closes the overlay.
        if (outcome instanceof ApplyOutcome.Refused refused) {
            problem.show(refused.reason());
        }
        else if (outcome instanceof ApplyOutcome.PlacedNothing nothing) {
            problem.show(nothing.message());
        }
        else if (outcome instanceof ApplyOutcome.Applied applied) {
            overlay.hide();
            editor.showMessage(applied.message());
        }
        /// `NotApplied` says nothing.
    }

    /** The summary recorded as the trace of this application. */
    private static MaskSheetSummary traceOf(MaskSheetOpening.Ready ready, SheetPlan placement, int silenced) {
        return placement.toOutcome(ready.sheet().name(), silenced)
                .toSummary(ready.sheet().id(), ready.mode(), ready.pagesWide(), AppliedBy.HAND);
    }

    /// Describes in words what applying the sheet would do, or why it cannot be applied.
    private String describe(DocumentEntity document, MaskSheet sheet, MaskSheetMode mode, boolean repeatsPagePattern) {
        if (sheet == null) {
            return "";
        }
        // The last argument is false here, unlike the true in prepare, so the words may differ
        // from what an actual application checks.
        var opening = MaskSheetOpening.open(sheet, entitlements, document, mode, repeatsPagePattern, false);
        if (opening instanceof MaskSheetOpening.Disabled) {
            return "Ta licencja nie pozwala nakładać nakładek.";
        }
        if (opening instanceof MaskSheetOpening.Outdated) {
            return "Nakładka zapisana w wersji 2.0.0 — w tej wersji programu można ją już tylko usunąć.";
        }
        if (opening instanceof MaskSheetOpening.NoCanvases) {
            return NO_RENDERABLE_PAGE_MESSAGE;
        }

        StringBuilder words = new StringBuilder();
        // AdjustedRects is not an early return: its replacement note is joined with the rejection
        // count that follows.
        if (opening instanceof MaskSheetOpening.AdjustedRects adjusted) {
            words.append("Ten dokument ma już nakładkę: ")
                    .append(PolishCount.rectangles(adjusted.count()))
                    .append(" zostanie zastąpionych. ");
        }
        if (mode.rejectsAnything()) {
            // The count is worked out from the document at describe time; it is a preview and not
            // shared with the steps built later.
            int count = MaskSheetOpening.countRejected(document, sheet, mode, repeatsPagePattern);
            words.append(count > 0
                    ? PolishCount.hitsWillBeRejected(count) + " silnika na stronach objętych nakładką."
                    : "Na stronach objętych nakładką nie ma trafień silnika do odrzucenia.");
        }
        // trim drops the space left after the replacement note when no rejection sentence follows;
        // with neither, the result is empty.
        return words.toString().trim();
    }

    /**
     * The state changes that reject the engine's findings on the covered pages: image regions on
     * {@code BoxHitContent}, text spans on {@code TextHitContent}.
     */
    private static List<ActionCommand> rejectingSteps(List<PageGroup> coveredPages, MaskSheetMode mode) {
        List<ActionCommand> rejections = new ArrayList<>();
        for (PageGroup page : coveredPages) {
            for (HitGroup hit : page.getHits()) {
                // A hit's content is checked against both types on their own, so content that is
                // neither adds no step.
                if (hit.getContent() instanceof BoxHitContent image) {
                    image.annotations().stream()
                            .filter(mode::rejects)
                            .forEach(box -> rejections.add(new Action(ActionType.STATE_CHANGE, box,
                                    box.getState(), BoxState.REJECTED)));
                }
                if (hit.getContent() instanceof TextHitContent text) {
                    text.annotations().stream()
                            .filter(span -> mode.rejects(span.getState()))
                            .forEach(span -> rejections.add(new Action(ActionType.STATE_CHANGE, span,
                                    span.getState(), BoxState.REJECTED)));
                }
            }
        }
        return rejections;
    }

    /** A radio button for one mode, labelled with its name and description. */
    private static RadioButton modeOption(ToggleGroup group, MaskSheetMode mode) {
        RadioButton option = new RadioButton(mode.displayName() + " — " + mode.description());
        option.setToggleGroup(group);
        option.setWrapText(true);
        option.setUserData(mode);
        return option;
    }

    private static MaskSheetMode chosenMode(ToggleGroup modes) {
        Toggle selected = modes.getSelectedToggle();
        // With no toggle selected the mode falls back to ADDITIVE; otherwise the mode comes from
        // the user data set in modeOption.
        return selected == null ? MaskSheetMode.ADDITIVE : (MaskSheetMode) selected.getUserData();
    }

    /**
     * The steps an application would perform, with the outcome it reports.
     */
    record Prepared(List<ActionCommand> steps, ApplyOutcome outcome) {
        Prepared {
            // The steps are copied, so the record cannot be changed through the list it was given.
            steps = List.copyOf(steps);
        }
    }

    /**
     * How the list draws one sheet, in the words of {@code MaskSheetWords.option}.
     */
    private static final class ListCellShowingName extends ListCell<MaskSheet> {
        @Override
        protected void updateItem(MaskSheet sheet, boolean empty) {
            super.updateItem(sheet, empty);
            // Cells get reused, so empty or null items clear the text, or a stale sheet name would
            // remain.
            if (empty || sheet == null) {
                setText(null);
                return;
            }
            setText(MaskSheetWords.option(sheet));
        }
    }
}
