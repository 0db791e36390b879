package ai.torlavio.solutions.torlavio.sweeper.ui.docview;

import ai.torlavio.solutions.torlavio.sweeper.service.docview.Draft;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.ViewHit;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.ViewLayout;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.DocumentViewFactory;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.ViewMode;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.ViewRow;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.EditListener;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.Tick;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.BoxStateResolver;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.TextMatch;
import ai.torlavio.solutions.torlavio.sweeper.ui.scroll.WheelAutoscroll;
import ai.fenvavio.documents.DocumentFacade;
import ai.fenvavio.documents.look.RunStyle;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.HitAddress;
import ai.fenvavio.documents.plan.MaskPlan;
import ai.fenvavio.documents.save.MetadataChoice;

import java.time.InstantSource;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;

import javafx.collections.FXCollections;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A document view drawn as a virtualized list of rows, with a strip above it for
 * off-page blocks and a layer on top for the drag label.
 */
public final class DocumentViewPane implements DocumentView {

	private static final Logger log = LoggerFactory.getLogger(DocumentViewPane.class);
	/**
	 * Resolved once when the class loads; a missing stylesheet resource fails here with a
	 * NullPointerException instead of leaving the view unstyled.
	 */
	private static final String STYLESHEET = Objects.requireNonNull(
			DocumentViewPane.class.getResource("/css/docview.css")).toExternalForm();

	/** The room beside a page for its comments. */
	static final double COMMENT_MARGIN = 260;

	/** The space kept on each side of the sheet at the opening zoom. */
	private static final double OPENING_SIDE = 40;

	/** The sheet whose width sets the opening zoom. */
	private static final int OPENING_SHEET = 0;

	/** The smallest opening zoom. */
	private static final double MIN_ZOOM = 0.25;

	/** How close to the rows' top or bottom edge a drag starts to scroll. */
	private static final double AUTO_SCROLL_EDGE = 24;
	/** How far the rows scroll per drag event near an edge. */
	private static final double AUTO_SCROLL_STEP = 18;

	/** The drag label's distance from the pointer. */
	private static final double LABEL_OFFSET = 14;

	/** How many scroll moves a zoom at the pointer makes at most. */
	private static final int RESTORE_PASSES = 4;

	private final ViewState state;

	private final ListView<ViewRow> rows = new ListView<>();
	private final OffPageStrip strip;
	private final Label dragLabel = new Label();
	private final Pane labelLayer = new Pane(dragLabel);
	private final StackPane root;

	private final PointerHandler pointer;
	private final WheelAutoscroll autoscroll;
	private final BoxStateResolver rules = new BoxStateResolver();

	private EditListener listener;

	private final HitHover hover;
	/**
	 * Until the application sets labels, every hit resolves to no label, so hovering shows no tip.
	 */
	private DocumentView.HitLabels labels = position -> Optional.empty();
	/**
	 * Replaced by applyZoom whenever the layout overflows; read only while the layout overflows.
	 */
	private SheetMetrics linesSheet = SheetMetrics.document(1);
	private final PictureNodes pictures = new PictureNodes();
	private final SheetFill fill;
	private final RowHeights heights = new RowHeights();
	/**
	 * The greatest block length in characters, not pixels; stays 0 unless the layout overflows.
	 */
	private double longestLine;
	/**
	 * Kept so that show and clear can hide a menu still open from an earlier document.
	 */
	private ContextMenu lastMenu;

	public DocumentViewPane(final DocumentFacade masking) {
		this(masking, InstantSource.system(), WheelAutoscroll.Frames.ofPulses());
	}

	DocumentViewPane(final DocumentFacade masking, final InstantSource clock) {
		this(masking, clock, WheelAutoscroll.Frames.ofPulses());
	}

	/** A view whose wheel autoscroll runs on the given frames. */
	DocumentViewPane(final DocumentFacade masking, final WheelAutoscroll.Frames frames) {
		this(masking, InstantSource.system(), frames);
	}

