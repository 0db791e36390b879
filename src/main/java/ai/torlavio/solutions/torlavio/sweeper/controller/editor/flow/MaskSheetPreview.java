package ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow;

import ai.torlavio.solutions.torlavio.sweeper.controller.viewport.ContinuousViewport;
import ai.torlavio.solutions.torlavio.sweeper.controller.viewport.PageView;
import ai.torlavio.solutions.torlavio.sweeper.controller.viewport.PointOnPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxBounds;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.AimedPlan;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.PlacedRect;
import ai.torlavio.solutions.torlavio.sweeper.service.box.CoordinateMapper;
import ai.torlavio.solutions.torlavio.sweeper.service.box.PageViewport;
import ai.torlavio.solutions.torlavio.sweeper.service.box.ScreenRect;
import ai.torlavio.solutions.torlavio.sweeper.ui.render.MaskSheetPreviewLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntFunction;

import javafx.geometry.Point2D;

import lombok.extern.slf4j.Slf4j;

/**
 * Displays a sheet that has been {@linkplain #preview(AimedPlan, AimedPlan) aimed} on the shown
 * pages, one {@link MaskSheetPreviewLayer} per page, and brings its rectangles into view.
 */
@Slf4j
public class MaskSheetPreview {

    private static final int NO_PAGE = -1;

    private final CoordinateMapper boxCoordinateService;

    /**
     * The canvas of a page, or {@code null} when the page has none.
     */
    private final IntFunction<PageCanvas> canvasOf;

    /**
     * One layer per shown page. While nothing is aimed, no page keeps a layer.
     */
    private final Map<PageView, MaskSheetPreviewLayer> sheetLayers = new HashMap<>();

    /** The viewport that reveals rectangles and maps pages to the screen. */
    private ContinuousViewport viewport;

    /** The aimed plan, while one is being aimed at. */
    private AimedPlan aimed;

    /** A second plan shown beside the aimed one; only kept while a plan is aimed. */
    private AimedPlan otherPlan;

    /**
     * The rectangles selected in the editor; handed to every layer, including ones created later.
     */
    private Set<String> selectedRectIds = Set.of();

    /**
     * The page whose sheet is not faded, or {@link #NO_PAGE} when no sheet is faded.
     */
    private int unfadedSheetPage = NO_PAGE;

    MaskSheetPreview(CoordinateMapper boxCoordinateService, IntFunction<PageCanvas> canvasOf) {
        this.boxCoordinateService = boxCoordinateService;
        this.canvasOf = canvasOf;
    }

    /**
     * Attaches the viewport.
     */
    void attachViewport(ContinuousViewport viewport) {
        this.viewport = viewport;
    }

    /**
     * Shows {@code aimed}, together with {@code otherPlan}, on every shown page. Pass
     * {@code null} for {@code aimed} to take the preview down.
     */
    public void preview(AimedPlan aimed, AimedPlan otherPlan) {
        this.aimed = aimed;
        // The second plan is dropped along with the aimed one, so a later preview never shows a
        // stale other plan.
        this.otherPlan = aimed == null ? null : otherPlan;
        if (aimed == null) {
            // Selection and fading belong to the aimed sheet and end with it.
            this.selectedRectIds = Set.of();
            this.unfadedSheetPage = NO_PAGE;
        }
        // Without a viewport the state is still kept; sheetLayerFor applies it once pages are
        // shown and rendered.
        if (viewport != null) {
            viewport.shownPages().forEach(this::render);
        }
    }

    /**
     * Fades every sheet but the one on {@code page}. Does nothing when that page is already the
     * unfaded one.
     */
    public void fadeBeside(int page) {
        // Repeating the same page skips touching every layer.
        if (page == unfadedSheetPage) {
            return;
        }
        unfadedSheetPage = page;
        sheetLayers.forEach((view, layer) -> layer.setFaded(fadedOn(view)));
    }

    private boolean fadedOn(PageView view) {
        // With NO_PAGE nothing is faded; otherwise every page but the unfaded one is.
        return unfadedSheetPage != NO_PAGE && view.page() != unfadedSheetPage;
    }

    /**
     * Returns the rectangle of the sheet under {@code at}, if the sheet places one there.
     */
    public Optional<String> rectAt(PointOnPage at) {
        for (Map.Entry<PageView, MaskSheetPreviewLayer> entry : sheetLayers.entrySet()) {
            // Only a page that currently holds a layer can answer; a page outside the viewport
            // gives empty.
            if (entry.getKey().page() == at.page()) {
                ScreenRect screen = viewport.pageArea(at.page());
                // The point is a fraction of the page, scaled to the page's screen size: x 0.5 on
                // a 600-wide page is 300.
                return entry.getValue().rectAt(
                        at.x() * screen.width(),
                        at.y() * screen.height()
                );
            }
        }
        return Optional.empty();
    }

    /**
     * Returns {@code true} while a sheet is being aimed at.
     */
    public boolean isActive() {
        return aimed != null;
    }

    /**
     * Marks the selected rectangles on every layer; the layer on {@code flashPage} flashes them.
     */
    public void selectRects(Set<String> rectIds, int flashPage) {
        // Copied so later changes to the caller's set do not reach the layers, and so new layers
        // get this snapshot.
        this.selectedRectIds = Set.copyOf(rectIds);
        sheetLayers.forEach((view, layer) ->
                layer.select(selectedRectIds, view.page() == flashPage)
        );
    }

