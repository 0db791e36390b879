/*
 * Decides what happens when a mask sheet is opened on a document, returning one of six outcomes.
 * Checks run in a fixed order: entitlement, outdated sheet, document without canvases. Then,
 * unless the user has already acknowledged, it warns first about rectangles previously placed from
 * a mask sheet and next about existing annotations the chosen mode would reject. Only when none of
 * these applies is the opening Ready.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxOrigin;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.HitGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlement;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.MaskSheetMode;

public sealed interface MaskSheetOpening {

    /** Brak uprawnienia do używania nakładek. */
    record Disabled() implements MaskSheetOpening {}

    record Outdated(MaskSheet sheet) implements MaskSheetOpening {}

    record NoCanvases() implements MaskSheetOpening {}

    record Ready(MaskSheet sheet, MaskSheetMode mode, boolean pagesWide) implements MaskSheetOpening {}

    record AdjustedRects(MaskSheet sheet, int count) implements MaskSheetOpening {}

    record RejectedRects(MaskSheet sheet, int count) implements MaskSheetOpening {}

    static MaskSheetOpening open(
            MaskSheet sheet, Entitlements entitlements, DocumentEntity document,
            MaskSheetMode mode, boolean pagesWide, boolean acknowledged) {
        if (entitlements == null || !entitlements.has(Entitlement.MASK_SHEET_USE)) {
            return new Disabled();
        }
        if (sheet.outdated()) {
            return new Outdated(sheet);
        }
        if (document.getCanvases().isEmpty()) {
            return new NoCanvases();
        }

        // Acknowledging skips both counts, so a second call with acknowledged set goes straight to
        // Ready.
        if (!acknowledged) {
            int adjusted = countAnnotationsWithOrigin(document, BoxOrigin.MASK_SHEET);
            // Previously placed mask-sheet boxes are reported before rejected annotations; when
            // both exist, only AdjustedRects is returned.
            if (adjusted > 0) {
                return new AdjustedRects(sheet, adjusted);
            }

            int rejected = countRejected(document, sheet, mode, pagesWide);
            if (rejected > 0) {
                return new RejectedRects(sheet, rejected);
            }
        }
        return new Ready(sheet, mode, pagesWide);
    }

    private static int countAnnotationsWithOrigin(DocumentEntity document, BoxOrigin origin) {
        // Only box hits are inspected; text hits are skipped, and the count is narrowed from long
        // to int.
        return (int) document.getPages().stream()
                .flatMap(page -> page.getHits().stream())
                .map(HitGroup::getContent)
                .filter(BoxHitContent.class::isInstance)
                .map(BoxHitContent.class::cast)
                .flatMap(hit -> hit.annotations().stream())
                .filter(box -> box.getOrigin() == origin)
                .count();
    }

    /**
     * Counts, over pages that have a canvas the sheet applies to, the box annotations the mode
     * rejects plus the text annotations whose state it rejects.
     */
    static int countRejected(
            DocumentEntity document, MaskSheet sheet, MaskSheetMode mode, boolean pagesWide) {
        int rejected = 0;
        for (PageGroup page : document.getPages()) {
            // A page without a canvas, or whose canvas the sheet does not apply to under
            // pagesWide, adds nothing.
            boolean covered = document.canvasOf(page.getPage())
                    .filter(canvas -> sheet.appliesToPage(canvas, pagesWide))
                    .isPresent();
            if (!covered) {
                continue;
            }
            for (HitGroup hit : page.getHits()) {
                // Both content checks run for every hit, and each adds only when its type matches.
                if (hit.getContent() instanceof BoxHitContent boxes) {
                    rejected += (int) boxes.annotations().stream().filter(mode::rejects).count();
                }
                if (hit.getContent() instanceof TextHitContent text) {
                    rejected += (int) text.annotations().stream()
                            .filter(annotation -> mode.rejects(annotation.getState()))
                            .count();
                }
            }
        }
        return rejected;
    }
}