	DocumentViewPane(final DocumentFacade masking, final InstantSource clock, final WheelAutoscroll.Frames frames) {
		state = new ViewState(masking, clock);
		strip = new OffPageStrip(state);
		// The pointer reaches the listener only through emit, which drops empty edits and edits
		// made while the view takes no changes.
		pointer = new PointerHandler(state, new ViewSurface(), rules, this::emit);

		rows.getStyleClass().add("doc-view-rows");
		rows.setFocusTraversable(true);
		// The skin must be set before its position is observed, or the listener below would have
		// no property to watch.
		final RowListSkin skin = new RowListSkin(rows, heights, state::rowsDrawn);
		rows.setSkin(skin);
		// Any scroll or move of the text leaves a tip pointing at the wrong place, so both
		// listeners hide it.
		skin.position().addListener((value, old, now) -> textMoved());
		rows.layoutYProperty().addListener((value, old, now) -> textMoved());
		// A detached cell with a zero least height, used to measure rows that have no cached
		// height yet.
		final RowMeasure measure = new RowMeasure(
				new RowCell(state, this::sheetMetrics, pictures, height -> 0),
				index -> state.layout().rowAt(index), rows, STYLESHEET);
		fill = new SheetFill(index -> state.layout().rowAt(index),
				() -> state.layout().pageCount(), this::sheetMetrics, index -> heights.orMeasure(index, measure::heightOf));
		rows.setCellFactory(list -> new RowCell(state, this::sheetMetrics, pictures, fill::leastHeight));

		dragLabel.getStyleClass().add("doc-view-drag-label");
		dragLabel.setVisible(false);
		dragLabel.setMouseTransparent(true);
		labelLayer.setMouseTransparent(true);
		// Together with mouse transparency, the layer never takes pointer events from the rows
		// below it.
		labelLayer.setPickOnBounds(false);

		final BorderPane pages = new BorderPane(rows);
		pages.setTop(strip);
		root = new StackPane(pages, labelLayer);
		root.getStyleClass().add("doc-view");
		root.getStylesheets().add(STYLESHEET);
		hover = new HitHover(root);

		// Filters rather than handlers, so the view sees every press, move and drag before any
		// child can consume it.
		root.addEventFilter(MouseEvent.MOUSE_PRESSED, this::pressed);
		root.addEventFilter(MouseEvent.MOUSE_MOVED, this::pointTo);
		// Registered after pointTo, so for each move the cursor is set before the hit tip is
		// updated.
		root.addEventFilter(MouseEvent.MOUSE_MOVED, this::hover);
		root.addEventFilter(MouseEvent.MOUSE_DRAGGED, this::pointTo);
		root.addEventFilter(MouseEvent.MOUSE_DRAGGED, pointer::dragged);
		root.addEventFilter(MouseEvent.MOUSE_RELEASED, pointer::released);
		root.addEventFilter(KeyEvent.KEY_PRESSED, pointer::keyPressed);

		strip.onLeavingRowClicked(this::switchOffLeavingRow);

		// Built last because it needs root, the label layer and the rows already set up.
		autoscroll = new WheelAutoscroll(root, labelLayer, new RowsScroll(rows, this::flow), frames);
	}

	/** Sets the cursor for what lies under the pointer. */
	private void pointTo(final MouseEvent event) {
		root.setCursor(pointer.cursorAt(event.getSceneX(), event.getSceneY()));
	}

	private void hover(final MouseEvent event) {
		hover.pointAt(pointer.hitsAt(event.getSceneX(), event.getSceneY()).stream().findFirst()
				.flatMap(hit -> labels.of(hit.id())));
	}

	/** Hides the hit tip once the text moves under the pointer. */
	private void textMoved() {
		hover.hide();
	}

	private void pressed(final MouseEvent event) {
		hover.hide();
		rows.requestFocus();
		pointer.pressed(event);
	}

	@Override
	public Node node() { return root; }

