package ai.torlavio.solutions.torlavio.sweeper.ui.docview;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.CommentIndex;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.ViewLayout;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.NoteNumbering;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.PageFieldIndex;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.ParagraphStyles;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.PlacementIndex;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.PreviewBlock;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.SaveOutcome;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.Tick;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.TextHighlighter;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.TextMatch;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.ViewHit;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.ViewMode;
import ai.fenvavio.documents.DocumentFacade;
import ai.fenvavio.documents.look.Paragraphs;
import ai.fenvavio.documents.look.RunStyle;
import ai.fenvavio.documents.model.Block;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.HitAddress;
import ai.fenvavio.documents.model.Range;
import ai.fenvavio.documents.plan.MaskPlan;
import ai.fenvavio.documents.save.MetadataChoice;

import java.time.InstantSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import lombok.extern.slf4j.Slf4j;

/**
 * The state the document view's rows share: the shown model and its layout, the hits, the matches, the drag overlay, the
 * preview, and the texts currently realized per block.
 */
@Slf4j
final class ViewState {

    /** The colour of ordinary text. */
    static final Color TEXT = Color.BLACK;

    /** The colour of dimmed text. */
    static final Color DIMMED = Color.web("#8a8a8a");

    /** How much smaller a note mark is drawn than the text around it. */
    private static final double NOTE_MARK_SCALE = 0.65d;

    /**
     * A wrap width of -1 tells a text never to wrap.
     */
    private static final double NEVER_WRAPPED = -1d;

    private static final double UNZOOMED = 1d;

    private final DocumentFacade masking;
    private final Pulses pulses;
    /**
     * Several texts may be realized for one block at once, so each block keeps a list; release
     * removes one and drops the entry when the list is empty.
     */
    private final Map<Integer, List<BlockText>> realized = new HashMap<>();
    private final Map<Integer, SaveOutcome> previews = new HashMap<>();
    private final Map<Integer, Paragraphs.ListNumber> listNumbers = new HashMap<>();
    private final Set<Integer> changed = new HashSet<>();

    private DocumentModel model;
    private ViewLayout layout;
    private ParagraphStyles look;
    private PageFieldIndex fields;
    private NoteNumbering notes;
    private boolean hasComments;
    private final Map<Integer, Integer> firstCommentRows = new HashMap<>();
    private CommentIndex hits = new CommentIndex(List.of());
    private ViewMode mode = ViewMode.WAITING;
    private Optional<MetadataChoice> choice = Optional.empty();
    private boolean refusalLogged;
    private double zoom = UNZOOMED;
    private MaskPlan plan;
    private PlacementIndex matches = PlacementIndex.EMPTY;
    private int currentMatch = -1;
    private DragOverlay drag = DragOverlay.NONE;
    private long rowsDrawn;
    private long redraws;
    private boolean drawingHeld;

    /**
     * What a drag shows: the state each tick would take, and per block the range that is marked as dragged.
     */
    record DragOverlay(Map<Tick, BoxState> targets, Map<Integer, Range> plain) {
        static final DragOverlay NONE = new DragOverlay(Map.of(), Map.of());
    }

    ViewState(DocumentFacade masking, InstantSource clock) {
        this.masking = masking;
        this.pulses = new Pulses(clock);
    }

    /**
     * Clears first so no cache, preview or realized text from the previous model outlives it; the
     * indexes rely on the layout being set, so the order of the assignments matters.
     */
    void show(DocumentModel shown, ViewLayout shownLayout) {
        clear();
        model = shown;
        layout = shownLayout;
        look = new ParagraphStyles(shown);
        fields = PageFieldIndex.of(shown);
        notes = new NoteNumbering(shown);
        indexComments();
        shown.getLook().paragraphs().numbers().forEach(number -> listNumbers.put(number.ordinal(), number));
        // Every root block starts as changed.
        changed.addAll(shown.getRootIds());
    }

    void clear() {
        model = null;
        layout = null;
        look = null;
        fields = null;
        notes = null;
        hasComments = false;
        firstCommentRows.clear();
        hits = new CommentIndex(List.of());
        plan = null;
        clearPreviews();
        pulses.stop();
        realized.clear();
        listNumbers.clear();
        changed.clear();
        matches = PlacementIndex.EMPTY;
        currentMatch = -1;
        drag = DragOverlay.NONE;
    }

    boolean hasDocument() {
        return model != null;
    }

