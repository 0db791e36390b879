package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.controller.EditorController;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.LaidBox;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetSummary;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.RectOnPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetPlacement;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.ActionCommand;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.AddLaidBoxAction;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.BatchAction;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.RecordMaskSheetTraceAction;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.RemoveLaidBoxAction;
import ai.torlavio.solutions.torlavio.sweeper.ui.menu.HereOrEverywhere;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Rejection of the detections a mask-sheet box stands for: the menu's
 * "here" and "everywhere" commands (see {@link #disabling}).
 */
@Slf4j
@RequiredArgsConstructor
class MaskSheetBoxRejection {

    private final MaskSheetOnDocument onDocument;
    private final Supplier<MaskSheetTrail> trail;

    /**
     * The here/everywhere menu for a right-click on a mask-sheet box, or
     * empty when no sheet stands behind the document.
     */
    Optional<HereOrEverywhere> disabling(EditorController editor, BoxAnnotation box) {
        DocumentEntity document = editor.getSession().getEntity();
        MaskSheetSummary trace = document.getMaskSheetTrace();
        Optional<MaskSheet> sheet = onDocument.resolve(editor);
        if (sheet.isEmpty()) {
            log.warn("No sheet behind the mask-sheet box on page {}: trace={}, so its menu has nothing to offer.",
                    box.getPage(), trace == null ? "none" : trace.sheetId());
            return Optional.empty();
        }
        editor.getSession().flush();
        // The session is flushed only once a sheet is found, so the document's sheet rectangles
        // are current before the menu is built from them.
        return disabling(document, sheet.get(), trace, box, trail.get()::record);
    }

    /**
     * The same menu with the sheet already resolved; each command records
     * the updated trace through {@code record}.
     */
    static Optional<HereOrEverywhere> disabling(DocumentEntity document, MaskSheet sheet, MaskSheetSummary trace,
                                                BoxAnnotation box, Consumer<MaskSheetSummary> record) {
        // Rectangles are matched by box equality, so several rectangles laid on one box are all
        // taken together.
        List<LaidBox.SheetRectangle> rectangles = document.sheetRectangles().stream()
                .filter(rectangle -> rectangle.box().equals(box))
                .toList();
        if (rectangles.isEmpty()) {
            log.warn("The mask-sheet box right-clicked on page {} is no longer on the document; no menu.",
                    box.getPage());
            return Optional.empty();
        }
        // Every sheet rectangle id the clicked box's rectangles stand for.
        MaskSheetPlacement placement = new MaskSheetPlacement(document, sheet, trace);
        Set<String> disabled = placement.allRectIds(rectangles);
        if (disabled.isEmpty()) {
            log.warn("Mask-sheet box on page {} stands for none of its sheet's rectangles, so it offers no menu.",
                    box.getPage());
            return Optional.empty();
        }
        // "Here": the rectangles are hidden on this page only.
        ActionCommand here = disablingSteps(rectangles, Survivors.NONE, trace,
                hiding(trace.fit(), disabled, (fit, rectId) -> fit.hiddenOn(box.getPage(), rectId)),
                record);
        // "Everywhere": every laid rectangle that is the clicked box's or shares one of its rect ids.
        List<LaidBox.SheetRectangle> takenDown = document.sheetRectangles().stream()
                .filter(rectangle -> rectangles.contains(rectangle)
                        || !Collections.disjoint(placement.rectIdsOf(rectangle), disabled))
                .toList();
        // Offered only when it reaches beyond the clicked box.
        boolean onOtherBoxes = takenDown.stream().anyMatch(rectangle -> !rectangle.box().equals(box));
        // A null "everywhere" command means the menu offers only "here", when every affected
        // rectangle sits on the clicked box.
        ActionCommand everywhere = onOtherBoxes
                ? disablingSteps(takenDown, survivorsOf(document, takenDown, trace, placement), trace,
                hiding(trace.fit(), disabled, MaskSheetFit::hiddenOnEveryPage),
                record)
                : null;
        return Optional.of(new HereOrEverywhere(here, everywhere));
    }

    /**
     * The rectangles left on boxes touched by the taken-down ones: they are
     * lifted and laid back, on a rejected copy of their box when the trace
     * keeps their detections unticked, which then count as uncovered.
     */
    private static Survivors survivorsOf(DocumentEntity document, List<LaidBox.SheetRectangle> taken,
                                         MaskSheetSummary trace, MaskSheetPlacement placement) {
        Set<BoxAnnotation> touched = new HashSet<>();
        taken.forEach(rectangle -> touched.add(rectangle.box()));
        List<LaidBox.SheetRectangle> order = document.sheetRectangles();
        Map<BoxAnnotation, List<LaidBox.SheetRectangle>> leftOnTheBox = new LinkedHashMap<>();
        order.stream()
                .filter(rectangle -> touched.contains(rectangle.box()) && !taken.contains(rectangle))
                .forEach(rectangle -> leftOnTheBox
                        .computeIfAbsent(rectangle.box(), box -> new ArrayList<>())
                        .add(rectangle));
        List<LaidBox.SheetRectangle> lifted = new ArrayList<>();
        List<LaidBox.SheetRectangle> laid = new ArrayList<>();
        Set<RectOnPage> uncovered = new HashSet<>();
        // Boxes are visited in document order because leftOnTheBox is a LinkedHashMap, so the
        // lay-back steps keep a stable order.
        leftOnTheBox.forEach((stand, survivors) -> {
            lifted.addAll(survivors);
            Set<RectOnPage> detections = placement.allRectIds(survivors).stream()
                    .map(rectId -> new RectOnPage(rectId, stand.getPage()))
                    .collect(Collectors.toSet());
            // A survivor is laid back unchanged when its box is already rejected, it stands for no
            // rect ids, or the trace does not keep those detections unticked.
            if (stand.getState() == BoxState.REJECTED
                    || detections.isEmpty()
                    || !trace.keepsUnticked(detections)) {
                laid.addAll(survivors);
                return;
            }
            // The survivors move to a rejected copy of their box, and their detections are dropped
            // from the trace's kept set as uncovered.
            BoxAnnotation retired = stand.withState(BoxState.REJECTED);
            survivors.forEach(rectangle -> laid.add(new LaidBox.SheetRectangle(
                    retired, rectangle.groupName(), rectangle.declaredType(), rectangle.rectId())));
            uncovered.addAll(detections);
        });
        return new Survivors(lifted, laid, uncovered, order);
    }

    /**
     * One batch for a disabling: lift the rectangles last to first, lay the
     * survivors back, then record the trace with the new fit and without the
     * uncovered detections.
     */
    static ActionCommand disablingSteps(List<LaidBox.SheetRectangle> lifted, Survivors survivors,
                                        MaskSheetSummary trace, MaskSheetFit fit,
                                        Consumer<MaskSheetSummary> record) {
        // Lifting runs before laying back, so a survivor re-laid on a rejected copy never coexists
        // with its old rectangle on the same box.
        List<ActionCommand> steps = new ArrayList<>(
                RemoveLaidBoxAction.lastToFirst(survivors.liftedWith(lifted)));
        survivors.laid().forEach(rectangle -> steps.add(new AddLaidBoxAction(rectangle)));
        // The trace step comes last and carries the old trace too, so undoing the batch can
        // restore it.
        steps.add(new RecordMaskSheetTraceAction(
                trace.withFit(fit).withoutKept(survivors.uncovered()), trace, record));
        return new BatchAction(steps);
    }

    /**
     * Folds touch over every rect id; with an empty set the fit comes back unchanged.
     */
    private static MaskSheetFit hiding(MaskSheetFit fit, Set<String> rectIds,
                                       BiFunction<MaskSheetFit, String, MaskSheetFit> touch) {
        MaskSheetFit next = fit;
        for (String rectId : rectIds) {
            next = touch.apply(next, rectId);
        }
        return next;
    }

    /**
     * The rectangles to lift besides the clicked ones, those to lay back,
     * the detections the trace stops keeping, and the document's laid
     * rectangles in order.
     */
    record Survivors(List<LaidBox.SheetRectangle> lifted,
                     List<LaidBox.SheetRectangle> laid,
                     Set<RectOnPage> uncovered,
                     List<LaidBox.SheetRectangle> order) {
        static final Survivors NONE = new Survivors(List.of(), List.of(), Set.of(), List.of());

        List<LaidBox.SheetRectangle> liftedWith(List<LaidBox.SheetRectangle> clicked) {
            // With nothing extra to lift the clicked list is used as is; otherwise the union is
            // put back into document order so lastToFirst reverses it correctly.
            if (lifted.isEmpty()) {
                return clicked;
            }
            Set<LaidBox.SheetRectangle> all = new HashSet<>(clicked);
            all.addAll(lifted);
            return order.stream().filter(all::contains).toList();
        }
    }
}
