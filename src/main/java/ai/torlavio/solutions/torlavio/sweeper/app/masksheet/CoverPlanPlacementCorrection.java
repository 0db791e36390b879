package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.controller.EditorController;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.LaidBox;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlement;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetSummary;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateAim;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateRegionLayout;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetApplier;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.ActionCommand;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.BatchAction;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.Notice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Corrects the placement of what was laid on the open document: the mask sheet, the template
 * regions, or both. A sheet needs {@link Entitlement#MASK_SHEET_USE}, template regions need
 * {@link Entitlement#DOCUMENT_TEMPLATE_USE}; each is offered on its own.
 */
@Slf4j
@RequiredArgsConstructor
class CoverPlanPlacementCorrection {

    /** Said once the template regions were moved. */
    static final String TEMPLATES_ADJUSTED = "Dopasowano prostokąty szablonów.";

    private final MaskSheetOnDocument onDocument;
    private final MaskSheetApplyCard applyCard;
    private final Entitlements entitlements;

    /** Whether there is anything on the editor's document to correct. */
    boolean canCorrect(EditorController editor) {
        return sheetOn(editor).isPresent() || templateAimOn(editor).isPresent();
    }

    /** Opens the aiming screen over what there is to correct, and lays what is approved there. */
    void open(EditorController editor, ModalOverlay overlay, MaskSheetAimingScreen aimingScreen) {
        // Syncs first, so the trace, regions and rectangles read below reflect the editor's latest
        // edits.
        editor.getSession().syncDocument();
        DocumentEntity document = editor.getSession().getEntity();
        Optional<TemplateAim> templates = templateAimOn(editor);
        Optional<TemplateRegionLayout> layout = templates.flatMap(aim -> document.templateRegionLayout(aim));
        Optional<MaskSheet> sheet = sheetOn(editor);

        MaskSheetSummary trace = document.getMaskSheetTrace();
        List<AimSubject> subjects = new ArrayList<>();
        Set<BoxAnnotation> canvases = new HashSet<>();
        // The templates go in first, so when both are present the aiming screen opens on the
        // template regions.
        layout.ifPresent(regions -> {
            // get() is safe here because a layout is only present when a template aim was.
            subjects.add(new AimSubject.Templates(regions, templates.get().fit(),
                    templates.get().unticked(document.templateRegions(), regions)));
            // The boxes are collected into a set, so a box shared by both kinds is hidden only
            // once.
            document.templateRegions().forEach(region -> canvases.add(region.box()));
        });
        sheet.ifPresent(found -> {
            subjects.add(new AimSubject.Sheet(found, trace.fit(), trace.repeatsPagePattern(),
                    MaskSheetApplier.traceRects(document, found)));
            document.sheetRectangles().forEach(zone -> canvases.add(zone.box()));
        });
        // Both are absent when neither is licensed, or when neither is on the document.
        if (subjects.isEmpty()) {
            log.warn("Nothing on this document to correct: no sheet on its own record, and no "
                +
                "template region on a page with a canvas.");
            editor.refuse("Nie ma jeszcze nałożonej nakładki do poprawienia.",
                    new Notice("Nie dopasowano", "Na tym pliku nie ma jeszcze nałożonej nakładki ani szablonu do dopasowania."));
            return;
        }
        // What is being adjusted stays hidden while the screen is up.
        editor.hideWhileAdjusting(canvases);
        aimingScreen.open(subjects, approved -> {
            // Shown again before laying, so what was laid is visible once the batch runs.
            editor.hideWhileAdjusting(null);
            lay(editor, laying(approved, document, sheet, templates));
        }, () -> editor.hideWhileAdjusting(null));
    }

    /**
     * Performs the steps as one batch, then shows what was said. Nothing is said when the batch
     * was not performed.
     */
    private static void lay(EditorController editor, Laying laying) {
        // A batch with no steps is not performed, yet its sentences are still shown; a batch the
        // editor rejects shows nothing.
        if (!laying.steps().isEmpty() && !editor.perform(new BatchAction(laying.steps()))) {
            return;
        }
        if (!laying.said().isEmpty()) {
            editor.showMessage(String.join(" ", laying.said()));
        }
    }

    /** The steps and sentences for the approved aims: the sheet first, then the template regions if they moved. */
    Laying laying(ApprovedAims approved, DocumentEntity document, Optional<MaskSheet> sheet, Optional<TemplateAim> templates) {
        List<ActionCommand> steps = new ArrayList<>();
        List<String> said = new ArrayList<>();
        // The sheet is laid whenever an aim was approved for it, even if it did not move, because
        // approved() also includes a sheet whose saved aim pressed.
        sheet.flatMap(found -> approved.of(AimKind.SHEET).map(aim -> prepared(document, found, aim)))
                .ifPresent(prepared -> {
                    steps.addAll(prepared.steps());
                    prepared.outcome().said().ifPresent(said::add);
                });
        // The templates are laid only when the approved fit differs from the current one, so an
        // unmoved template produces no step and no sentence.
        templates.flatMap(aim -> approved.of(AimKind.TEMPLATES).map(aim::withFit)
                .filter(moved -> !moved.fit().sameAimAs(aim.fit())))
                .ifPresent(moved -> {
                    BakedPlan plan = TemplateRegionAdjustment.bake(moved, document);
                    steps.add(plan.command());
                    said.add(TEMPLATES_ADJUSTED);
                    plan.notLaid().ifPresent(said::add);
                });
        return new Laying(steps, said);
    }

    /** The steps to perform and the sentences to show, each in order. */
    record Laying(List<ActionCommand> steps, List<String> said) {

        /**
         * The copies fix the order of steps and sentences, so later changes to the builders do not
         * leak in.
         */
        Laying {
            steps = List.copyOf(steps);
            said = List.copyOf(said);
        }
    }

    private MaskSheetApplyCard.Prepared prepared(DocumentEntity document, MaskSheet sheet, MaskSheetFit aim) {
        MaskSheetSummary trace = document.getMaskSheetTrace();
        return applyCard.prepareMoved(document, sheet, trace.mode(), trace.repeatsPagePattern(), aim);
    }

    /** The sheet on the open document, when the licence allows mask sheets. */
    private Optional<MaskSheet> sheetOn(EditorController editor) {
        return entitlements.has(Entitlement.MASK_SHEET_USE) ? onDocument.resolve(editor) : Optional.empty();
    }

    /** The adjustable template aim on the open document, when licensed and covering one of its pages. */
    private Optional<TemplateAim> templateAimOn(EditorController editor) {
        // Checks that a document is present before reading it; sheetOn leaves that check to
        // onDocument.
        if (!entitlements.has(Entitlement.DOCUMENT_TEMPLATE_USE) || !editor.getSession().hasContent()) {
            return Optional.empty();
        }
        // An aim that covers no page of the editor is not offered, so the screen never opens on
        // regions that cannot be seen.
        return editor.getSession().getEntity()
                .adjustableTemplateAim()
                .filter(aim -> aim.coversAPageOf(editor.pageCount()));
    }
}