    /**
     * Notes whether the model has comment blocks at all and, per sheet, the first row that carries comments. Fixed-width
     * lines get neither.
     */
    private void indexComments() {
        // A layout with overflow shows fixed-width lines, which get no comment index, so
        // hasComments stays false.
        if (layout.hasOverflow()) {
            return;
        }
        // Stops at the first comment block found.
        for (int ordinal = 0; ordinal < model.blockCount() && !hasComments; ordinal++) {
            hasComments = model.getBlock(ordinal).getKind() == BlockKind.COMMENT;
        }
        for (int row = 0; row < layout.pageCount(); row++) {
            if (!layout.notesFor(row).isEmpty()) {
                // putIfAbsent keeps the lowest row per sheet, since rows are visited in ascending
                // order.
                firstCommentRows.putIfAbsent(layout.rowAt(row).index(), row);
            }
        }
    }

    boolean hasComments() {
        return hasComments;
    }

    /** Whether a row of this sheet carries comments. */
    boolean commentsInMarginOf(int sheet) {
        return firstCommentRows.containsKey(sheet);
    }

    boolean firstCommentRowOfSheet(int row) {
        // A row on a sheet without comments compares against -1 and so is never the first.
        return firstCommentRows.getOrDefault(layout.rowAt(row).index(), -1) == row;
    }

    DocumentModel model() {
        return model;
    }

    ViewLayout layout() {
        return layout;
    }

    CommentIndex hits() {
        return hits;
    }

    void setHits(List<ViewHit> all) {
        hits = new CommentIndex(all);
    }

    ViewMode mode() {
        return mode;
    }

    void setMode(ViewMode next) {
        mode = next;
    }

    Optional<MetadataChoice> choice() {
        return choice;
    }

    void setChoice(MetadataChoice next) {
        choice = Optional.of(next);
        // Previews depend on the metadata choice, so they are computed afresh after it changes.
        clearPreviews();
    }

    double zoom() {
        return zoom;
    }

    void setZoom(double next) {
        zoom = next;
    }

    boolean inPreview() {
        return plan != null;
    }

    void setPlan(MaskPlan next) {
        plan = next;
        // A new plan, or null to leave preview, invalidates every cached preview.
        clearPreviews();
    }

    private void clearPreviews() {
        previews.clear();
        refusalLogged = false;
    }

    void setMatches(List<TextMatch> next, int current) {
        matches = new PlacementIndex(next);
        // With no matches no index is current.
        currentMatch = next.isEmpty() ? -1 : current;
    }

    void setDrag(DragOverlay next) {
        drag = next;
    }

    /** Whether the model marks this block as changed. */
    boolean changed(int block) {
        return changed.contains(block);
    }

    /**
     * The preview of a block, computed once until the plan or the metadata choice changes.
     *
     * @throws IllegalStateException before the application gave its metadata choice
     */
    SaveOutcome preview(int block) {
        MetadataChoice choice = this.choice.orElseThrow(
                () -> new IllegalStateException("Podgl\u0105d before the application gave its metadata choice"));
        // The outcome is cached per block, and a refusal is logged when first computed.
        return previews.computeIfAbsent(block, ordinal -> logged(SaveOutcome.fromSave(masking, model, plan, choice, ordinal)));
    }

    Optional<PreviewBlock> shownPreview(int block) {
        return preview(block).asBlock();
    }

    /**
     * The list label as shown: where the label takes its text from a block that does not show its own text, it is built from
     * that block's preview.
     */
    private String listLabel(Paragraphs.ListNumber number) {
        if (number.levelText().isEmpty()) {
            return number.label();
        }
        int source = number.levelText().get().blockOrdinal();
        // A label drawing its text from a block that shows a preview is rebuilt from that preview
        // so it matches what is shown.
        return showsOwnText(source) ? number.label()
                : TextHighlighter.highlight(number, model.getBlock(source).text(), shownPreview(source));
    }

    /** Whether the preview leaves this block out. */
    boolean leaves(int block) {
        return inPreview() && preview(block) instanceof SaveOutcome.Absent;
    }

    /** Whether the block shows its own text: outside a preview, or where the save is refused. */
    private boolean showsOwnText(int block) {
        return !inPreview() || preview(block) instanceof SaveOutcome.Refusal;
    }

    private SaveOutcome logged(SaveOutcome preview) {
        // Only the first refusal since the last clearing of the previews is logged, so a refused
        // save does not log once per block.
        if (preview instanceof SaveOutcome.Refusal refusal && !refusalLogged) {
            refusalLogged = true;
            log.warn("Podgl\u0105d: the save is refused under the metadata choice ({}); the blocks show their own text.", refusal.reason());
        }
        return preview;
    }

