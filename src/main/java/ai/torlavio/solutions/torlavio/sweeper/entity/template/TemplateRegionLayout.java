package ai.torlavio.solutions.torlavio.sweeper.entity.template;

import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.CoverPlanRects;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskRect;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.PagePoint;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.SourcePage;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The rectangles of the template regions of a file, one per region on its page. Page indices are the file's own pages.
 *
 * @param rects one rectangle per region
 * @param names the name of each region by its id, through {@link #nameOf}
 * @param fieldCount the number of distinct fields the regions belong to
 */
public record TemplateRegionLayout(List<MaskRect> rects, Map<String, String> names, int fieldCount)
        implements CoverPlanRects {

    /**
     * Both are copied, so a null collection, or a null key or value in names, fails here.
     */
    public TemplateRegionLayout {
        rects = List.copyOf(rects);
        names = Map.copyOf(names);
    }

    /**
     * Rectangles carry their own source page, so they need no mapping.
     */
    @Override
    public SourcePage sourcePageOf(MaskRect rect) {
        return rect.sourcePage();
    }

    /** Pages are the file's own pages, so they are returned unchanged. */
    @Override
    public int normalizedPage(int page, boolean repeatsPagePattern) {
        return page;
    }

    /**
     * The first rectangle whose id matches and which applies to the page wins.
     */
    @Override
    public Optional<MaskRect> geometryOn(String rectId, int filePage) {
        return rects.stream().filter(rect -> rect.id().equals(rectId) && rect.appliesTo(filePage)).findFirst();
    }

    /** Always the middle of the page. */
    @Override
    public PagePoint centreOfPage(PageCanvas canvas) {
        // Every canvas gives the same point, since the fractions are relative to the page.
        return new PagePoint(0.5, 0.5);
    }

    @Override
    public Optional<String> nameOf(String rectId) {
        return Optional.ofNullable(names.get(rectId));
    }

    /** This method reports the canvas of a page, taken from the first rectangle on it. */
    Optional<PageCanvas> canvasOf(int filePage) {
        // The canvas is rebuilt from the sizes the rectangle was measured against, so a page with
        // no rectangle has no canvas.
        return rects.stream().filter(rect -> rect.appliesTo(filePage)).findFirst()
                .map(rect -> new PageCanvas(filePage, rect.sourceWidthPx(), rect.sourceHeightPx()));
    }
}
