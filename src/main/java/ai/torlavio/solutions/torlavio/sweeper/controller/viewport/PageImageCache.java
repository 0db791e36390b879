package ai.torlavio.solutions.torlavio.sweeper.controller.viewport;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.IntPredicate;
import java.util.function.IntToDoubleFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders page images one at a time and keeps them within a memory budget.
 *
 * <p>Pages in view are rendered first, then nearby pages while they fit in the budget. When the
 * budget is spent, pages no longer wanted are evicted first, then nearby pages, farthest from
 * the pages in view first. Pages in view are never evicted.
 *
 * @param <I> the image as the platform draws it
 */
final class PageImageCache<I> {

    private static final Logger log = LoggerFactory.getLogger(PageImageCache.class);

    /** The scales an image is rendered at; a shown scale is rounded up to the next one. */
    private static final double[] RENDER_SCALES = {0.25, 0.5, 1.0};

    /** The target scale of a page that has failed at every scale it could still use. */
    private static final double NO_SCALE_LEFT = 0.0;

    /** No page, for instance none being rendered. */
    private static final int NONE = -1;

    private final PageRenderer<I> renderer;
    private final IntToDoubleFunction screenPerImagePixel;
    private final long budgetBytes;
    private final Executor renderExecutor;
    private final Executor deliveryExecutor;
    private final Listener<I> listener;

    /** What the cache tells the viewport about rather than draws itself. */
    interface Listener<I> {

        /** A page's image is ready to be shown at {@code page}. */
        void rendered(int page, I image);

        /** {@code page}'s image was dropped to stay within the budget. */
        void evicted(int page);

        /** {@code page} has failed at every scale left to try and has no image. */
        void failed(int page);
    }

    private record Entry<I>(I image, double renderScale, long bytes) {}

    private final Map<Integer, Entry<I>> cached = new HashMap<>();

    /** Per page, the lowest scale it has already failed at. */
    private final Map<Integer, Double> lowestFailedScale = new HashMap<>();

    /** Pages rendered but evicted at once, not to be tried again until the view changes. */
    private final Set<Integer> evictedOnArrival = new HashSet<>();

    /** What is worth holding at all, recomputed each time the view is handed in. */
    private volatile Set<Integer> wanted = Set.of();

    private volatile boolean closed;

    /** The last view, remembered to know whether the next is different. */
    private List<Integer> visible = List.of();

    private List<Integer> nearby = List.of();
    private double zoom;

    /**
     * Sum of the bytes of every entry in cached; kept in step by store and by eviction, and reset
     * to zero only by close.
     */
    private long bytesInUse;

    /** The page being rendered right now, or {@link #NONE}. */
    private int rendering = NONE;

    PageImageCache(PageRenderer<I> renderer, IntToDoubleFunction screenPerImagePixel, long budgetBytes,
            Executor renderExecutor, Executor deliveryExecutor, Listener<I> listener) {
        if (budgetBytes < 0) {
            throw new IllegalArgumentException("A memory budget cannot be negative, got " + budgetBytes);
        }
        this.renderer = renderer;
        this.screenPerImagePixel = screenPerImagePixel;
        this.budgetBytes = budgetBytes;
        this.renderExecutor = renderExecutor;
        this.deliveryExecutor = deliveryExecutor;
        this.listener = listener;
    }

    /** A fifth of the maximum heap. */
    static long defaultBudget() {
        return Runtime.getRuntime().maxMemory() / 5;
    }

    /** The smallest render scale of at least {@code zoom}, or the largest one. */
    static double renderScaleFor(double zoom) {
        for (double scale : RENDER_SCALES) {
            if (zoom <= scale) {
                return scale;
            }
        }
        return RENDER_SCALES[RENDER_SCALES.length - 1];
    }