    /** A block's text at the current zoom. */
    BlockText textOf(int ordinal, double wrapWidth, boolean dimmed) {
        return textOf(ordinal, wrapWidth, dimmed, zoom);
    }

    /** A block's text for the panel: unwrapped and unzoomed. */
    BlockText panelTextOf(int ordinal) {
        return textOf(ordinal, NEVER_WRAPPED, false, UNZOOMED);
    }

    private BlockText textOf(int ordinal, double wrapWidth, boolean dimmed, double zoom) {
        Block block = model.getBlock(ordinal);
        // Overflow means the text is shown as fixed-width lines, which changes both the pieces and
        // the fonts.
        boolean fixedWidthLines = layout.hasOverflow();
        ShownPieces pieces = new ShownPieces(model.getRuns(ordinal), fixedWidthLines, zoom);
        Font font = ViewFonts.of(RunStyle.plain(), fixedWidthLines, zoom);
        Color color = dimmed ? DIMMED : TEXT;
        // The note label first, then the list label followed by a tab.
        String lead = notes.labelFor(ordinal).map(label -> label + " ").orElse("")
                + Optional.ofNullable(listNumbers.get(ordinal)).map(number -> listLabel(number) + "\t").orElse("");
        BlockText.Piece marker = lead.isEmpty() ? null : new BlockText.Piece(lead, font, color, false);
        // A block with no preview shows nothing rather than its own text.
        List<BlockText.Piece> body = showsOwnText(ordinal)
                ? pieces.of(block, dimmed, ellipses(ordinal))
                : shownPreview(ordinal)
                        .map(shown -> pieces.of(shown, dimmed, shownRanges(ordinal, ellipses(ordinal))))
                        .orElse(List.of());
        BlockText text = new BlockText(ordinal, marker, body, noteMarks(ordinal, font, color), wrapWidth);
        text.setAlignment(look.styleAt(ordinal).alignment());
        text.setMarks(marksOf(ordinal));
        // Pulses already running are played on the new text at once, so a text realized mid-pulse
        // still shows them.
        pulses.playOn(text, range -> shownRange(ordinal, range));
        // The text is recorded as realized until release is called with it, so repaints and pulses
        // reach it.
        realized.computeIfAbsent(ordinal, r -> new ArrayList<>()).add(text);
        return text;
    }

    /** Starts pulses on the given places and plays them on every realized text. */
    void pulse(List<HitAddress> places) {
        pulses.start(places);
        realized().forEach(text -> pulses.playOn(text, range -> shownRange(text.block(), range)));
    }

    /** The note marks of a block, drawn smaller than its text at their shown positions. */
    private List<BlockText.Inline> noteMarks(int block, Font font, Color colour) {
        // Note marks are drawn at 0.65 of the block's font size; an 11-point mark is drawn at
        // about 7.2 points.
        Font smaller = Font.font(font.getFamily(), font.getSize() * NOTE_MARK_SCALE);
        List<BlockText.Inline> result = new ArrayList<>();
        for (NoteNumbering.MarkLabel mark : notes.labelsFor(block)) {
            // A note mark is an empty range at its position, placed only where that position is
            // shown.
            shownRange(block, new Range(mark.position(), mark.position()))
                    .ifPresent(at -> result.add(new BlockText.Inline(
                            at.start(), new BlockText.Piece(mark.text(), smaller, colour, false))));
        }
        return result;
    }

    /** The field ranges of a block that contain no hit; they are drawn as ellipses. */
    List<Range> ellipses(int block) {
        // A field shows as an ellipsis only while no hit lies in it; a hit inside makes it drawn
        // in full.
        return fields.rangesOn(block).stream().filter(range -> hits.commentsIn(block, range).isEmpty()).toList();
    }

    private List<Range> shownRanges(int block, List<Range> ranges) {
        return ranges.stream().map(range -> shownRange(block, range)).flatMap(Optional::stream).toList();
    }

    ParagraphStyles look() {
        return look;
    }

    /** Whether there are fields whose drawing depends on the hits. */
    boolean hitsShapeText() {
        return fields != null && !fields.isEmpty();
    }

    /** Counts one drawn row. */
    void rowDrawn() {
        rowsDrawn += 1;
    }

    long rowsDrawn() {
        return rowsDrawn;
    }

    void redrawn() {
        redraws += 1;
    }

    long redraws() {
        return redraws;
    }

    /** Runs the change with drawing held. */
    void withDrawingHeld(Runnable change) {
        // The flag is reset in finally so an exception in the change never leaves drawing held.
        drawingHeld = true;
        try {
            change.run();
        } finally {
            drawingHeld = false;
        }
    }