	@Override
	public void show(final DocumentModel model) {
		// Every gesture, scroll, menu and tip still bound to the old document is stopped before
		// the new one is shown.
		pointer.cancel();
		autoscroll.stop();
		closeMenu();
		hover.hide();
		pictures.clear();
		final ViewLayout layout = DocumentViewFactory.create(model);
		state.show(model, layout);
		// The new document waits until the application sets its mode.
		state.setMode(ViewMode.WAITING);
		// Measured only for overflowing layouts, since only they size the sheet by the longest
		// line.
		longestLine = layout.hasOverflow() ? longestLine(model) : 0;
		// Must run after longestLine is set and before the rows are set, so the fixed cell size
		// and line sheet match the new document.
		applyZoom();
		// Cached heights belong to the previous document's rows and would size the new rows
		// wrongly.
		fill.forget();
		heights.forget();
		root.setCursor(Cursor.DEFAULT);
		// Drawing is held while the items change so the rows are not drawn against a half-swapped
		// state.
		state.withDrawingHeld(() -> rows.setItems(FXCollections.observableList(new RowList(layout))));
		// Falls back to scrollTo when the skin has made no virtual flow yet.
		flow().ifPresentOrElse(flow -> flow.setPosition(0), () -> rows.scrollTo(0));
		strip.show(layout.offPageGroups());
	}

	/** The greatest length of any block of the model. */
	private static double longestLine(final DocumentModel model) {
		int longest = 0;
		for (int index = 0; index < model.blockCount(); index++) {
			longest = Math.max(longest, model.getBlock(index).length());
		}
		return longest;
	}

	@Override
	public void showHits(final List<ViewHit> hits) {
		pointer.cancel();
		state.setHits(hits);
		hitsChanged();
	}

	@Override
	public void updateHits(final List<ViewHit> changed, final Collection<Tick> removed) {
		// Unlike showHits, an ongoing pointer gesture is left running.
		state.hits().replaceComments(changed, removed);
		hitsChanged();
	}

	/** Hides the tip and repaints after the hits change. */
	private void hitsChanged() {
		hover.hide();
		repaint();
	}

	/** Redraws the rows when the hits shape the text, else repaints the drawn texts and the strip. */
	private void repaint() {
		// When hits change the text's shape, row heights change too, so only a full redraw is
		// correct.
		if (state.hitsShapeText()) {
			redraw();
			return;
		}
		state.repaintRealized();
		strip.refresh();
	}

	@Override
	public void setMode(final ViewMode mode) {
		if (!mode.acceptsChanges()) {
			pointer.cancel();
			root.setCursor(Cursor.DEFAULT);
		}
		state.setMode(mode);
	}

	@Override
	public void setMetadataChoice(final MetadataChoice choice) {
		state.setChoice(choice);
		redraw();
	}

	@Override
	public void showPreview(final MaskPlan plan) {
		// Also rejects any plan while no document is shown.
		if (!state.hasDocument() || !plan.key().equals(state.model().getInfo())) {
			throw new IllegalArgumentException("A plan for another model than the one shown");
		}
		if (state.choice().isEmpty()) {
			throw new IllegalStateException("Podgląd before the application gave its metadata choice");
		}
		pointer.cancel();
		state.setPlan(plan);
		redraw();
	}

	@Override
	public void hidePreview() {
		pointer.cancel();
		state.setPlan(null);
		redraw();
	}

	@Override
	public void setZoomAt(final double zoom, final double sceneX, final double sceneY) {
		// Taken before the zoom moves the rows.
		final Optional<Anchor> anchor = anchorAt(sceneY);
		setZoom(zoom);
		anchor.ifPresent(this::restore);
	}

	@Override
	public void setZoom(final double zoom) {
		pointer.cancel();
		state.setZoom(zoom);
		applyZoom();
		redraw();
	}

	@Override
	public double openingZoom(final double viewportWidth) {
		// Only a document with comments opens zoomed out to fit the comment margin.
		if (!state.hasDocument() || !hasComments(state.model())) return 1;
		// Measured at zoom 1 so the ratio below gives the zoom directly. For example, a 1000 px
		// viewport and a 600 px sheet give (1000 - 80) / (600 + 260) ≈ 1.07, clamped to 1.
		final double widest = SheetMetrics.document(1, state.layout().pageInfo(OPENING_SHEET)).width();
		return Math.clamp((viewportWidth - 2 * OPENING_SIDE) / (widest + COMMENT_MARGIN),
				MIN_ZOOM, 1);
	}