    /** Hands the cache the view it should be working towards: no-op if unchanged or closed. */
    void show(List<Integer> visiblePages, List<Integer> nearbyPages, double zoom) {
        // Zoom is compared with ==; the first call always passes on a non-empty view, since the
        // lists start empty and zoom starts at 0.0.
        if (closed
                || (zoom == this.zoom
                        && visiblePages.equals(this.visible)
                        && nearbyPages.equals(this.nearby))) {
            return;
        }
        this.visible = List.copyOf(visiblePages);
        this.nearby = List.copyOf(nearbyPages);
        this.zoom = zoom;
        var worthHolding = new HashSet<>(this.visible);
        worthHolding.addAll(this.nearby);
        this.wanted = Collections.unmodifiableSet(worthHolding);
        // A fresh answer about what is worth having: what did not fit may fit now.
        evictedOnArrival.clear();
        evictBeyondBudget();
        renderNext();
    }

    /** The image held for {@code page}, if any. */
    Optional<I> image(int page) {
        Entry<I> entry = cached.get(page);
        return entry == null ? Optional.empty() : Optional.of(entry.image());
    }

    /** Drops every image and stops rendering; renders still in flight are ignored on return. */
    void close() {
        closed = true;
        wanted = Set.of();
        cached.clear();
        lowestFailedScale.clear();
        evictedOnArrival.clear();
        visible = List.of();
        nearby = List.of();
        bytesInUse = 0;
        rendering = NONE;
    }

    /** Starts rendering the next page that needs it, unless a page is already being rendered. */
    private void renderNext() {
        if (closed || rendering != NONE) {
            return;
        }
        int next = claimNextToRender();
        // Making room notifies the listener of evictions, which may have started a render.
        if (next == NONE || rendering != NONE) {
            return;
        }
        rendering = next;
        double scale = targetScale(next);
        // If execute rejects the task, rendering is cleared so a later show or delivery can start
        // the next page instead of waiting forever.
        try {
            renderExecutor.execute(() -> render(next, scale));
        } catch (RejectedExecutionException e) {
            rendering = NONE;
            log.warn(
                    "Page {} was not rendered: the render executor refused it",
                    next + 1,
                    e);
        }
    }

    /**
     * The next page to render: the first visible page that needs it, else the first nearby page
     * that needs it and fits in the budget, making room for it if needed; {@link #NONE} if none.
     */
    private int claimNextToRender() {
        for (int page : visible) {
            if (needsRender(page)) {
                return page;
            }
        }
        for (int page : nearby) {
            if (!evictedOnArrival.contains(page) && needsRender(page) && makeRoomFor(page)) {
                return page;
            }
        }
        return NONE;
    }

    /**
     * The scale to render {@code page} at: the one the zoom asks for or, after failures, the
     * largest scale no larger than that and below the lowest failed one, or
     * {@link #NO_SCALE_LEFT} if there is none.
     */
    private double targetScale(int page) {
        // A page drawn at zoom 2 with 0.3 screen pixels per image pixel asks for 0.6, which rounds
        // up to the render scale 1.0.
        double shown = renderScaleFor(zoom * screenPerImagePixel.applyAsDouble(page));
        Double failed = lowestFailedScale.get(page);
        if (failed == null) {
            return shown;
        }
        // With the shown scale 1.0 and a failure at 0.5, only 0.25 qualifies; after a failure at
        // 0.25 nothing is left, so NO_SCALE_LEFT is returned.
        double best = NO_SCALE_LEFT;
        for (double scale : RENDER_SCALES) {
            if (scale < failed && scale <= shown) {
                best = scale;
            }
        }
        return best;
    }

    /** Whether {@code page} has a scale left to try and no image at least that sharp. */
    private boolean needsRender(int page) {
        double scale = targetScale(page);
        Entry<I> current = cached.get(page);
        return scale != NO_SCALE_LEFT && (current == null || current.renderScale() < scale);
    }

    /**
     * Whether a new image for {@code page} fits within the budget, evicting pages no longer
     * wanted, farthest first, to make it fit. Pages still wanted are not evicted for it.
     */
    private boolean makeRoomFor(int page) {
        Entry<I> previous = cached.get(page);
        // The page's own old image is counted back in, because the new one replaces it. For
        // example, a budget of 100, an old entry of 10 and a new image of 30 give a limit of 80
        // for everything else.
        long limit = budgetBytes + (previous == null ? 0 : previous.bytes()) - renderer.bytes(page, targetScale(page));
        if (bytesInUse <= limit) {
            return true;
        }
        long reclaimable = 0;
        for (var entry : cached.entrySet()) {
            if (!wanted.contains(entry.getKey())) {
                reclaimable += entry.getValue().bytes();
            }
        }
        // All of this is checked before anything is evicted, so a page that cannot fit costs no
        // other page its image.
        if (bytesInUse - reclaimable > limit) {
            return false;
        }
        evictFarthestUntil(limit, held -> !wanted.contains(held));
        return true;
    }