    boolean drawingHeld() {
        return drawingHeld;
    }

    void release(BlockText text) {
        List<BlockText> entry = realized.get(text.block());
        if (entry != null) {
            entry.remove(text);
            if (entry.isEmpty()) {
                realized.remove(text.block());
            }
        }
    }

    List<BlockText> realized() {
        return realized.values().stream().flatMap(List::stream).toList();
    }

    /** Every text realized for the block. */
    List<BlockText> realized(int block) {
        // A copy, so the caller may release texts while iterating it.
        return List.copyOf(realized.getOrDefault(block, List.of()));
    }

    /** Sets the marks of every realized text again. */
    void repaintRealized() {
        realized().forEach(text -> text.setMarks(marksOf(text.block())));
    }

    /** The current marks of one block. */
    List<Mark> marksOf(int block) {
        List<Mark> marks = new ArrayList<>();
        // In a preview only switched-off stretches are marked; hit and drag marks belong to the
        // ordinary view. Matches, ellipses and hidden ranges are marked in both.
        if (inPreview()) {
            previewMarks(block, marks);
        } else {
            hitMarks(block, marks);
            Range dragged = drag.plain().get(block);
            if (dragged != null) {
                marks.add(new Mark(dragged, Mark.Kind.DRAGGED));
            }
        }
        matchMarks(block, marks);
        shownRanges(block, ellipses(block)).forEach(range -> marks.add(new Mark(range, Mark.Kind.ELLIPSIS)));
        shownRanges(block, hiddenRanges(block)).forEach(range -> marks.add(new Mark(range, Mark.Kind.HIDDEN)));
        return marks;
    }

    private List<Range> hiddenRanges(int block) {
        // Fixed-width lines carry no runs and so no hidden ranges.
        return layout.hasOverflow() ? List.of() : new ShownPieces(model.getRuns(block), false, zoom).hidden();
    }

    private void hitMarks(int block, List<Mark> marks) {
        for (Map.Entry<Range, ViewHit> entry : hits.entriesOn(block)) {
            // During a drag a hit takes the state the drag would give it; an own hit that is rejected gets no mark.
            BoxState state = drag.targets().getOrDefault(entry.getValue().id(), entry.getValue().state());
            if (!(entry.getValue().own() && state == BoxState.REJECTED)) {
                marks.add(new Mark(entry.getKey(), kindOf(state)));
            }
        }
    }

    /**
     * In a preview, the stretches of each rejected hit outside the approved hits are marked as switched off, where they are
     * shown.
     */
    private void previewMarks(int block, List<Mark> marks) {
        shownPreview(block).ifPresent(shown -> {
            // Stretches covered by an approved hit are left out, so a rejected hit overlapping an
            // approved one is marked only where the approved one does not reach.
            List<ViewHit> approved = hits.commentsOn(block).stream().filter(hit -> hit.state() == BoxState.APPROVED).toList();
            for (Map.Entry<Range, ViewHit> entry : hits.entriesOn(block)) {
                if (entry.getValue().state() == BoxState.REJECTED) {
                    hits.gapsExcluding(block, entry.getKey(), approved).forEach(gap ->
                            shown.mapRange(gap).ifPresent(at -> marks.add(new Mark(at, Mark.Kind.SWITCHED_OFF))));
                }
            }
        });
    }

    private void matchMarks(int block, List<Mark> marks) {
        for (PlacementIndex.Placement placement : matches.placementsOf(block)) {
            // Only the placement whose index equals the current match is marked as current.
            Mark.Kind kind = placement.index() == currentMatch ? Mark.Kind.CURRENT_MATCH : Mark.Kind.MATCH;
            shownRange(block, placement.range()).ifPresent(range -> marks.add(new Mark(range, kind)));
        }
    }

    /**
     * Where a range of the block's own text stands in its shown text: the range itself where the block shows its own text,
     * else its mapping onto the preview, empty where it is not shown.
     */
    Optional<Range> shownRange(int block, Range range) {
        // A range that the preview does not show maps to empty, so callers drop its marks.
        return showsOwnText(block) ? Optional.of(range) : shownPreview(block).flatMap(shown -> shown.mapRange(range));
    }

    private static Mark.Kind kindOf(BoxState state) {
        return switch (state) {
            case APPROVED -> Mark.Kind.APPROVED;
            case INDETERMINATE -> Mark.Kind.UNDECIDED;
            case REJECTED -> Mark.Kind.SWITCHED_OFF;
        };
    }
}
