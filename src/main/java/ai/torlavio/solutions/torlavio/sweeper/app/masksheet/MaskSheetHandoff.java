package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.controller.EditorController;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlement;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetSource;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetSummary;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.MaskSheetMode;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetApplier;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetBuilder;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetCatalog;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetRepository;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.SavedSheet;
import ai.torlavio.solutions.torlavio.sweeper.ui.HoverText;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;

import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.scene.control.Button;

/**
 * The mask-sheet hand-offs of the editor bars - save, apply, correct placement and box
 * rejection - wired from one place for every host.
 */
public class MaskSheetHandoff {

    private final MaskSheetCatalog catalog;
    private final MaskSheetRepository repository;
    private final Entitlements entitlements;
    private final MaskSheetSaveCard saveCard;
    private final MaskSheetApplyCard applyCard;
    private final MaskSheetCorrecting correcting;
    private final CoverPlanPlacementCorrection placementCorrection;
    private final MaskSheetBoxRejection boxRejection;
    /**
     * Starts as a host with no project and no aiming screen, so the hand-offs can be used before
     * anything is mounted.
     */
    private MaskSheetHost host = MaskSheetHost.outsideAProject(null);

    public MaskSheetHandoff(MaskSheetCatalog catalog, MaskSheetRepository repository,
                            MaskSheetBuilder factory, MaskSheetApplier applier, Entitlements entitlements) {
        this.catalog = catalog;
        this.repository = repository;
        this.entitlements = entitlements;
        // The save card and the correcting screen share one suggestion.
        var suggestion = new MaskSheetSuggestion();
        // The project sheet is read from the host mounted at the moment it is asked for.
        var onDocument = new MaskSheetOnDocument(catalog, () -> host.projectSheet().get());
        this.saveCard = new MaskSheetSaveCard(factory, repository, suggestion);
        this.correcting = new MaskSheetCorrecting(applier, suggestion);
        // The trail is looked up lazily for the same reason: it belongs to whichever host is
        // mounted when the card records.
        this.applyCard = new MaskSheetApplyCard(catalog, applier, entitlements, () -> host.trail());
        this.placementCorrection = new CoverPlanPlacementCorrection(onDocument, applyCard, entitlements);
        this.boxRejection = new MaskSheetBoxRejection(onDocument, () -> host.trail());
    }

    /** Mounts the host the hand-offs use; null falls back to a host outside any project. */
    public void mountedOn(MaskSheetHost host) {
        // A null host is replaced here, so host is never null anywhere else in this class.
        this.host = host == null ? MaskSheetHost.outsideAProject(null) : host;
    }

    /**
     * Wires the apply and correct-placement buttons of the editor bar, each only where
     * the sheet may be used.
     */
    public void wireBar(EditorController editor, ModalOverlay overlay,
                        Supplier<Button> applySheetButton, Supplier<Button> correctPlacementButton) {
        wireBar(editor, overlay, applySheetButton, correctPlacementButton, mayUse());
    }

    /**
     * {@link #wireBar} for a review host: correcting the placement is also offered where
     * document templates may be used.
     */
    public void wireReviewBar(EditorController editor, ModalOverlay overlay,
                              Supplier<Button> applySheetButton, Supplier<Button> correctPlacementButton) {
        wireBar(editor, overlay, applySheetButton, correctPlacementButton, mayCorrectInReview());
    }

    private void wireBar(EditorController editor, ModalOverlay overlay,
                         Supplier<Button> applySheetButton, Supplier<Button> correctPlacementButton,
                         boolean mayCorrect) {
        // Each button supplier is called only when its permission holds; otherwise null is passed
        // and that control is left unwired.
        wireControls(editor, overlay, null,
                mayUse() ? applySheetButton.get() : null,
                mayCorrect ? correctPlacementButton.get() : null,
                null);
    }