	private static boolean hasComments(final DocumentModel model) {
		for (int index = 0; index < model.blockCount(); index++) {
			if (model.getBlock(index).getKind() == BlockKind.COMMENT) return true;
		}
		return false;
	}

	@Override
	public void reveal(final Tick hit) {
		state.hits().findById(hit).flatMap(found -> found.getAddresses().stream().findFirst())
				.ifPresent(address -> revealBlock(address.index()));
	}

	/**
	 * Brings a block into sight: in the strip when it holds the block, else by
	 * scrolling the list so that two rows above the block's row stay in sight.
	 */
	private void revealBlock(final int block) {
		if (strip.holds(block)) {
			strip.reveal(block);
		} else {
			// Keeps up to two rows of context above the block; near the top the index is clamped
			// to 0.
			state.layout().indexOf(block).ifPresent(index -> rows.scrollTo(Math.max(0, index - 2)));
		}
	}

	@Override
	public void showMatches(final List<TextMatch> matches, final int current) {
		state.setMatches(matches, current);
		repaint();
		// An out-of-range current index still stores and repaints the matches but reveals nothing.
		if (!matches.isEmpty() && current >= 0 && current < matches.size()) {
			revealBlock(matches.get(current).addresses().getFirst().index());
		}
	}

	@Override
	public void flash(final List<HitAddress> places) {
		// Lays the view out first so that the drawn rows are current.
		root.layout();
		state.pulse(places);
		for (final HitAddress place : places) {
			final int block = place.index();
			final List<BlockText> seen = seenTexts(block);
			if (seen.isEmpty()) {
				log.info("A place in block {} pulses on no row: none of it is on screen.", block);
			} else if (state.shownRange(block, place.range()).isEmpty()) {
				log.info("A place in block {} pulses on no text: Podgląd shows none of it.", block);
			}
		}
	}

	@Override
	public void setHitLabels(final DocumentView.HitLabels next) {
		labels = next;
	}

	/** The drawn texts of a block that are on screen. */
	private List<BlockText> seenTexts(final int block) {
		final ViewSurface surface = new ViewSurface();
		return state.realized(block).stream().filter(surface::onScreen).toList();
	}

	@Override
	public void setListener(final EditListener next) { listener = next; }

	@Override
	public void clear() {
		pointer.cancel();
		autoscroll.stop();
		closeMenu();
		hover.hide();
		rows.setItems(FXCollections.observableArrayList());
		strip.clear();
		state.clear();
		pictures.clear();
	}

	/** Hides the last opened menu, if any. */
	private void closeMenu() {
		if (lastMenu != null) {
			lastMenu.hide();
			lastMenu = null;
		}
	}

	/** Passes an edit on to the listener unless it is empty or the view takes no changes. */
	private void emit(final Draft edit) {
		// A missing listener, an empty edit, no document or a mode that takes no changes all drop
		// the edit silently.
		if (listener == null || edit.isEmpty() || !state.hasDocument() || !state.mode().acceptsChanges()) return;
		listener.edit(edit);
	}

	/** Rejects the hits of a block whose leaving row was clicked in the strip. */
	private void switchOffLeavingRow(final int block) {
		emit(rules.applyResult(rules.buildReject(state.hits().commentsOn(block))));
	}

	private void applyZoom() {
		final double zoom = state.zoom();
		// Rows whose height is -1 are sized by their content; a fixed size applies only to
		// overflowing layouts.
		if (!state.hasDocument() || !state.layout().hasOverflow()) {
			rows.setFixedCellSize(-1);
			return;
		}
		// Every row is one line high and the sheet as wide as the longest line.
		final Text cell = new Text("0");
		cell.setFont(ViewFonts.of(RunStyle.plain(), true, zoom));
		// For example, a longest block of 120 characters at 7 px each gives an 840 px wide sheet.
		linesSheet = SheetMetrics.lines(zoom, longestLine * cell.getLayoutBounds().getWidth());
		// Rounded up so that glyphs are not clipped by a fractional row height.
		rows.setFixedCellSize(Math.ceil(cell.getLayoutBounds().getHeight()));
	}

