package ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow;

import ai.torlavio.solutions.torlavio.sweeper.controller.viewport.ContinuousViewport;
import ai.torlavio.solutions.torlavio.sweeper.controller.viewport.PageView;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.pdf.PdfPageRenderer;
import ai.torlavio.solutions.torlavio.sweeper.service.box.CoordinateMapper;
import ai.torlavio.solutions.torlavio.sweeper.service.box.ScreenRect;
import ai.torlavio.solutions.torlavio.sweeper.ui.render.BoxClickHandler;
import ai.torlavio.solutions.torlavio.sweeper.ui.render.BoxLayerManager;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.AnnotationBox;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentEditorModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.SweeperViewModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet.AnnotationSettings;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javafx.geometry.Point2D;
import javafx.scene.control.ContextMenu;

import lombok.extern.slf4j.Slf4j;

/**
 * Owns the editor's drawn layers — the boxes and the mask-sheet preview — keeps them current on
 * the shown pages, and brings boxes into view through the viewport.
 * <p>
 * The viewport reports every change of the shown pages through
 * {@link ContinuousViewport.PagesListener}.
 */
@Slf4j
public class OverlayRenderer implements ContinuousViewport.PagesListener {

    private static final int NO_PAGE = -1;

    private final CoordinateMapper boxCoordinateService;
    private final PdfPageRenderer session;
    private final DocumentEditorModel editorState;
    private final SweeperViewModel viewModel;
    private final MaskSheetPreview maskSheetPreview;

    /**
     * One box layer per shown page; a layer is dropped when its page leaves the viewport.
     */
    private final Map<PageView, BoxLayerManager> boxLayers = new HashMap<>();
    private ContinuousViewport viewport;
    private BoxClickHandler clickHandler;
    private Function<AnnotationBox, ContextMenu> contextMenuProvider;

    /**
     * Boxes to flash once their page is drawn, or {@link #NO_PAGE} when none are waiting.
     */
    private int pendingFlashPage = NO_PAGE;
    private List<AnnotationBox> pendingFlashBoxes = List.of();

    /**
     * The mask-sheet draft; while one is set, drawn rectangles are numbered.
     */
    private AnnotationSettings maskSheetDraft;

    /**
     * Boxes left out of drawing.
     */
    private Set<BoxAnnotation> hiddenWhileAdjusting = Set.of();

    public OverlayRenderer(
            CoordinateMapper boxCoordinateService,
            PdfPageRenderer session,
            DocumentEditorModel editorState,
            SweeperViewModel viewModel) {
        this.boxCoordinateService = boxCoordinateService;
        this.session = session;
        this.editorState = editorState;
        this.viewModel = viewModel;
        // The preview looks up canvases through pageCanvas, so it gets the session's canvas first
        // and the viewport's as fallback.
        this.maskSheetPreview = new MaskSheetPreview(boxCoordinateService, this::pageCanvas);
    }

    /**
     * Attaches the viewport, here and in the mask-sheet preview.
     */
    public void attachViewport(ContinuousViewport viewport) {
        // The preview gets the same viewport, so both layers map pages in the same way.
        this.viewport = viewport;
        maskSheetPreview.attachViewport(viewport);
    }

    /**
     * The preview of the sheet being aimed at.
     */
    public MaskSheetPreview maskSheetPreview() {
        return maskSheetPreview;
    }

    /**
     * Remembers {@code handler} for new layers and hands it to the existing ones.
     */
    public void setClickHandler(BoxClickHandler handler) {
        this.clickHandler = handler;
        // Handlers are stored as well as passed on, because boxLayerFor installs them on layers
        // made later.
        boxLayers.values().forEach(boxLayer -> boxLayer.setClickHandler(handler));
    }