    /**
     * Wires "save as sheet" for the drawing bar, only where sheets may be edited;
     * {@code afterSave} is handed to the save card.
     */
    public void wireDrawingBar(EditorController editor, ModalOverlay overlay,
                               Supplier<Button> saveAsSheetButton, Runnable afterSave) {
        wireControls(editor, overlay,
                mayEdit() ? saveAsSheetButton.get() : null,
                null, null, afterSave);
    }

    private void wireControls(EditorController editor, ModalOverlay overlay,
                              Button saveAsSheetButton, Button applySheetButton,
                              Button correctPlacementButton, Runnable afterSave) {
            // Box rejection is offered only where the sheet may be used.
            editor.setMaskSheetBoxRejection(mayUse()
                    ? box -> boxRejection.disabling(editor, box).orElse(null) : null);
            if (saveAsSheetButton != null) {
                var session = editor.enableMaskSheetDrawing();
                saveAsSheetButton.setOnAction(event -> saveCard.show(editor, overlay, session, afterSave));
            }
            if (applySheetButton != null) {
                applySheetButton.setOnAction(event -> applyCard.show(editor, overlay));
            }
            if (correctPlacementButton != null) {
                correctPlacementButton.setOnAction(event -> correctPlacement(editor, overlay));
            }
            // The refresh runs once now, then on every document change. setOnDocumentChanged keeps
            // a single handler, so the last bar wired replaces any earlier one.
            if (applySheetButton != null || correctPlacementButton != null) {
                // availability is refreshed now, on every document change
                var refresh = (Runnable) () -> refreshApplyControls(editor, applySheetButton, correctPlacementButton);
                refresh.run();
                editor.setOnDocumentChanged(refresh);
                // and whenever the control joins a scene
                var attachedControl = applySheetButton != null ? applySheetButton : correctPlacementButton;
                // A refresh while the control is detached could leave stale hover text, so it runs
                // again whenever the control joins a scene.
                attachedControl.sceneProperty().addListener((scene, old, current) -> {
                    if (current != null) {
                        refresh.run();
                    }
                });
            }
    }

    /** Offers each apply-family control the reason it is unavailable, or none. */
    private void refreshApplyControls(EditorController editor, Button applySheetButton, Button correctPlacementButton) {
        if (applySheetButton != null) {
            HoverText.offer(applySheetButton, whyNotApply(editor));
        }
        if (correctPlacementButton != null) {
            HoverText.offer(correctPlacementButton, placementCorrection.canCorrect(editor) ? null
                    : "Na tym pliku nie ma jeszcze na\u0142o\u017conej nak\u0142adki ani szablonu do dopasowania.");
        }
    }

    /** Why the apply card would not stamp this document, or null when it would. */
    String whyNotApply(EditorController editor) {
        if (!applyCard.canApply(editor)) {
            return "Nak\u0142adk\u0119 mo\u017cna na\u0142o\u017cy\u0107 na otwarty plik PDF albo obraz.";
        }
        // A sheet set in the project blocks a manual apply even when the catalog has sheets. The
        // checks run in order, and the first reason found wins.
        if (host.projectSheet().get().isPresent()) {
            return "Ten plik ma nak\u0142adk\u0119 ustawion\u0105 w projekcie. Zmienisz j\u0105 w konfiguracji projektu.";
        }
        // Null means no reason was found, so HoverText shows nothing and the apply is open.
        if (applyCard.hasNoSheet()) return applyCard.noSheetYet();
        return null;
    }

    /** Explains on hover that adjusting needs drawn rectangles, refreshed as they change. */
    public void offerAdjustOnceDrawn(EditorController editor, Button adjust, BooleanSupplier somethingDrawn) {
        var refresh = (Runnable) () -> HoverText.offer(adjust, somethingDrawn.getAsBoolean() ? null
                : "Najpierw narysuj prostok\u0105ty, kt\u00f3re chcesz dopasowa\u0107.");
        refresh.run();
        // Like the document hook, this replaces any earlier handler on the editor.
        editor.setOnDrawnRectanglesChanged(refresh);
    }