	/** One shape for every sheet when the lines run free, the sheet's own otherwise. */
	private SheetMetrics sheetMetrics(final int sheet) {
		return state.layout().hasOverflow() ? linesSheet
				: SheetMetrics.document(state.zoom(), state.layout().pageInfo(sheet));
	}

	private void redraw() {
		state.redrawn();
		fill.forget();
		heights.forget();
		rows.refresh();
		strip.refresh();
		// A redraw can move the text, so any shown tip is hidden.
		textMoved();
	}

	/** The row under the pointer at a zoom, how far down it the pointer sat, and the pointer's height. */
	private record Anchor(int row, double fraction, double sceneY) { }

	/** The drawn row under the given scene height, if any. */
	private Optional<Anchor> anchorAt(final double sceneY) {
		for (final Node node : rows.lookupAll(".doc-view-row")) {
			if (node instanceof final IndexedCell cell && cell.getIndex() >= 0 && cell.isVisible()) {
				final Bounds bounds = cell.localToScene(cell.getBoundsInLocal());
				// Rows with no height are skipped, which keeps the fraction below from dividing by
				// zero.
				if (bounds.getMinY() <= sceneY && sceneY < bounds.getMaxY() && bounds.getHeight() > 0) {
					return Optional.of(new Anchor(cell.getIndex(), (sceneY - bounds.getMinY()) / bounds.getHeight(),
							sceneY));
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Scrolls the anchored row back under the pointer, over a few passes as the rows
	 * are laid out and measured anew.
	 */
	private void restore(final Anchor anchor) {
		rows.layout();
		final Optional<VirtualFlow<?>> found = flow();
		if (found.isEmpty()) {
			log.warn("The document view has no list flow, so a zoom at the pointer does not keep the point under it.");
			return;
		}
		// Settles the end of the list first, so the passes do not fight the flow snapping back at
		// the bottom.
		fillTheEnd(found.get());
		// Runs at most RESTORE_PASSES + 1 checks. It stops once the row is within 1 px of the
		// pointer, when no offset can be found, or when a scroll no longer moves.
		for (int pass = 0; ; pass++) {
			final OptionalDouble offset = offThePointer(anchor);
			if (offset.isEmpty()) {
				log.warn("A zoom at the pointer found no row on screen to bring row {} back by.", anchor.row());
				return;
			}
			if (Math.abs(offset.getAsDouble()) < 1) return;
			if (pass == RESTORE_PASSES) {
				log.warn("A zoom at the pointer left row {} {} px from the pointer after {} moves.",
						anchor.row(), Math.round(offset.getAsDouble()), RESTORE_PASSES);
				return;
			}
			// Each move can redraw and remeasure the rows, which is why the offset is taken anew
			// on every pass.
			final double moved = found.get().scrollPixels(offset.getAsDouble());
			rows.layout();
			if (Math.abs(moved) < 1) {
				log.info("A zoom at the pointer left row {} {} px from the pointer, as the view can move no further.",
						anchor.row(), Math.round(offset.getAsDouble()));
				return;
			}
		}
	}

	/** Scrolls to the last row when it is already in sight, so that the view ends flush with it. */
	private void fillTheEnd(final VirtualFlow<?> flow) {
		final int last = flow.getCellCount() - 1;
		final IndexedCell cell = flow.getLastVisibleCell();
		if (cell != null && cell.getIndex() == last) {
			flow.scrollTo(last);
			rows.layout();
		}
	}

	/**
	 * How far the anchored point of its row lies below the pointer; estimated from
	 * the drawn rows when the row itself is not drawn.
	 */
	private OptionalDouble offThePointer(final Anchor anchor) {
		final List<IndexedCell<?>> shown = shownCells();
		for (final IndexedCell cell : shown) {
			if (cell.getIndex() == anchor.row()) {
				final Bounds bounds = cell.localToScene(cell.getBoundsInLocal());
				return OptionalDouble.of(
						bounds.getMinY() + anchor.fraction() * bounds.getHeight() - anchor.sceneY());
			}
		}
		return offScreenOffThePointer(anchor, shown);
	}

	/** The drawn row cells in index order. */
	private List<IndexedCell<?>> shownCells() {
		final List<IndexedCell<?>> shown = new ArrayList<>();
		for (final Node node : rows.lookupAll(".doc-view-row")) {
			if (node instanceof final IndexedCell cell && cell.getIndex() >= 0 && cell.isVisible()) shown.add(cell);
		}
		shown.sort(Comparator.comparingInt(IndexedCell::getIndex));
		return shown;
	}

	/** Estimates the offset of a row off screen from the first or last drawn row and the row height. */
	private OptionalDouble offScreenOffThePointer(final Anchor anchor, final List<IndexedCell<?>> shown) {
		// Without a fixed cell size, the mean of the measured heights stands in; with no
		// measurements, there is no estimate.
		final double pitch = rows.getFixedCellSize() > 0 ? rows.getFixedCellSize() : heights.mean().orElse(0);
		if (shown.isEmpty() || pitch <= 0) return OptionalDouble.empty();
		final IndexedCell first = shown.getFirst();
		final IndexedCell last = shown.getLast();
		// Below the last drawn row, rows are counted down from its bottom edge; otherwise rows are
		// counted up from the first row's top edge. For example, the anchor row 5 with first row 8
		// at y=100 and a 20 px pitch gives an edge of 40.
		final double edge = anchor.row() > last.getIndex()
				? last.localToScene(last.getBoundsInLocal()).getMaxY() + (anchor.row() - last.getIndex() - 1) * pitch
				: first.localToScene(first.getBoundsInLocal()).getMinY() - (first.getIndex() - anchor.row()) * pitch;
		return OptionalDouble.of(edge + anchor.fraction() * pitch - anchor.sceneY());
	}

	/** The list's virtual flow, if its skin has made one. */
	private Optional<VirtualFlow<?>> flow() {
		return rows.lookupAll(".virtual-flow").stream().filter(VirtualFlow.class::isInstance)
				.<VirtualFlow<?>>map(node -> (VirtualFlow<?>) node).findFirst();
	}

	/** The rows of a layout, read from it as the list asks for them. */
	private static final class RowList extends AbstractList<ViewRow> {

		private final ViewLayout layout;

		private RowList(final ViewLayout layout) { this.layout = layout; }

		@Override
		public ViewRow get(final int index) { return layout.rowAt(index); }

		/**
		 * One list item per page of the layout, not per block.
		 */
		@Override
		public int size() { return layout.pageCount(); }
	}

	/** The pointer's view of what is drawn now. */
	private final class ViewSurface implements PointerHandler.Surface {

		@Override
		public Optional<TextPoint> pointAt(final double sceneX, final double sceneY) {
			for (final BlockText text : state.realized()) {
				if (onScreen(text) && seenAt(text, sceneX, sceneY)
						&& text.localToScene(text.getBoundsInLocal()).contains(sceneX, sceneY)) {
					// The hit test is done in scene coordinates, so the strip and the list rows
					// can share one loop.
					return Optional.of(new TextPoint(text, text.insertionAt(sceneX, sceneY), text.charAt(sceneX, sceneY)));
				}
			}
			return Optional.empty();
		}

		/**
		 * Whether the point lies within the strip's rows when the strip shows the text,
		 * else within the list's clip, or the list when it has none.
		 */
		private boolean seenAt(final BlockText text, final double sceneX, final double sceneY) {
			if (strip.showsText(text)) return strip.rowsContain(sceneX, sceneY);
			// The clipped container is the visible part of the list, so text scrolled under the
			// strip or past the edge does not count as hit.
			final Node clip = Optional.ofNullable(rows.lookup(".clipped-container")).orElse(rows);
			return clip.localToScene(clip.getBoundsInLocal()).contains(sceneX, sceneY);
		}

		@Override
		public Optional<TextPoint> nearestTo(final double sceneX, final double sceneY, final TextPoint anchor) {
			// A drag begun in the strip or on a repeated text stays on that text.
			final boolean sameText = strip.showsText(anchor.text()) || anchor.text().repeated();
			final Optional<TextPoint> hit = pointAt(sceneX, sceneY)
					.filter(point -> sameText ? point.text() == anchor.text() : joinsADragFromTheSheets(point.text()));
			if (hit.isPresent()) {
				return hit;
			}
			// Else the vertically nearest text the drag may reach.
			BlockText nearest = null;
			double best = Double.MAX_VALUE;
			for (final BlockText text : state.realized()) {
				final boolean listed = sameText ? text == anchor.text() : joinsADragFromTheSheets(text);
				if (!onScreen(text) || !listed) continue;
				final Bounds bounds = text.localToScene(text.getBoundsInLocal());
				final double gap = sceneY < bounds.getMinY() ? bounds.getMinY() - sceneY
						: Math.max(0, sceneY - bounds.getMaxY());
				if (gap < best) {
					best = gap;
					nearest = text;
				}
			}
			if (nearest == null) {
				return Optional.empty();
			}
			final Bounds bounds = nearest.localToScene(nearest.getBoundsInLocal());
			// Kept 1 px inside the text's bounds so that insertionAt sees a point on the text, not
			// on its edge.
			final double y = Math.clamp(sceneY, bounds.getMinY() + 1, bounds.getMaxY() - 1);
			// A character index of -1 marks a point that was snapped to the text rather than hit
			// directly.
			return Optional.of(new TextPoint(nearest, nearest.insertionAt(Math.clamp(sceneX, bounds.getMinX(), bounds.getMaxX()), y), -1));
		}

		/** Whether a text may take part in a drag begun on the sheets: not in the strip and not repeated. */
		private boolean joinsADragFromTheSheets(final BlockText text) {
			return !strip.showsText(text) && !text.repeated();
		}

		/** Whether the text is in a scene and it and all its parents are visible. */
		private boolean onScreen(final BlockText text) {
			if (text.getScene() == null) return false;
			for (Node node = text; node != null; node = node.getParent()) {
				if (!node.isVisible()) return false;
			}
			return true;
		}

		@Override
		public void showLabel(final String text, final double sceneX, final double sceneY) {
			final Point2D position = labelLayer.sceneToLocal(sceneX, sceneY);
			dragLabel.setText(text);
			dragLabel.setVisible(true);
			dragLabel.autosize();
			dragLabel.relocate(position.getX() + LABEL_OFFSET, position.getY() + LABEL_OFFSET);
		}

		@Override
		public void hideLabel() { dragLabel.setVisible(false); }

		@Override
		public void showMenu(final ContextMenu menu, final double screenX, final double screenY) {
			if (root.getScene() == null || root.getScene().getWindow() == null
					|| !root.getScene().getWindow().isShowing()) {
				log.warn("The document view is in no shown window, so its menu cannot open.");
			} else {
				menu.show(root, screenX, screenY);
			}
			// Recorded even when the menu could not open, so closeMenu and inspection still see
			// it.
			lastMenu = menu;
		}

		@Override
		public void autoScroll(final double sceneY) {
			final Bounds area = rows.localToScene(rows.getBoundsInLocal());
			// Within the edge band the rows scroll up or down by a fixed step on each drag event;
			// elsewhere they do not move.
			final double beat = sceneY < area.getMinY() + AUTO_SCROLL_EDGE ? -AUTO_SCROLL_STEP
					: sceneY > area.getMaxY() - AUTO_SCROLL_EDGE ? AUTO_SCROLL_STEP : 0;
			if (beat != 0) flow().ifPresent(flow -> flow.scrollPixels(beat));
		}
	}

	// Inspection.
	ContextMenu lastMenu() { return lastMenu; }
	ViewState state() { return state; }
	ListView<ViewRow> rows() { return rows; }
	OffPageStrip strip() { return strip; }
	Label dragLabel() { return dragLabel; }

	/** The text of the shown hit tip. */
	Optional<String> hitLabel() { return hover.text(); }
	/** The first on-screen text of a block. */
	Optional<BlockText> seenText(final int block) { return seenTexts(block).stream().findFirst(); }
}
