package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.controller.EditorController;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxOrigin;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.LaidBox;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskRect;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetApplier;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.Action;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.ActionCommand;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.ActionType;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.BatchAction;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.RemoveLaidBoxAction;
import ai.torlavio.solutions.torlavio.sweeper.ui.text.PolishCount;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet.AnnotationSettings;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet.MaskSheetSummaries;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.Notice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Correcting a sheet: its rectangles are laid over the open file as drawn
 * boxes, to be edited and saved as a new sheet; the original stays as it is.
 */
@Slf4j
@RequiredArgsConstructor
class MaskSheetCorrecting {

    private final MaskSheetApplier applier;
    private final MaskSheetSuggestion suggestion;

    /**
     * Replaces the file's laid rectangles with the sheet's, as one undoable
     * batch, and opens mask-sheet drawing with each box's scope, empty
     * behaviour and piType taken from its rectangle. Refuses when nothing of
     * the sheet lands on this file.
     */
    void open(EditorController editor, MaskSheet sheet) {
        // Flushing first makes the document's laid rectangles current before they are all removed.
        editor.getSession().flush();
        DocumentEntity document = editor.getSession().getEntity();
        MaskSheetApplier.RectLayout correction = applier.layOutRects(document, sheet);
        // An empty layout means no rectangle has a page on this file, so nothing is performed and
        // no undo step is left.
        if (correction.placed().isEmpty()) {
            String refusal = MaskSheetSummaries.joinWords(
                    "Ta nakładka nie ma nic do położenia na tym dokumencie.",
                    missingPagesWarning(correction));
            log.info("Refused correcting sheet {}: none of its rectangles has a page on this file.", sheet.id());
            editor.refuse(refusal, new Notice("Nie nałożono nakładki", refusal));
            return;
        }
        Map<BoxAnnotation, MaskRect> laid = new LinkedHashMap<>();
        boolean performed = editor.perform(new BatchAction(stepsFor(document, correction, laid)));
        // When the batch is not performed, drawing mode stays closed and the annotation settings
        // are untouched.
        if (!performed) {
            return;
        }
        AnnotationSettings annotations = editor.enableMaskSheetDrawing();
        annotations.setSheet(sheet);
        // Settings are keyed by the new box objects recorded in stepsFor, so they must be the same
        // instances the batch added.
        laid.forEach((box, rect) -> {
            annotations.setScope(box, rect.scope());
            annotations.setBehaviour(box, rect.whenEmpty());
            annotations.setLabel(box, rect.piType());
        });
        editor.redrawBoxes();
        suggestion.rememberCopyOf(sheet, document);
        editor.showMessage(MaskSheetSummaries.joinWords(
                "Prostokąty nakładki „" + sheet.name()
                        + "” można teraz poprawić. Zapisz je jako nową nakładkę — pierwotna zostaje bez zmian.",
                missingPagesWarning(correction),
                MaskSheetSummaries.editsNote(
                        numbersOnScreen(document, laid),
                        correction.movedBack(),
                        correction.cuts())));
    }

    /**
     * Each laid rectangle's id with its box's number on screen (position in
     * the drawn boxes plus one).
     */
    private static Map<String, Integer> numbersOnScreen(DocumentEntity document,
                                                        Map<BoxAnnotation, MaskRect> laid) {
        Map<String, Integer> ordinals = new LinkedHashMap<>();
        List<BoxAnnotation> boxes = document.drawnBoxes();
        for (int index = 0; index < boxes.size(); index++) {
            // A box missing from laid is an ordinary drawn box and gets no number, but it still
            // takes up a position in the count.
            MaskRect behind = laid.get(boxes.get(index));
            if (behind != null) {
                ordinals.put(behind.id(), index + 1);
            }
        }
        return ordinals;
    }

    /**
     * The steps that remove the file's laid rectangles and add one manual
     * box per placement, recording each new box's rectangle in {@code laid}.
     */
    static List<ActionCommand> stepsFor(DocumentEntity document,
                                        MaskSheetApplier.RectLayout correction,
                                        Map<BoxAnnotation, MaskRect> laid) {
        List<ActionCommand> steps = new ArrayList<>();
        // Every laid sheet rectangle is removed, not only those of this sheet, so the file holds
        // just the correction afterwards.
        for (LaidBox.SheetRectangle laidBox : document.sheetRectangles()) {
            steps.add(new RemoveLaidBoxAction(laidBox));
        }
        for (MaskSheetApplier.PagePlacement placement : correction.placed()) {
            BoxAnnotation box = new BoxAnnotation(
                    "obiekt", placement.page(), placement.bounds(), BoxOrigin.MANUAL);
            steps.add(new Action(ActionType.ADD, box, box.getState(), box.getState()));
            laid.put(box, placement.rect());
        }
        return steps;
    }

    /** A warning about rectangles on pages this file lacks, or empty when there are none. */
    private static String missingPagesWarning(MaskSheetApplier.RectLayout correction) {
        // An empty string is returned so joinWords can be handed this warning either way.
        if (correction.unplaced() == 0) {
            return "";
        }
        return "Uwaga: " + PolishCount.rectangles(correction.unplaced())
                + " tej nakładki dotyczy stron, których ten plik nie ma"
                + " — kopia zapisana z tego dokumentu ich nie zapamięta.";
    }
}