    /**
     * Remembers {@code provider} for new layers and hands it to the existing ones.
     */
    public void setContextMenuProvider(Function<AnnotationBox, ContextMenu> provider) {
        this.contextMenuProvider = provider;
        boxLayers.values().forEach(boxLayer -> boxLayer.setContextMenuProvider(provider));
    }

    /**
     * Remembers {@code draft} for new layers and hands it to the existing ones.
     */
    public void setMaskSheetDraft(AnnotationSettings draft) {
        this.maskSheetDraft = draft;
        boxLayers.values().forEach(boxLayer -> boxLayer.setMaskSheetDraft(draft));
    }

    /**
     * Leaves {@code boxes} out of drawing ({@code null} for none) and redraws.
     */
    public void hideWhileAdjusting(Set<BoxAnnotation> boxes) {
        // null stands for no boxes, so filtering in renderBoxes never has to check for null.
        this.hiddenWhileAdjusting = boxes == null ? Set.of() : boxes;
        render();
    }

    /**
     * Redraws every shown page — the boxes and the sheet preview. Does nothing until a viewport
     * is attached.
     */
    public void render() {
        if (viewport == null) {
            return;
        }
        // Numbers are worked out once per redraw and shared by every page.
        renderPages(viewport.shownPages());
    }

    @Override
    public void pagesShown(List<PageView> views) {
        renderPages(views);
    }

    @Override
    public void pageHidden(PageView view) {
        BoxLayerManager boxLayer = boxLayers.remove(view);
        if (boxLayer != null) {
            boxLayer.clear();
        }
        maskSheetPreview.pageHidden(view);
        // A flash waiting for a page that left the viewport is dropped, so it does not fire on a
        // later, unrelated redraw.
        if (view.page() == pendingFlashPage) {
            dropPendingFlash();
        }
    }

    /**
     * Redraws only the page whose image changed.
     */
    @Override
    public void pageImageChanged(PageView view) {
        // Only this page is redrawn, but the numbers come from the whole document so they match
        // the other pages.
        renderPage(view, rectangleNumbers());
    }

    @Override
    public void pagesReshaped() {
        render();
    }

    /**
     * Brings the box into view and flashes it once its page is drawn.
     */
    public void navigateToBox(AnnotationBox hit) {
        BoxAnnotation box = hit.annotation();
        if (revealBox(box)) {
            flashWhenDrawn(box.getPage(), List.of(hit));
        }
    }

    /**
     * Brings the first of {@code boxes} lying on {@code page} into view and flashes those boxes.
     * When none lies on the page, just turns to the page. Does nothing for {@link #NO_PAGE}.
     */
    public void navigateToBoxes(int page, List<AnnotationBox> boxes) {
        // NO_PAGE is returned before viewport is used, so callers may pass it with no page chosen.
        if (page == NO_PAGE) {
            return;
        }
        List<AnnotationBox> picked = boxes.stream()
                .filter(box -> box.annotation().getPage() == page)
                .toList();
        if (picked.isEmpty()) {
            // With none of the boxes on the page, the view only turns to the page and nothing
            // flashes.
            viewport.goTo(page);
            return;
        }
        if (revealBox(picked.get(0).annotation())) {
            flashWhenDrawn(page, picked);
        }
    }

    /**
     * Clears every box layer and any pending flash.
     */
    public void clearBoxes() {
        boxLayers.values().forEach(BoxLayerManager::clear);
        dropPendingFlash();
    }

    private void renderPages(Collection<PageView> views) {
        Map<BoxAnnotation, Integer> numbers = rectangleNumbers();
        views.forEach(view -> renderPage(view, numbers));
    }

    private void renderPage(PageView view, Map<BoxAnnotation, Integer> numbers) {
        // Boxes come before the sheet preview for each page.
        renderBoxes(view, numbers);
        maskSheetPreview.render(view);
    }