    /**
     * Brings the first of the rectangles into view on {@code page}.
     *
     * @return {@code false} if none of them could be placed on that page
     */
    public boolean revealRects(int page, Set<String> rectIds) {
        List<ScreenRect> areas = areasOf(page, rectIds);
        if (areas.isEmpty()) {
            return false;
        }
        viewport.reveal(page, areas.get(0));
        return true;
    }

    /**
     * Brings the first of the rectangles back into view on {@code page} if none of them is in
     * view now.
     */
    public void bringBackRects(int page, Set<String> rectIds) {
        List<ScreenRect> areas = areasOf(page, rectIds);
        // Moves the view only when every rectangle is out of sight, so one already visible keeps
        // the view where it is.
        if (!areas.isEmpty() && areas.stream().noneMatch(area -> viewport.inView(page, area))) {
            viewport.reveal(page, areas.get(0));
        }
    }

    /**
     * Maps the rectangles to screen areas on {@code page}, in their order in the aimed plan.
     * Returns an empty list, and logs why, when there is nothing to map.
     */
    private List<ScreenRect> areasOf(int page, Set<String> rectIds) {
        if (aimed == null) {
            log.warn("Rectangles {} were not brought into view on page {}: no sheet is being aimed.",
                    rectIds, page + 1);
            return List.of();
        }
        // The bounds check comes before canvasOf, so the lookup is never asked for a page outside
        // the document.
        if (page < 0 || page >= viewport.pageCount()) {
            log.warn("Rectangles {} were not brought into view: page {} is not one of the document's {} pages.",
                    rectIds, page + 1, viewport.pageCount());
            return List.of();
        }
        PageCanvas canvas = canvasOf.apply(page);
        if (canvas == null) {
            log.warn("Rectangles {} were not brought into view: page {} has no canvas.",
                    rectIds, page + 1);
            return List.of();
        }
        // Keyed by rectangle id; if a plan placed the same id twice, the later bounds win.
        Map<String, BoxBounds> boundsOf = new HashMap<>();
        for (PlacedRect rect : placedOn(canvas)) {
            boundsOf.put(rect.source().id(), rect.bounds());
        }
        PageViewport transform = viewport.pageTransform(page);
        List<ScreenRect> areas = new ArrayList<>();
        // Walking the plan's order, not the set's, makes the first area, which reveal uses, the
        // plan's earliest selected rectangle.
        for (String rectId : aimed.plan().rectIds()) {
            BoxBounds bounds = rectIds.contains(rectId) ? boundsOf.get(rectId) : null;
            if (bounds != null) {
                areas.add(boxCoordinateService.toScreenBox(
                        new Point2D(bounds.x(), bounds.y()),
                        new Point2D(bounds.width(), bounds.height()),
                        transform
                ));
            }
        }
        if (areas.isEmpty()) {
            log.info("Rectangles {} were not brought into view: the sheet places none of them on page {}.",
                    rectIds, page + 1);
            return List.of();
        }
        return areas;
    }

    /**
     * Draws, clears or takes down the preview on one shown page.
     */
    void render(PageView view) {
        if (aimed == null) {
            // Remove before takeDown so the map never keeps a layer that has been taken down.
            MaskSheetPreviewLayer layer = sheetLayers.remove(view);
            if (layer != null) {
                layer.takeDown();
            }
            return;
        }
        // The layer is created even when there is no canvas, so selection and fading are already
        // on it when the image arrives.
        MaskSheetPreviewLayer layer = sheetLayers.computeIfAbsent(view, this::sheetLayerFor);
        // canvasOf is asked only for pages that have an image.
        PageCanvas canvas = view.hasImage() ? canvasOf.apply(view.page()) : null;
        if (canvas == null) {
            // Without an image or a canvas there is nothing to place the sheet on.
            layer.clear();
            // The other plan is cleared too, so neither sheet stays drawn from an earlier image.
            layer.showOtherPlan(null, null, null);
            return;
        }
        // The other plan is drawn before the aimed one.
        layer.showOtherPlan(otherPlan, canvas, view.transform());
        layer.show(aimed, canvas, view.transform());
    }

    /**
     * Takes the preview down from a page that left the viewport.
     */
    void pageHidden(PageView view) {
        MaskSheetPreviewLayer layer = sheetLayers.remove(view);
        if (layer != null) {
            layer.takeDown();
        }
    }

    /**
     * Creates the layer for a shown page, carrying the current selection and fading.
     */
    private MaskSheetPreviewLayer sheetLayerFor(PageView view) {
        MaskSheetPreviewLayer layer = new MaskSheetPreviewLayer(
                view.sheetLayer(), boxCoordinateService);
        layer.select(selectedRectIds, false);
        layer.setFaded(fadedOn(view));
        return layer;
    }

    /**
     * The rectangles the aimed plan places on a canvas, including the switched-off ones.
     */
    private List<PlacedRect> placedOn(PageCanvas canvas) {
        // Copied into a new list so adding the switched-off rectangles never changes the plan's
        // own list.
        List<PlacedRect> placed = new ArrayList<>(aimed.placedOn(canvas));
        placed.addAll(aimed.switchedOffLayOn(canvas).placed());
        return placed;
    }

}
