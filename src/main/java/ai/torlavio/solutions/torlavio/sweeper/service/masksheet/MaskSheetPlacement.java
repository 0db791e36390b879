package ai.torlavio.solutions.torlavio.sweeper.service.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.LaidBox;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetSummary;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.PlacedRect;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.RectOnPage;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * The placement questions asked of a document under a particular sheet, with the sheet's placement
 * on each page computed once.
 */
@RequiredArgsConstructor
@Slf4j
public final class MaskSheetPlacement {

    private final DocumentEntity document;
    private final MaskSheet sheet;
    private final MaskSheetSummary summary;

    /**
     * Filled lazily and never cleared, so the placements belong to this document, sheet and
     * summary only.
     */
    private final Map<Integer, List<PlacedRect>> placedByPage = new HashMap<>();

    /**
     * Which rectangles of {@link #sheet} a delivered box was stamped with: its recorded rectangle id
     * when there is one, else the rectangles placed on the box's exact bounds.
     */
    public Set<String> rectIdsOf(LaidBox.SheetRectangle stamped) {
        // A recorded id wins; bounds are only consulted for stamps without one.
        return stamped.rectId() != null ? Set.of(stamped.rectId()) : idsForBox(stamped.box());
    }

    /** The rectangles delivered by these deliveries, by the stamps they were given. */
    public Set<String> allRectIds(Collection<LaidBox.SheetRectangle> deliveries) {
        var all = new java.util.HashSet<String>();
        deliveries.forEach(delivery -> all.addAll(rectIdsOf(delivery)));
        return all;
    }

    /**
     * The unticked rectangles without a box that are kept.
     *
     * <p>When the summary records which rectangles were unticked, all of them. Otherwise those
     * standing on the same pixels as another rectangle of the sheet are dropped, since the record
     * cannot say which of them was unticked.
     */
    public Set<RectOnPage> keptUnticked() {
        // the judgement of record needs no pixels at all
        if (summary.untickedRecorded()) {
            // Returned as recorded, without checking pixels or whether the pages have canvases.
            return summary.untickedWithoutBox();
        }
        var kept = new HashSet<RectOnPage>();
        for (var unticked : summary.untickedWithoutBox()) {
            // Without a record, two rectangles on equal bounds cannot be told apart, so neither is
            // kept as unticked.
            if (sharesPixelsWithOther(unticked)) {
                log.info("Dropped the unticked rectangle {} on page {}: it stands on the same pixels "
                                + "as another of sheet '{}', and the record that kept it does not say which of them was unticked.",
                        unticked.rectId(), unticked.page() + 1, sheet.name());
            } else {
                kept.add(unticked);
            }
        }
        return kept;
    }

    /** Whether the rectangle is placed on the same bounds as another rectangle of the sheet on its page. */
    private boolean sharesPixelsWithOther(RectOnPage unticked) {
        List<PlacedRect> placed = placedOn(unticked.page());
        // The rectangle itself is excluded by id, so it only counts when a rectangle with another
        // id lands on the same bounds.
        return placed.stream()
                .filter(rect -> rect.source().id().equals(unticked.rectId()))
                .anyMatch(rect -> placed.stream()
                        .anyMatch(other -> !other.source().id().equals(unticked.rectId())
                                && other.bounds().equals(rect.bounds())));
    }

    /**
     * Which rectangles of the sheet a box stands for, by the rectangles placed exactly on its bounds.
     * When several stand there, the box cannot say which it is, so it stands for none.
     */
    private Set<String> idsForBox(BoxAnnotation box) {
        var ids = new java.util.HashSet<String>();
        placedOn(box.getPage()).stream()
                .filter(rect -> rect.bounds().equals(box.bounds()))
                .forEach(rect -> ids.add(rect.source().id()));
        // With two or more rectangles on the same bounds, the box maps to none rather than
        // guessing; with none it maps to an empty set too.
        if (ids.size() > 1) {
            log.info("A box on page {} of sheet '{}' records no rectangle and stands where {} of them "
                    + "do, so it stands for none.", box.getPage() + 1, sheet.name(), ids.size());
            return Set.of();
        }
        return ids;
    }

    /** Computed once per page: these questions are asked of every box and every rectangle of it. */
    private List<PlacedRect> placedOn(int page) {
        // A page without a canvas caches an empty list, so it is logged only once.
        return placedByPage.computeIfAbsent(page, p -> document.canvasOf(p)
                .map(canvas -> summary.fit()
                        .resolveOn(sheet, canvas, summary.repeatsPagePattern()))
                .orElseGet(() -> {
                    // a page with no canvas gets no rectangles
                    log.info("Page {} records no canvas, so no rectangle of sheet '{}' is placed on it.",
                            p + 1, sheet.name());
                    return List.of();
                }));
    }
}