    /** Opens placement correction, where the host has an aiming screen. */
    private void correctPlacement(EditorController editor, ModalOverlay overlay) {
        // A host without an aiming screen makes the button do nothing rather than fail.
        if (host.aimingScreen() == null) return;
        placementCorrection.open(editor, overlay, host.aimingScreen());
    }

    /** Applies the picked sheet through the apply card. */
    public void applySheet(EditorController editor, ModalOverlay overlay,
                           MaskSheet sheet, MaskSheetMode mode, boolean repeatsPagePattern, MaskSheetFit fit) {
        applyCard.apply(editor, overlay, sheet, mode, repeatsPagePattern, fit);
    }

    /** Opens the correcting screen for the given sheet. */
    public void correctSheet(EditorController editor, MaskSheet sheet) {
        correcting.open(editor, sheet);
    }

    /** The catalog's sheet with this id, if any. */
    public Optional<MaskSheet> sheetById(String id) {
        return catalog.findSheet(id);
    }

    /** The catalog's sheets, read when asked. */
    public Supplier<List<MaskSheet>> catalogue() {
        return catalog::listSheets;
    }

    /**
     * The sheet the project's configuration names: its own copy, else the catalog's
     * sheet with that id.
     */
    public Optional<MaskSheet> sheetFor(ProjectEntity project) {
        // A copy embedded in the configuration takes precedence; the id is looked up in the
        // catalog only when there is no copy.
        return project.config().maskSheet()
                .flatMap(pick -> pick.sheet() != null ? Optional.of(pick.sheet()) : catalog.findSheet(pick.sheetId()));
    }

    /** The sheet a trace resolves to, with the project's sheet to fall back on. */
    public Optional<MaskSheet> tracedOn(ProjectEntity project, MaskSheetSummary trace) {
        return catalog.resolveSummary(trace, sheetFor(project));
    }

    /** Sheet files the repository set aside. */
    public SavedSheet sheetsSetAside() {
        return repository.unreadableContents();
    }

    /** How many saved sheets were changed outside the program. */
    public int sheetsChangedOutside() {
        return repository.tamperedCount();
    }

    /** Whether this saved sheet was changed outside the program. */
    public boolean sheetChangedOutside(String name) {
        return repository.isTampered(name);
    }

    public Entitlements entitlements() {
        return entitlements;
    }

    /** Renames a user sheet; a built-in sheet is refused. */
    public void renameSheet(String id, String newName) {
        requireUserSheet(id);
        repository.rename(id, newName);
    }

    /** Deletes a user sheet; a built-in sheet is refused. */
    public boolean deleteSheet(String id) {
        requireUserSheet(id);
        return repository.delete(id);
    }

    /** Refuses built-in sheets; a sheet the catalog does not know is let through. */
    private void requireUserSheet(String id) {
        // Only sheets the catalog knows as DELIVERED are refused; an unknown id passes and is left
        // to the repository.
        if (catalog.findSheet(id).filter(sheet -> sheet.source() == MaskSheetSource.DELIVERED).isPresent()) {
            throw new IllegalArgumentException("Nak\u0142adki wbudowanej nie da si\u0119 zmieni\u0107 ani usun\u0105\u0107.");
        }
    }

    public boolean mayEdit() {
        return entitlements.has(Entitlement.MASK_SHEET_EDIT);
    }

    public boolean mayUse() {
        return entitlements.has(Entitlement.MASK_SHEET_USE);
    }

    /** Placement may be corrected in review with sheet use or document template use. */
    boolean mayCorrectInReview() {
        // Review hosts allow correction with either entitlement, while other bars require
        // MASK_SHEET_USE.
        return mayUse() || entitlements.has(Entitlement.DOCUMENT_TEMPLATE_USE);
    }

}
