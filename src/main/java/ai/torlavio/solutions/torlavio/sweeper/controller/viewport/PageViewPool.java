package ai.torlavio.solutions.torlavio.sweeper.controller.viewport;

import ai.torlavio.solutions.torlavio.sweeper.service.box.PageViewport;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.scene.layout.Pane;

/**
 * Keeps one {@link PageView} per page in the shown range.
 *
 * <p>Views of pages that leave the range are released, and up to {@link #SPARE_VIEWS} of them
 * are kept for reuse.
 */
final class PageViewPool {

    /** How many released views are kept for reuse. */
    private static final int SPARE_VIEWS = 8;
    private final Pane column;
    private final ContinuousViewport.PagesListener pagesListener;
    private final Host host;
    private final Map<Integer, PageView> shown = new HashMap<>();
    private final Deque<PageView> spareViews = new ArrayDeque<>();

    /** The flags travel: a freshly shown view takes the current mode straight away. */
    private boolean boxesInteractive;

    private boolean drawing;
    private ContinuousViewport.SheetGestures sheetGestures;
    private DocumentLayout.PageRange shownRange = new DocumentLayout.PageRange(0, -1);

    /**
     * @param pagesListener notified of pages shown, reshaped and hidden
     */
    PageViewPool(Pane column, ContinuousViewport.PagesListener pagesListener, Host host) {
        this.column = column;
        this.pagesListener = pagesListener;
        this.host = host;
    }

    Collection<PageView> views() {
        return shown.values();
    }

    PageView view(int page) {
        return shown.get(page);
    }

    DocumentLayout.PageRange shownRange() {
        return shownRange;
    }

    void setBoxesInteractive(boolean interactive) {
        boxesInteractive = interactive;
        shown.values().forEach(view -> view.setBoxesInteractive(interactive));
    }

    void setDrawing(boolean enabled) {
        drawing = enabled;
        shown.values().forEach(view -> view.setDrawing(enabled));
    }

    void setSheetGestures(ContinuousViewport.SheetGestures gestures) {
        sheetGestures = gestures;
        shown.values().forEach(view -> view.setSheetGestures(gestures));
    }

    /**
     * Adopts the shown range: live views are kept where they still apply (placed again when the
     * layout was rebuilt), new pages draw from the pool, and the pages that left it go there.
     *
     * @param near the range to hold
     * @param rebuilt whether the views still shown must be placed again
     */
    void placeViews(DocumentLayout.PageRange near, boolean rebuilt) {
        var shownBefore = false;
        // The iterator is used so that entries can be removed from shown during the loop.
        Iterator<Map.Entry<Integer, PageView>> iterator = shown.entrySet().iterator();
        while (iterator.hasNext()) {
            var shownEntry = iterator.next();
            if (shownEntry.getKey() >= near.first() && shownEntry.getKey() <= near.last()) {
                continue;
            }
            hide(shownEntry.getValue());
            iterator.remove();
        }
        List<PageView> shownNow = new ArrayList<>();
        for (var page = near.first(); page <= near.last(); page++) {
            var view = shown.get(page);
            if (view == null) {
                shownNow.add(show(page));
            } else if (rebuilt) {
                PageViewport before = view.transform();
                host.place(view, page);
                // transform() is non-null here, because every view in shown was placed by show or
                // by host.place.
                shownBefore |= !before.equals(view.transform());
            }
        }
        shownRange = near;
        if (shownBefore) {
            // A shown page's transform changed, so every page is reported, not only new ones.
            pagesListener.pagesReshaped();
        } else if (!shownNow.isEmpty()) {
            pagesListener.pagesShown(shownNow);
        }
    }

    private PageView show(int page) {
        // The most recently released view is reused first.
        var view = spareViews.isEmpty() ? host.newView() : spareViews.pop();
        host.place(view, page);
        // The view may come from the pool with old flags; the current mode is applied before its
        // content is shown.
        view.setBoxesInteractive(boxesInteractive);
        view.setDrawing(drawing);
        view.setSheetGestures(sheetGestures);
        host.showContent(view, page);
        column.getChildren().add(view);
        shown.put(page, view);
        return view;
    }

    private void hide(PageView view) {
        column.getChildren().remove(view);
        pagesListener.pageHidden(view);
        view.release();
        // Views beyond the limit are released and dropped, left for the garbage collector.
        if (spareViews.size() < SPARE_VIEWS) {
            spareViews.push(view);
        }
    }

    void hideAll() {
        // hide does not touch the map, so clearing it afterwards is safe; pageHidden is reported
        // for each view.
        shown.values().forEach(this::hide);
        shown.clear();
        shownRange = new DocumentLayout.PageRange(0, -1);
    }

    /**
     * The viewport's business with a view: creating one, placing it at a page and giving it
     * the page's content.
     */
    interface Host {
        PageView newView();

        void place(PageView view, int page);

        void showContent(PageView view, int page);
    }
}