    private void renderBoxes(PageView view, Map<BoxAnnotation, Integer> numbers) {
        // A layer is kept even when it is cleared, so handlers stay installed for when the image
        // arrives.
        BoxLayerManager boxLayer = boxLayers.computeIfAbsent(view, this::boxLayerFor);

        int page = view.page();

        // A page without an image, or beyond the document's pages, shows no boxes.
        if (!view.hasImage() || page >= session.getEntity().getPageCount()) {
            boxLayer.clear();
            return;
        }

        List<AnnotationBox> boxes = editorState.viewModel().boxesOnPage(page).stream()
                .filter(vm -> !hiddenWhileAdjusting.contains(vm.annotation()))
                .toList();
        boxLayer.setRectangleNumbers(numbers);
        boxLayer.render(boxes, viewModel.getMode(), view.transform());
        // The pending flash fires only after the boxes are drawn, then is dropped so it runs once.
        if (page == pendingFlashPage) {
            boxLayer.flashBoxesByViewModels(pendingFlashBoxes);
            dropPendingFlash();
        }
    }

    private void dropPendingFlash() {
        pendingFlashPage = NO_PAGE;
        pendingFlashBoxes = List.of();
    }

    /**
     * Creates the box layer for a shown page with every handler installed.
     */
    private BoxLayerManager boxLayerFor(PageView view) {
        BoxLayerManager boxLayer = new BoxLayerManager(view.boxLayer(), boxCoordinateService);
        boxLayer.setClickHandler(clickHandler);
        boxLayer.setContextMenuProvider(contextMenuProvider);
        boxLayer.setMaskSheetDraft(maskSheetDraft);
        return boxLayer;
    }

    /**
     * Brings {@code box} into view; {@code false} if its page is not in the shown document.
     */
    private boolean revealBox(BoxAnnotation box) {
        // Only the upper bound is checked; box pages are taken to be 0 or more.
        if (box.getPage() >= viewport.pageCount()) {
            log.warn("A box on page {} was not brought into view: the document shown has {} pages.",
                    box.getPage() + 1, viewport.pageCount());
            return false;
        }
        ScreenRect area = boxCoordinateService.toScreenBox(
                new Point2D(box.getX(), box.getY()),
                new Point2D(box.getW(), box.getH()),
                viewport.pageTransform(box.getPage())
        );
        viewport.reveal(box.getPage(), area);
        return true;
    }

    /**
     * Flashes the boxes on {@code page} now if the page is shown with its image, otherwise once
     * it is drawn.
     */
    private void flashWhenDrawn(int page, List<AnnotationBox> boxes) {
        // Any earlier pending flash is dropped first; only the latest navigation flashes.
        dropPendingFlash();
        for (PageView view : viewport.shownPages()) {
            BoxLayerManager boxLayer = boxLayers.get(view);
            // Flashing needs the image and a layer; otherwise the flash waits for renderBoxes on
            // that page.
            if (view.page() == page && view.hasImage() && boxLayer != null) {
                boxLayer.flashBoxesByViewModels(boxes);
                return;
            }
        }
        pendingFlashPage = page;
        pendingFlashBoxes = boxes;
    }

    /**
     * The canvas of {@code page}: the session's when it has one, otherwise the viewport's.
     */
    public PageCanvas pageCanvas(int page) {
        return session.getEntity().canvasOf(page)
                .orElseGet(() -> viewport.pageCanvas(page));
    }

    /**
     * Numbers the drawn boxes from 1 in their order, or returns an empty map without a draft.
     */
    private Map<BoxAnnotation, Integer> rectangleNumbers() {
        if (maskSheetDraft == null) {
            return Map.of();
        }
        List<BoxAnnotation> drawn = session.getEntity().drawnBoxes();
        Map<BoxAnnotation, Integer> numbers = new LinkedHashMap<>();
        // Numbers start at 1: the third drawn box gets 3. LinkedHashMap keeps drawing order.
        for (int i = 0; i < drawn.size(); i++) {
            numbers.put(drawn.get(i), i + 1);
        }
        return numbers;
    }

}