    /**
     * Renders {@code page} on the render executor. Every outcome, including not rendering a page
     * that is no longer wanted, is handed back through the delivery executor.
     */
    private void render(int page, double scale) {
        // The view may have moved on while the task waited in the executor; every path still goes
        // through the delivery executor, so rendering is cleared there.
        if (closed || !wanted.contains(page)) {
            deliveryExecutor.execute(this::skipped);
            return;
        }
        try {
            var rendered = renderer.render(page, scale);
            deliveryExecutor.execute(() -> store(page, scale, rendered));
        } catch (IOException | RuntimeException | Error e) {
            if (!closed) {
                log.error(
                        "Could not render page {} at {} of its full resolution",
                        page + 1,
                        scale,
                        e);
            }
            deliveryExecutor.execute(() -> fail(page, scale));
        }
    }

    private void store(int page, double scale, PageRenderer.Rendered<I> rendered) {
        if (closed) {
            return;
        }
        rendering = NONE;
        var previous = cached.put(page, new Entry<>(rendered.image(), scale, rendered.bytes()));
        // A rendered image of a different size replaces the old one, so only the difference is
        // added.
        bytesInUse += rendered.bytes() - (previous == null ? 0 : previous.bytes());
        evictBeyondBudget();
        // The new page may be the one evicted, for example when it is nearby and farther out than
        // everything else. Marking it keeps claimNextToRender from rendering it over and over.
        if (cached.containsKey(page)) {
            listener.rendered(page, rendered.image());
        } else {
            // Evicted at once: not tried again until the view changes.
            evictedOnArrival.add(page);
        }
        renderNext();
    }

    private void fail(int page, double scale) {
        if (closed) {
            return;
        }
        rendering = NONE;
        // Only the lowest failure is kept; targetScale then offers only scales below it.
        lowestFailedScale.merge(page, scale, Math::min);
        // No image and no lower scale left to try.
        if (!cached.containsKey(page) && targetScale(page) == NO_SCALE_LEFT) {
            listener.failed(page);
        }
        renderNext();
    }

    /** The page was no longer wanted when its render came up. */
    private void skipped() {
        if (closed) {
            return;
        }
        rendering = NONE;
        renderNext();
    }

    private void evictBeyondBudget() {
        // Pages no longer wanted go first, then nearby pages; visible pages are kept.
        evictFarthestUntil(budgetBytes, page -> !wanted.contains(page));
        // Once the first pass has run, every remaining entry is wanted, so this pass removes
        // nearby pages only.
        evictFarthestUntil(budgetBytes, page -> !visible.contains(page));
    }

    private void evictFarthestUntil(long limit, IntPredicate evictable) {
        // Stops at the first pass with no evictable page left, so bytesInUse can stay over the
        // limit when only protected pages remain.
        while (bytesInUse > limit) {
            int farthest = -1;
            int farthestDistance = -1;
            for (int page : cached.keySet()) {
                if (!evictable.test(page)) {
                    continue;
                }
                int distance = distanceFromVisible(page);
                // Ties keep the first page met in hash order. With nothing visible, every distance
                // is Integer.MAX_VALUE and the first evictable page goes first.
                if (distance > farthestDistance) {
                    farthest = page;
                    farthestDistance = distance;
                }
            }
            if (farthest == -1) {
                return;
            }
            bytesInUse -= cached.remove(farthest).bytes();
            listener.evicted(farthest);
        }
    }

    private int distanceFromVisible(int page) {
        var result = Integer.MAX_VALUE;
        for (int visiblePage : visible) {
            result = Math.min(result, Math.abs(page - visiblePage));
        }
        return result;
    }
}
