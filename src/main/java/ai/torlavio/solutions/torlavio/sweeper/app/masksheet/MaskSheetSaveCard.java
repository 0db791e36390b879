/*
 * Builds and shows the card that saves the document's drawn boxes as a mask sheet. show closes any
 * edit in progress before loadCard reads the document. loadCard fills the name and note from the
 * suggestion, and sumUp turns Save off when no box is drawn. Pressing Save runs build and then
 * write. If either fails, the card stays open with the problem shown. Only after a successful
 * write does save hide the overlay, clear the suggestion and run the after-save callback.
 */
package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.controller.EditorController;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetBuilder;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetRepository;
import ai.torlavio.solutions.torlavio.sweeper.ui.field.LengthLimit;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.ModalFxml;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.CardProblem;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet.AnnotationSettings;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet.MaskSheetChange;

import java.util.List;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * The card the Save button opens: it names the mask sheet drawn on the document, sums up what it
 * will remember, and saves it.
 */
@Slf4j
@RequiredArgsConstructor
class MaskSheetSaveCard {

    private static final String FXML = "/fxml/modal/mask_sheet_save_card.fxml";
    private static final String NOTHING_DRAWN_MESSAGE =
            "Najpierw narysuj prostokąty, które nakładka ma zapamiętać.";
    private static final String NO_PAGES_MESSAGE =
            "Nakładka działa na PDF-ach i obrazach. Ten dokument nie"
                    + " ma stron do zapamiętania.";

    @FXML private HBox nameCounterSlot;
    @FXML private HBox noteCounterSlot;
    @FXML private TextField name;
    @FXML private TextArea note;
    @FXML private VBox summaryBox;
    @FXML private Label summaryTitle;
    @FXML private Label summary;
    @FXML private CardProblem problem;
    @FXML private Button saveButton;
    @FXML private Button closeButton;
    @FXML private Button cancelButton;

    private final MaskSheetBuilder factory;
    private final MaskSheetRepository repository;
    private final MaskSheetSuggestion suggestion;

    void show(EditorController editor, ModalOverlay overlay, AnnotationSettings draft, Runnable afterSave) {
        // Editing is finished before the entity is read on the next line, so the summary and the
        // saved sheet are taken after any edit in progress is closed.
        editor.getSession().finishEditing();
        overlay.show(loadCard(editor, overlay, draft, editor.getSession().getEntity(), afterSave));
    }

    private Parent loadCard(
            EditorController editor, ModalOverlay overlay, AnnotationSettings draft, DocumentEntity document, Runnable afterSave) {
        // The @FXML fields are used only after this load, so every step below depends on it
        // running first.
        Parent card = ModalFxml.loadInto(FXML, this);

        // Each limit is applied before the suggested text is set, and setAll replaces whatever
        // counter the slot held before.
        LengthLimit.SHEET_NAME.applyTo(name);
        nameCounterSlot.getChildren().setAll(LengthLimit.SHEET_NAME.counterFor(name));
        // Gives an empty string unless the suggestion was remembered for this same document
        // object, so a copy's name never appears on another document.
        name.setText(suggestion.nameFor(document));
        LengthLimit.SHEET_NOTE.applyTo(note);
        noteCounterSlot.getChildren().setAll(LengthLimit.SHEET_NOTE.counterFor(note));
        note.setText(suggestion.descriptionFor(document));

        // The boxes are read once here for the summary; build reads the document again from the
        // session when Save is pressed.
        sumUp(document.drawnBoxes(), draft);

        // The name and note are read at click time, so edits made after the card opens are what
        // get saved.
        saveButton.setOnAction(event -> save(editor, overlay, draft, name.getText(), note.getText(), problem, afterSave));
        cancelButton.setOnAction(event -> overlay.hide());
        closeButton.setOnAction(event -> overlay.hide());

        return card;
    }

    /**
     * Shows what the sheet will remember, or, with nothing drawn, why it cannot be saved yet.
     */
    private void sumUp(List<BoxAnnotation> drawn, AnnotationSettings draft) {
        // With two drawn boxes the summary shows, Save is enabled and the title comes from
        // toRemember(2); with none, setManaged(false) also takes the hidden summary out of the
        // layout.
        boolean hasPromises = !drawn.isEmpty();
        summaryBox.setVisible(hasPromises);
        summaryBox.setManaged(hasPromises);
        saveButton.setDisable(!hasPromises);
        if (!hasPromises) {
            problem.show(NOTHING_DRAWN_MESSAGE);
            return;
        }
        problem.hide();
        summaryTitle.setText(MaskSheetDraftSummary.toRemember(drawn.size()));
        // breakdown gets one scope per drawn box, in drawn order.
        summary.setText(MaskSheetDraftSummary.breakdown(
                drawn.stream().map(draft::scopeOf).toList()));
    }

    private void save(
            EditorController editor,
            ModalOverlay overlay,
            AnnotationSettings draft,
            String name,
            String description,
            CardProblem problem,
            Runnable afterSave) {
        Optional<MaskSheet> promise = build(editor, draft, name, description, problem);
        // write runs only when build produced a sheet. Either failure returns here with the card
        // still open and its problem showing.
        if (promise.isEmpty() || !write(promise.get(), problem)) {
            return;
        }
        overlay.hide();
        // Once it is filed, the suggestion has done its job.
        suggestion.forget();
        editor.showMessage("Zapisano nakładkę „" + promise.get().name() + "”.");
        // afterSave may be null, in which case nothing more happens.
        if (afterSave != null) {
            afterSave.run();
        }
    }

    private Optional<MaskSheet> build(
            EditorController editor, AnnotationSettings draft, String name, String description, CardProblem problem) {
        try {
            return Optional.of(factory.build(
                    editor.getSession().getEntity(),
                    name,
                    description,
                    draft.copyScopes(),
                    draft.copyBehaviours(),
                    draft.copyLabels(),
                    draft.getSheet()));
        } catch (IllegalStateException empty) {
            // The document holds no pages to remember.
            log.info("Refused to save a mask sheet drawn on a document with no pages ({}).",
                    empty.getClass().getSimpleName());
            // An IllegalStateException from the builder is read as a document without pages and
            // gets the fixed message; only the exception's class name is logged.
            problem.show(NO_PAGES_MESSAGE);
        } catch (IllegalArgumentException invalid) {
            log.info("Refused to save a mask sheet ({}).", invalid.getClass().getSimpleName());
            // Other refusals are worded from the exception itself.
            problem.show(MaskSheetChange.SAVE.refusalFor(invalid));
        }
        return Optional.empty();
    }

    private boolean write(MaskSheet sheet, CardProblem problem) {
        try {
            repository.save(sheet);
            return true;
        } catch (IllegalArgumentException invalid) {
            log.info("Refused to save mask sheet '{}' ({}).", sheet.name(), invalid.getClass().getSimpleName());
            problem.show(MaskSheetChange.SAVE.refusalFor(invalid));
        } catch (RuntimeException error) {
            log.warn("Failed to save mask sheet '{}'.", sheet.name(), error);
            problem.show(MaskSheetChange.SAVE.refusalFor(error));
        }
        // Reached only when a catch has already shown the problem on the card.
        return false;
    }
}
