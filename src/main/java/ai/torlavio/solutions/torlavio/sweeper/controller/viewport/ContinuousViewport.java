/*
 * Shows a document as one vertical column of pages inside a ScrollPane. Each change of scale,
 * rotation or viewport size builds a new DocumentLayout, sizes the column, settles the scroll bars
 * and maps the old scroll to a new one through a Placement. applyScroll then sets the bar values
 * and calls refresh, which places pooled page views and asks the image cache to render on a shared
 * background thread. open must measure a document before pages can show; the flags below keep the
 * viewport's own layout calls from queueing more work.
 */
package ai.torlavio.solutions.torlavio.sweeper.controller.viewport;

import ai.torlavio.solutions.torlavio.sweeper.controller.viewport.DocumentLayout.Area;
import ai.torlavio.solutions.torlavio.sweeper.controller.viewport.DocumentLayout.Landing;
import ai.torlavio.solutions.torlavio.sweeper.controller.viewport.DocumentLayout.PageRange;
import ai.torlavio.solutions.torlavio.sweeper.controller.viewport.DocumentLayout.PageSize;
import ai.torlavio.solutions.torlavio.sweeper.controller.viewport.DocumentLayout.Scroll;
import ai.torlavio.solutions.torlavio.sweeper.controller.viewport.PageRenderOrder.Order;
import ai.torlavio.solutions.torlavio.sweeper.pdf.PdfPageRenderer;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.service.box.PageViewport;
import ai.torlavio.solutions.torlavio.sweeper.service.box.ScreenRect;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ContinuousViewport {

    /**
     * After this many viewport size changes in one settling pass, the pass gives up.
     */
    private static final int SCROLL_BAR_SETTLES = 3;

    public static final int NO_PAGE = -1;

    /**
     * One daemon thread shared by every viewport, so page renders run one at a time and never keep
     * the JVM alive.
     */
    private static final ExecutorService RENDER_THREAD = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "page-render");
        thread.setDaemon(true);
        return thread;
    });

    private final ScrollPane scrollPane;

    private final Pane column;

    private final PdfPageRenderer session;

    private final PagesListener pagesListener;

    private final DrawHandler drawHandler;

    private final NavigationGate navigationGate;

    public interface PagesListener {

        void pagesShown(List<PageView> views);

        void pageHidden(PageView view);

        void pageImageChanged(PageView view);

        void pagesReshaped();
    }

    public interface SheetGestures {

        void pressed(PointOnPage point);

        void dragged(PointOnPage point);

        void released(PointOnPage point);

        void pressDropped();

        void pressedOffPages();
    }

    @FunctionalInterface
    public interface DrawHandler {
        void drawn(int page, ScreenRect boxOnPage);
    }

    /**
     * Maps the scroll before a relayout to the scroll after it, given both layouts.
     */
    @FunctionalInterface
    private interface Placement {

        Scroll scrollAfter(DocumentLayout after, DocumentLayout before, Scroll scrollBefore);

    }

    private static final Placement OPENING = (after, before, scrollBefore) -> after.opening();

    private static final Runnable NOTHING = () -> {};

    /**
     * Keeps the content under viewport point (x, y) under that same point after the relayout.
     */
    private static Placement keepingAnchor(double x, double y) {
        return (after, before, scrollBefore) -> after.keepingAnchorOf(before, scrollBefore, x, y);
    }

    /**
     * An instance field rather than a static one, because it reads the current page at the moment
     * it is applied.
     */
    private final Placement keepTopLeft = (after, before, scrollBefore) ->
            after.keepingTopLeftOf(before, scrollBefore, getCurrentPage());

    private final PageRotations rotations = new PageRotations();

    private final CurrentPageTracker tracker = new CurrentPageTracker();

    private final PageViewPool pool;

    private final PageRenderOrder renderOrder = new PageRenderOrder();

    /**
     * Pages whose render failed keep showing the failure until closeCache clears this set.
     */
    private final Set<Integer> failedPages = new HashSet<>();

    private final ReadOnlyIntegerWrapper currentPage = new ReadOnlyIntegerWrapper(0);

    private final ReadOnlyIntegerWrapper pageCount = new ReadOnlyIntegerWrapper(0);

    private final ReadOnlyIntegerWrapper zoom = new ReadOnlyIntegerWrapper(ZoomLevels.percent(1.0));

    private MeasuredDocument measured = MeasuredDocument.NONE;

    /**
     * Starts with an empty layout, so refresh hides everything before any document opens.
     */
    private DocumentLayout layout = new DocumentLayout(List.of(), page -> 0, 1.0, 0, 0);

    private PageImageCache<Image> cache;

    private double scale = 1.0;

    private SheetGestures sheetGestures;

    /**
     * Set by relayout so the next refresh replaces every view even when the page range is
     * unchanged.
     */
    private boolean layoutRebuilt;

    /**
     * Folds bursts of relayout requests into one runLater task.
     */
    private boolean relayoutQueued;

    /**
     * True while an opened document waits for the viewport to get a width before it can fit its
     * first page.
     */
    private boolean landingPending;

    /**
     * Set after one failed settling, so a second failure logs and stops instead of queueing again.
     */
    private boolean settlingAgain;

    /**
     * True while this class drives the ScrollPane itself, so the scroll and size listeners skip
     * the events it causes.
     */
    private boolean applyingScroll;

    public ContinuousViewport(ScrollPane scrollPane, Pane content, PdfPageRenderer session,
                              PagesListener pagesListener, DrawHandler drawHandler) {
        this.scrollPane = scrollPane;
        column = content;
        this.session = session;
        this.pagesListener = pagesListener;
        this.drawHandler = drawHandler;
        navigationGate = new NavigationGate(scrollPane);
        pool = new PageViewPool(content, pagesListener, new PoolHost());
        scrollPane.vvalueProperty().addListener((o, from, to) -> onScrolled());
        scrollPane.hvalueProperty().addListener((o, from, to) -> onScrolled());
        // Only a change in width or height queues a relayout. A bounds change of the same size
        // does not.
        scrollPane.viewportBoundsProperty().addListener((o, from, to) -> {
            boolean sameSize = from != null && to != null
                    && from.getWidth() == to.getWidth() && from.getHeight() == to.getHeight();
            if (!sameSize && !applyingScroll) {queueRelayout();}
        });
        // A filter, so any press on the column focuses the scroll pane before children handle it,
        // and the paging keys then reach onPagingKey.
        content.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> scrollPane.requestFocus());
        // Only a primary press on the column itself counts as off the pages, meaning the gap
        // between pages.
        content.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            if (sheetGestures == null || event.getTarget() != content || event.getButton() != MouseButton.PRIMARY) {
                return;
            }
            sheetGestures.pressedOffPages();
        });
        scrollPane.addEventFilter(KeyEvent.KEY_PRESSED, this::onPagingKey);
    }

    /**
     * Registered as a filter, so it acts before the ScrollPane's own key handling, and it consumes
     * only the keys it handles. HOME and END set the tracker first, so the current page is exact
     * rather than derived from the scroll.
     */
    private void onPagingKey(KeyEvent event) {
        if (!navigationGate.allowed() || pageCount() == 0 || event.isShortcutDown() || event.isAltDown()) {return;}
        Scroll scroll = currentScroll();
        switch (event.getCode()) {
            case PAGE_DOWN -> applyScroll(layout.byScreens(scroll, 1));
            case PAGE_UP -> applyScroll(layout.byScreens(scroll, -1));
            case SPACE -> applyScroll(layout.byScreens(scroll, event.isShiftDown() ? -1 : 1));
            case HOME -> { tracker.jumpedTo(0); applyScroll(layout.toTop(scroll));}
            case END -> { tracker.jumpedTo(pageCount() - 1); applyScroll(layout.toBottom(scroll));}
            default -> { return;}
        }
        event.consume();
    }

    public ReadOnlyIntegerProperty currentPageProperty() {
        return currentPage.getReadOnlyProperty();
    }

    public ReadOnlyIntegerProperty pageCountProperty() {
        return pageCount.getReadOnlyProperty();
    }

    public ReadOnlyIntegerProperty zoomProperty() {
        return zoom.getReadOnlyProperty();
    }

    public int getCurrentPage() {
        return currentPage.get();
    }

    public int pageCount() {
        return pageCount.get();
    }

    public int rotationOf(int page) {
        return rotations.of(page);
    }

    /**
     * Prefers the canvas measured at open and falls back to one the session creates.
     */
    public PageCanvas pageCanvas(int page) {
        if (session.getDocument() == null) {
            log.warn("Page {} has no canvas: no document is open.", page + 1);
            return null;
        }
        return measured.canvasOf(session.getDocument(), page).orElseGet(() -> session.createCanvas(page));
    }

    public Collection<PageView> shownPages() {
        return pool.views();
    }

    public void setNavigationAllowed(boolean allowed) {
        navigationGate.setAllowed(allowed);
    }

    /**
     * Closes the old cache before measuring, so no render of the previous document can reach
     * views. Rotations are seeded for the new page count, then overlaid with saved ones. An empty
     * document only relayouts to clear the column.
     */
    public void open(Map<Integer, Integer> savedRotations) {
        closeCache();
        landingPending = false;
        renderOrder.forgetDirection();
        measured = MeasuredDocument.measure(session);
        int pageCount = measured.pageCount();
        rotations.seed(pageCount);
        rotations.restore(savedRotations);
        this.pageCount.set(pageCount);
        if (pageCount == 0) {
            tracker.reset();
            relayout(keepTopLeft);
            return;
        }
        List<PageSize> sizes = measured.sizes();
        // Each page's screen-per-pixel ratio comes from its measured size; rendering runs on
        // RENDER_THREAD and results are handed to Platform::runLater.
        cache = new PageImageCache<>(new PdfBoxPageRenderer(session, sizes), page -> sizes.get(page).screenPerImagePixel(),
                PageImageCache.defaultBudget(), RENDER_THREAD, Platform::runLater, new CacheListener());
        // Before the first layout pass the viewport has no width to fit. Landing then waits for
        // queueRelayout to see a width.
        if (viewportWidth() > 0) {
            land();
        } else {
            log.info("The document lands on its first page once the viewport has a width; it has none yet.");
            landingPending = true;
            relayout(keepTopLeft);
        }
    }

    /**
     * Fits the first page's width, at its rotation, to the viewport and starts at page 0. If a
     * scroll bar appearing during settling narrows the viewport, the callback lowers the scale to
     * the new fit. Math.min keeps it from ever rising.
     */
    private void land() {
        landingPending = false;
        applyScale(firstPageFitScale());
        tracker.jumpedTo(0);
        relayout(OPENING, () -> applyScale(Math.min(scale, firstPageFitScale())));
    }

    private double firstPageFitScale() {
        return ZoomLevels.fitting(measured.sizes().get(0), PdfPageRenderer.isQuarterTurn(rotations.of(0)), viewportWidth());
    }

    public void reset() {
        closeCache();
        measured = MeasuredDocument.NONE;
        rotations.reset();
        tracker.reset();
        landingPending = false;
        pageCount.set(0);
        currentPage.set(0);
        relayout(keepTopLeft);
    }

    public void zoomIn() {
        zoomTo(ZoomLevels.nextAbove(scale), keepTopLeft);
    }

    public void zoomOut() {
        zoomTo(ZoomLevels.nextBelow(scale), keepTopLeft);
    }

    public void zoomInAt(double sceneX, double sceneY) {
        zoomTo(ZoomLevels.nextAbove(scale), anchoredAt(sceneX, sceneY));
    }

    public void zoomOutAt(double sceneX, double sceneY) {
        zoomTo(ZoomLevels.nextBelow(scale), anchoredAt(sceneX, sceneY));
    }

    public void next() {
        if (getCurrentPage() + 1 < pageCount()) {goTo(getCurrentPage() + 1);}
    }

    public void previous() {
        if (getCurrentPage() > 0) {goTo(getCurrentPage() - 1);}
    }

    /**
     * Clamps the target into range: with 10 pages, goTo(15) lands on page 9 and goTo(-2) on page
     * 0.
     */
    public void goTo(int page) {
        if (pageCount() == 0) {return;}
        int clamped = Math.max(0, Math.min(page, pageCount() - 1));
        tracker.jumpedTo(clamped);
        applyScroll(layout.jumpTo(clamped));
    }

    /**
     * The hold from the landing keeps the revealed page current. When no scroll is needed, refresh
     * still runs so the tracker picks up the hold.
     */
    public void reveal(int page, ScreenRect area) {
        if (page < 0 || page >= pageCount()) {return;}
        Scroll scroll = currentScroll();
        Landing landing = layout.reveal(page, areaOf(area), scroll);
        tracker.revealed(landing.hold());
        if (landing.scroll().equals(scroll)) {refresh();} else {applyScroll(landing.scroll());}
    }

    public boolean inView(int page, ScreenRect area) {
        return page >= 0 && page < pageCount() && layout.overlapsView(page, areaOf(area), currentScroll());
    }

    private static Area areaOf(ScreenRect area) {
        return new Area(area.x(), area.y(), area.width(), area.height());
    }

    public void rotateCurrentPage() {
        if (pageCount() == 0) {return;}
        int page = getCurrentPage();
        rotations.rotate(page);
        tracker.jumpedTo(page);
        relayout((after, before, scrollBefore) -> after.jumpTo(page));
    }

    public Map<Integer, Integer> rotations() {
        return rotations.all();
    }

    public ScreenRect pageArea(int page) {
        Area area = layout.page(page);
        return new ScreenRect(area.x(), area.y(), area.width(), area.height());
    }

    public PageViewport pageTransform(int page) {
        return geometry(page).toScreen();
    }

    private void onDrawn(int page, ScreenRect boxOnScreen) {
        drawHandler.drawn(page, geometry(page).imageBoxOf(boxOnScreen));
    }

    private PageGeometry geometry(int page) {
        return new PageGeometry(measured.sizes().get(page), scale, rotations.of(page));
    }

    public void setBoxesInteractive(boolean interactive) {
        pool.setBoxesInteractive(interactive);
    }

    public void setDrawing(boolean enabled) {
        pool.setDrawing(enabled);
    }

    public void setSheetGestures(SheetGestures gestures) {
        sheetGestures = gestures;
        pool.setSheetGestures(gestures);
    }

    private void applyScale(double newScale) {
        scale = newScale;
        zoom.set(ZoomLevels.percent(scale));
    }

    /**
     * Ignored while navigation is blocked. An equal scale changes nothing, and without pages only
     * the zoom property moves.
     */
    private void zoomTo(double wantedScale, Placement placement) {
        if (!navigationGate.allowed()) {return;}
        if (wantedScale == scale) {return;}
        applyScale(wantedScale);
        if (measured.pageCount() > 0) {relayout(placement);}
    }

    /**
     * Converts the scene point to column coordinates, then subtracts the scroll to get a viewport
     * point. For example, column y 1200 at scroll y 1000 gives 200, which is inside a 600-high
     * viewport. A point outside the viewport falls back to keepTopLeft.
     */
    private Placement anchoredAt(double sceneX, double sceneY) {
        Point2D atColumn = column.sceneToLocal(sceneX, sceneY);
        Scroll scroll = currentScroll();
        double x = atColumn.getX() - scroll.x();
        double y = atColumn.getY() - scroll.y();
        boolean onScreen = x >= 0 && y >= 0
                && x <= viewportWidth() && y <= viewportHeight();
        return onScreen ? keepingAnchor(x, y) : keepTopLeft;
    }

    private void queueRelayout() {
        if (relayoutQueued) {return;}
        relayoutQueued = true;
        Platform.runLater(() -> {
            relayoutQueued = false;
            if (landingPending && viewportWidth() > 0) {land();} else {relayout(keepTopLeft);}
        });
    }

    private void relayout(Placement placement) {
        relayout(placement, NOTHING);
    }

    /**
     * Captures the old layout and scroll before rebuilding, because the placement maps from them
     * to the new layout.
     */
    private void relayout(Placement placement, Runnable onViewportResized) {
        DocumentLayout before = layout;
        Scroll scrollBefore = currentScroll();
        layout = layoutForViewport();
        // A successful settle clears the retry flag; a failed one retries once through
        // settleAgain.
        if (settleScrollBars(onViewportResized)) {settlingAgain = false;} else {settleAgain();}
        // Marks the layout rebuilt, so the refresh inside applyScroll replaces every view.
        layoutRebuilt = true;
        applyScroll(placement.scrollAfter(layout, before, scrollBefore));
    }

    // Lays the column out until the viewport stops changing size as scroll bars appear or vanish.
    private boolean settleScrollBars(Runnable onViewportResized) {
        // layOutColumn is called at most four times: with passed at 0, 1, 2 and 3. It returns
        // false only if every call changed the viewport size. After each change the layout is
        // rebuilt for the new size.
        for (int passed = 0; layOutColumn(); passed++) {
            if (passed == SCROLL_BAR_SETTLES) {return false;}
            onViewportResized.run();
            layout = layoutForViewport();
        }
        return true;
    }

    private void settleAgain() {
        if (settlingAgain) {
            settlingAgain = false;
            log.warn("The column's scroll bars did not settle twice in {} layouts; the view may be off by a bar.",
                    SCROLL_BAR_SETTLES);
            return;
        }
        settlingAgain = true;
        log.warn("The column's scroll bars did not settle in {} layouts; laying it out again.", SCROLL_BAR_SETTLES);
        queueRelayout();
    }

    private DocumentLayout layoutForViewport() {
        return new DocumentLayout(measured.sizes(), rotations::of, scale, viewportWidth(), viewportHeight());
    }

    /**
     * Reports whether laying out the ScrollPane changed the viewport size, which happens when a
     * scroll bar appears or vanishes.
     */
    private boolean layOutColumn() {
        double widthBefore = viewportWidth();
        double heightBefore = viewportHeight();
        sizeColumn();
        applyingScroll = true;
        try {
            scrollPane.layout();
        } finally {
            applyingScroll = false;
        }
        return viewportWidth() != widthBefore || viewportHeight() != heightBefore;
    }

    /**
     * Turns a pixel scroll into bar values: y 500 with maxScrollY 2000 gives vvalue 0.25. Without
     * overflow the value is 0. refresh is called here because the listeners skip these changes.
     */
    private void applyScroll(Scroll scroll) {
        sizeColumn();
        applyingScroll = true;
        try {
            scrollPane.layout();
            scrollPane.setHvalue(layout.maxScrollX() > 0 ? scroll.x() / layout.maxScrollX() : 0);
            scrollPane.setVvalue(layout.maxScrollY() > 0 ? scroll.y() / layout.maxScrollY() : 0);
        } finally {
            applyingScroll = false;
        }
        refresh();
    }

    private void onScrolled() {
        if (!applyingScroll) {refresh();}
    }

    private void sizeColumn() {
        double width = layout.contentWidth();
        double height = layout.contentHeight();
        column.setMinSize(width, height);
        column.setPrefSize(width, height);
        column.setMaxSize(width, height);
    }

    /**
     * Places views for one viewport height above through one below the view. For example, at
     * scroll y 3000 with a viewport 800 high, the pages run from the first visible at y 2200 to
     * the last visible at y 3800. Views move only when the layout was rebuilt or that range
     * changed. The cache is asked again when the view or render order changed. A tracker page of
     * -1 is shown as 0.
     */
    private void refresh() {
        boolean rebuilt = layoutRebuilt;
        layoutRebuilt = false;
        if (layout.pageCount() == 0) {
            hideAll();
            return;
        }
        Scroll scroll = currentScroll();
        double viewport = viewportHeight();
        PageRange stretch = new PageRange(layout.visiblePages(new Scroll(scroll.x(), scroll.y() - viewport)).first(),
                layout.visiblePages(new Scroll(scroll.x(), scroll.y() + viewport)).last());
        PageRange inView = layout.visiblePages(scroll);
        boolean viewChanged = rebuilt || !stretch.equals(pool.shownRange());
        if (viewChanged) {pool.placeViews(stretch, rebuilt);}
        if (cache != null && (viewChanged || renderOrder.changedSince(inView, scroll))) {
            showInCache(stretch, inView, scroll, rebuilt);
        }
        tracker.update(layout, scroll);
        currentPage.set(Math.max(0, tracker.page()));
    }

    /**
     * Marks each placed view as on screen only if the render order counts it as visible, then
     * hands the visible and nearby pages to the cache at the current scale.
     */
    private void showInCache(PageRange stretch, PageRange inView, Scroll scroll, boolean rebuilt) {
        Order order = renderOrder.order(stretch, inView, scroll, rebuilt, layout);
        for (int page = stretch.first(); page <= stretch.last(); page++) {
            pool.view(page).setOnScreen(order.visible().contains(page));
        }
        cache.show(order.visible(), order.nearby(), scale);
    }

    private void hideAll() {
        pool.hideAll();
        renderOrder.forgetView();
    }

    /**
     * Lets the pool create views, position them from the current layout and fill them with a
     * cached image, a waiting state or a failure.
     */
    private final class PoolHost implements PageViewPool.Host {

        @Override
        public PageView newView() {
            return new PageView(ContinuousViewport.this::onDrawn);
        }

        @Override
        public void place(PageView view, int page) {
            view.place(page, layout.page(page), pageTransform(page));
        }

        @Override
        public void showContent(PageView view, int page) {
            if (failedPages.contains(page)) {
                view.showRenderFailed();
            } else if (cache != null) {
                cache.image(page).ifPresentOrElse(view::showImage, view::awaitImage);
            }
        }
    }

    /**
     * Clears failed pages too, so the next document renders every page afresh.
     */
    private void closeCache() {
        if (cache != null) {
            cache.close();
            cache = null;
        }
        failedPages.clear();
        hideAll();
    }

    /**
     * The inverse of applyScroll: bar values times the layout's maximum scroll give pixels.
     */
    private Scroll currentScroll() {
        return new Scroll(scrollPane.getHvalue() * layout.maxScrollX(), scrollPane.getVvalue() * layout.maxScrollY());
    }

    private double viewportWidth() {
        Bounds bounds = scrollPane.getViewportBounds();
        return bounds == null ? 0 : bounds.getWidth();
    }

    private double viewportHeight() {
        Bounds bounds = scrollPane.getViewportBounds();
        return bounds == null ? 0 : bounds.getHeight();
    }

    /**
     * A view may have been reused for another page, so a page without a view is ignored. Eviction
     * only resets views that still hold an image.
     */
    private final class CacheListener implements PageImageCache.Listener<Image> {

        @Override
        public void rendered(int page, Image image) {
            PageView view = pool.view(page);
            if (view != null) {
                view.showImage(image);
                pagesListener.pageImageChanged(view);
            }
        }

        @Override
        public void evicted(int page) {
            PageView view = pool.view(page);
            if (view != null && view.hasImage()) {
                view.awaitImage();
                pagesListener.pageImageChanged(view);
            }
        }

        @Override
        public void failed(int page) {
            failedPages.add(page);
            PageView view = pool.view(page);
            if (view != null) {
                view.showRenderFailed();
                pagesListener.pageImageChanged(view);
            }
        }
    }
}
