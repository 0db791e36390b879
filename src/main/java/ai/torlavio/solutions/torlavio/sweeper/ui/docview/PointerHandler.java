package ai.torlavio.solutions.torlavio.sweeper.ui.docview;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.Anchor;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.BoxStateResolver;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.CommentIndex;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.Draft;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.HighlightPlan;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.PreviewBlock;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.SelectionViewBuilder;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.Tick;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.ViewHit;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.SelectionIntent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javafx.scene.Cursor;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Zamienia zdarzenia myszy i klawiatury w edycje ({@link Draft Draft}) —
 * sam niczego nie zatwierdza, tylko przekazuje je dalej. Reguły zmiany stanu
 * (co kliknięcie zaznacza, co przełącza) są u
 * {@link BoxStateResolver BoxStateResolver}.
 *
 * <p>Obsługiwane gesty:
 * <ul>
 *   <li>klik lewym przyciskiem bez ruchu — przełącza trafienia pod kursorem
 *       (poza podglądem z pierwszeństwem własnych trafień);</li>
 *   <li>przeciągnięcie — zaznaczenie zakresu i podgląd jego skutku przed
 *       puszczeniem;</li>
 *   <li>prawoklik — menu kontekstowe trafienia (nie w trybie podglądu);</li>
 *   <li>Escape — przerywa trwające przeciąganie.</li>
 * </ul>
 */
final class PointerHandler {

    /** Próg przesunięcia rozdzielający klik od przeciągnięcia (px). */
    private static final double DRAG_THRESHOLD = 3.0;

    private final ViewState state;
    private final Surface surface;
    private final Consumer<Draft> edits;
    private final BoxStateResolver rules;
    private final SelectionViewBuilder words;

    /** Punkt naciśnięcia, od którego może zacząć się przeciąganie. */
    private Press press;

    /** Powierzchnia widoku, na której działa obsługa wskaźnika. */
    interface Surface {
        /** Punkt tekstu pod współrzędnymi sceny albo puste. */
        Optional<TextPoint> pointAt(double sceneX, double sceneY);

        /** Najbliższy punkt tekstu pod współrzędnymi sceny względem punktu startu. */
        Optional<TextPoint> nearestTo(double sceneX, double sceneY, TextPoint anchor);

        /** Pokazuje etykietę przeciągania przy kursorze. */
        void showLabel(String label, double sceneX, double sceneY);

        void hideLabel();

        /** Pokazuje menu kontekstowe przy podanych współrzędnych ekranu. */
        void showMenu(ContextMenu menu, double screenX, double screenY);

        /**
         * Doscrolla widok, o ile {@code sceneY} sięga
         * poza pionowe granice widoku.
         */
        void autoScroll(double sceneY);
    }

    private record Press(TextPoint at, List<ViewHit> startedOn,
                         double sceneX, double sceneY) {
    }

    /** Efekt puszczenia przeciągania, opisany bez wykonywania go. */
    private record Release(ViewState.DragOverlay overlay, String label,
                           Consumer<MouseEvent> finish) {
        static final Release NOTHING = new Release(
                ViewState.DragOverlay.NONE, "", event -> { });
    }

    PointerHandler(ViewState state, Surface surface, BoxStateResolver rules,
                   Consumer<Draft> edits) {
        this.state = state;
        this.surface = surface;
        this.rules = rules;
        this.words = new SelectionViewBuilder(rules);
        this.edits = edits;
    }

    /**
     * Every press first clears any leftover drag, so a press that never got its release cannot
     * leak an overlay or label into the new gesture.
     */
    void pressed(MouseEvent ev) {
        cancel();
        // Read-only modes and an empty view ignore presses entirely, so no Press is recorded and
        // dragged/released stay no-ops.
        if (!state.hasDocument() || !state.mode().acceptsChanges()) {
            return;
        }
        Optional<TextPoint> at = surface.pointAt(ev.getSceneX(), ev.getSceneY());
        if (at.isEmpty()) {
            return;
        }
        if (ev.getButton() == MouseButton.SECONDARY) {
            // W trybie podglądu menu prawoklika się nie otwiera.
            if (!state.inPreview()) {
                openWordMenu(at.get(), ev.getScreenX(), ev.getScreenY());
            }
        } else if (ev.getButton() == MouseButton.PRIMARY && ev.getClickCount() == 1) {
            // Only a single primary click can start a gesture; double clicks leave press null so
            // they never toggle or select.
            press = new Press(at.get(), hitsUnder(at.get()),
                    ev.getSceneX(), ev.getSceneY());
        }
    }

    void dragged(MouseEvent ev) {
        // Movement under the threshold is still a click, so nothing is drawn until the pointer
        // leaves the 3 px circle.
        if (press == null || !moved(press, ev)) {
            return;
        }
        // Scrolling happens before the point lookup so the nearest point reflects the newly
        // scrolled view.
        surface.autoScroll(ev.getSceneY());
        Optional<TextPoint> over = surface.nearestTo(
                ev.getSceneX(), ev.getSceneY(), press.at());
        if (over.isEmpty()) {
            return;
        }
        // When no selection can be formed (a preview end without a source position) the overlay
        // and label are cleared rather than left stale.
        Release release = selection(press, over.get())
                .map(selection -> releaseOf(press, selection))
                .orElse(Release.NOTHING);
        state.setDrag(release.overlay());
        state.repaintRealized();
        if (release.label().isEmpty()) {
            surface.hideLabel();
        } else {
            surface.showLabel(release.label(), ev.getSceneX(), ev.getSceneY());
        }
    }

    void released(MouseEvent ev) {
        if (press == null) {
            return;
        }
        // Kept because cancel() nulls the field, and the rest of the release still needs the start
        // point and its hits.
        Press started = press;
        cancel(); // wyczyść dowód przeciągania

        // A non-primary release only ends the gesture; it never emits an edit.
        if (ev.getButton() != MouseButton.PRIMARY) {
            return;
        }
        // The end point comes from nearestTo relative to the start, matching what dragged()
        // previewed, so the emitted edit matches the overlay shown.
        Optional<HighlightPlan> selection = moved(started, ev)
                ? surface.nearestTo(ev.getSceneX(), ev.getSceneY(), started.at()).flatMap(here -> selection(started, here))
                : Optional.empty();
        // Bez ruchu, z pustym zaznaczeniem albo zaznaczeniem równym klikowi — traktuj jak klik.
        if (selection.isEmpty() || selection.get().isEmpty() || isClick(selection.get(), started.startedOn())) {
            // In preview every hit under the press is toggled; in source view own hits win, so a
            // click on an own hit overlapping others affects only the own ones.
            emit(state.inPreview() ? rules.toggle(started.startedOn())
                    : rules.decide(ownFirst(started.startedOn())));
            return;
        }
        // A real drag applies exactly the Release computed for the preview label, keeping the
        // shown effect and the emitted edit in step.
        releaseOf(started, selection.get()).finish().accept(ev);
    }

    Cursor cursorAt(double sceneX, double sceneY) {
        if (!state.hasDocument() || !state.mode().acceptsChanges()) {
            return Cursor.DEFAULT;
        }
        if (press != null) {
            // While pressed the cursor stays an I-beam even over hits, since a click or drag is
            // already under way.
            return Cursor.TEXT; // drag in progress — I-beam
        }
        return surface.pointAt(sceneX, sceneY)
                .map(at -> hitsUnder(at).isEmpty() ? Cursor.TEXT : Cursor.HAND)
                .orElse(Cursor.DEFAULT);
    }

    void keyPressed(KeyEvent ev) {
        if (ev.getCode() == KeyCode.ESCAPE && press != null) {
            cancel();
            ev.consume();
        }
    }

    /**
     * Safe to call repeatedly; a repaint is requested only when a gesture was active, so idle
     * calls cost nothing.
     */
    void cancel() {
        boolean wasDragging = press != null;
        press = null;
        state.setDrag(ViewState.DragOverlay.NONE);
        surface.hideLabel();
        if (wasDragging) {
            state.repaintRealized();
        }
    }

    private static boolean moved(Press press, MouseEvent ev) {
        // Euclidean distance, e.g. a 2 px by 2 px move gives about 2.83 and still counts as a
        // click.
        return Math.hypot(ev.getSceneX() - press.sceneX(), ev.getSceneY() - press.sceneY())
                >= DRAG_THRESHOLD;
    }

    /**
     * Zaznaczenie od punktu startu do {@code to}. W podglądzie oba końce są
     * przeliczane na pozycje źródła; kierunek zaznaczenia decyduje, który
     * brzeg znaku jest brzegiem zakresu. Gdy któregoś końca nie da się
     * przeliczyć, wynik jest pusty.
     */
    private Optional<HighlightPlan> selection(Press from, TextPoint to) {
        if (!state.inPreview()) {
            return Optional.of(between(new Anchor(from.at().block(), from.at().insertion()),
                    new Anchor(to.block(), to.insertion())));
        }
        // Kierunek według kolejności czytania, gdy obejmuje oba bloki; inaczej według pozycji w tekście.
        boolean forward = state.layout().blockOrder().isDrawn(from.at().block())
                && state.layout().blockOrder().isDrawn(to.block())
                ? state.layout().blockOrder().isBefore(new Anchor(from.at().block(), from.at().insertion()),
                        new Anchor(to.block(), to.insertion()))
                : from.at().insertion() <= to.insertion();
        // The start anchor is a trailing edge when dragging backwards, so the character under the
        // start is included in both directions.
        Optional<Anchor> start = sourcePosition(from.at(), !forward);
        Optional<Anchor> end = sourcePosition(to, forward);
        if (start.isEmpty() || end.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(between(start.get(), end.get()));
    }

    private HighlightPlan between(Anchor from, Anchor to) {
        return HighlightPlan.between(state.model(), state.hits(), state.layout().blockOrder(), from, to);
    }

    /**
     * Przelicza punkt podglądu na pozycję w źródle bloku.
     *
     * <p>Za końcem tekstu podglądu daje koniec bloku, o ile podgląd jest
     * umieszczony. Dla kotwicy-ogona bierze koniec zakresu źródłowego znaku
     * przed punktem (na początku tekstu — początek pierwszego znaku), dla
     * pozostałych początek zakresu znaku pod punktem.
     *
     * {@code Optional.empty()}, gdy bloku nie pokazano w podglądzie albo
     * znak nie ma zakresu źródłowego.
     *
     * @param trailing czy kotwica to ogon
     */
    private Optional<Anchor> sourcePosition(TextPoint point, boolean trailing) {
        Optional<PreviewBlock> shown = state.shownPreview(point.block());
        if (shown.isEmpty()) {
            return Optional.empty();
        }
        int length = shown.get().text().length();
        if (point.insertion() >= length) {
            // Past the end of preview text only a placed preview maps to the block end; an
            // unplaced one has no source position.
            return shown.get().placed() ? Optional.of(new Anchor(point.block(), state.model().getBlock(point.block()).length())) : Optional.empty();
        }
        // A trailing anchor refers to the character before the point, clamped at 0.
        int glyph = trailing ? Math.max(0, point.insertion() - 1) : point.insertion();
        // At insertion 0 there is no character before, so the start of the first character's
        // source range is used instead.
        if (trailing && point.insertion() == 0) {
            return shown.get().sourceRangeAt(0).map(s -> new Anchor(point.block(), s.start()));
        }
        return shown.get().sourceRangeAt(glyph).map(s -> new Anchor(point.block(), trailing ? s.end() : s.start()));
    }

    private boolean isClick(HighlightPlan selection, List<ViewHit> startedOn) {
        // Preview requires the selection to cover all keys of the start hits; source view requires
        // a compact cover of them.
        return state.inPreview() ? selection.coversAllKeys(startedOn) : selection.coversCompactly(startedOn);
    }

    private Release releaseOf(Press from, HighlightPlan selection) {
        // A drag that only covers the pressed hits acts as a click: in preview it previews the
        // toggle, otherwise it shows nothing.
        if (isClick(selection, from.startedOn())) {
            return state.inPreview() ? previewClickRelease(from.startedOn()) : Release.NOTHING;
        }
        SelectionIntent intent = state.inPreview()
                ? rules.buildReject(selection.toEntries())
                : rules.buildSummary(
                selection.toEntries(),
                selection.visibleEntries(),
                selection.hasWrappableRange());
        String label = ViewTexts.label(intent);
        return switch (intent) {
            case SelectionIntent.Idle ignored -> Release.NOTHING;

            case SelectionIntent.Highlighted marking ->
                    new Release(overlay(marking.items(), marking.box()), label,
                            event -> emit(rules.applyResult(intent)));

            // A simple selection with no hits to add has no effect, so no overlay or label
            // appears.
            case SelectionIntent.Selected addHit when addHit.items().isEmpty() && selection.isSimple() -> Release.NOTHING; // nie wpływaj
            case SelectionIntent.Selected addHit when !selection.isSimple() ->
                    new Release(
                            new ViewState.DragOverlay(
                                    targets(addHit.items(), BoxState.APPROVED),
                                    selection.mergedRanges()),
                            label,
                            event -> emit(addingOwnHit(selection, addHit)));

            // Simple selections get the plain approve label instead of the summary label computed
            // above.
            case SelectionIntent.Selected addHit -> // proste zaznaczenie z trafieniami
                    new Release(
                            new ViewState.DragOverlay(
                                    targets(addHit.items(), BoxState.APPROVED),
                                    selection.mergedRanges()),
                            ViewTexts.label(new SelectionIntent.Highlighted(BoxState.APPROVED, addHit.items())),
                            event -> emit(addingOwnHit(selection, addHit)));
        };
    }

    private Release previewClickRelease(List<ViewHit> startedOn) {
        Draft change = rules.toggle(startedOn);
        // A toggle that neither changes states nor removes ids does nothing, so no overlay is
        // drawn.
        if (change.getChanges().isEmpty() && change.getIds().isEmpty()) {
            return Release.NOTHING;
        }
        BoxState target = change.getChanges().isEmpty()
                ? BoxState.REJECTED : change.getChanges().getFirst().to();

        Set<Tick> touched = new HashSet<>(change.getIds());
        change.getChanges().forEach(edit -> touched.add(edit.id()));
        // Only the start hits the toggle actually touches are highlighted, in their original
        // order.
        List<ViewHit> preview = startedOn.stream().filter(hit -> touched.contains(hit.getId())).toList();
        return new Release(
                overlay(preview, target),
                ViewTexts.label(new SelectionIntent.Highlighted(target, preview)),
                event -> emit(change));
    }

    private Draft addingOwnHit(HighlightPlan selection, SelectionIntent.Selected intent) {
        List<Draft.BoxChange> changes = rules.withState(intent.items(), BoxState.APPROVED).getChanges();
        // Simple selections carry only state changes; others also add the selection's segments and
        // keys as a new own hit.
        return selection.isSimple()
                // proste zaznaczenie: same zmiany stanu, bez zakresów
                ? new Draft(changes, List.of(), List.of())
                // zmiany stanu razem z segmentami i kluczami zaznaczenia
                : new Draft(changes, selection.segments(), selection.keys());
    }

    private static ViewState.DragOverlay overlay(List<ViewHit> hits, BoxState target) {
        return new ViewState.DragOverlay(targets(hits, target), Map.of());
    }

    private static Map<Tick, BoxState> targets(List<ViewHit> hits, BoxState target) {
        var out = new HashMap<Tick, BoxState>();
        hits.forEach(hit -> out.put(hit.getId(), target));
        return out;
    }

    /** Buduje menu prawoklika dla trafienia pod punktem. */
    private void openWordMenu(TextPoint at, double screenX, double screenY) {
        List<ViewHit> hits = rules.sortedForDisplay(hitsUnder(at));
        if (hits.isEmpty()) {
            return;
        }
        // The menu acts on the first hit in display order when several overlap the point.
        ViewHit clicked = hits.getFirst();
        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("annotation-menu");

        // 1 && 2 — approve/reject aktualne trafienie, potem całe trafienie przy >1
        boolean approved = clicked.getState() == BoxState.APPROVED;
        menu.getItems().add(item(
                approved ? "Odznacz to wystąpienie" : "Zaznacz to wystąpienie",
                rules.withState(List.of(clicked), approved ? BoxState.REJECTED : BoxState.APPROVED)));
        List<ViewHit> sibling = state.hits().getCommentsFor(clicked);
        // Whole-hit items appear only when the hit has more than one occurrence; with one they
        // would repeat the first item.
        if (sibling.size() > 1) {
            menu.getItems().add(item("Odznacz całe trafienie",
                    rules.withState(sibling, BoxState.REJECTED)));
            menu.getItems().add(item("Zaznacz całe trafienie",
                    rules.withState(sibling, BoxState.APPROVED)));
        }

        // 3 + 4 — zastąp/cofnij wszędzie
        String matched = SelectionViewBuilder.selectedText(state.hits(), clicked);
        menu.getItems().add(item(ViewTexts.coverEverywhere(matched),
                words.buildApproved(state.model(), state.hits(), clicked)));
        menu.getItems().add(item(ViewTexts.untickEverywhere(matched),
                words.buildRejected(everyHit(), clicked)));

        // 5 — usuń
        if (clicked.isOwn()) {
            menu.getItems().add(item("Usuń własne trafienie",
                    new Draft(List.of(), List.of(), List.of(clicked.getId()))));
        }

        surface.showMenu(menu, screenX, screenY);
    }

    private static List<ViewHit> ownFirst(List<ViewHit> under) {
        List<ViewHit> own = under.stream().filter(ViewHit::isOwn).toList();
        return own.isEmpty() ? under : own;
    }

    /** Pełny indeks trafień dokumentu. */
    private CommentIndex everyHit() {
        // Snapshot copy of all comments, so later changes to the index do not alter this menu
        // action.
        return new CommentIndex(List.copyOf(state.hits().getComments()));
    }

    private MenuItem item(String label, Draft edit) {
        MenuItem item = new MenuItem(label);
        item.setOnAction(event -> emit(edit));
        // Empty edits stay visible but disabled, so the menu layout is always the same.
        item.setDisable(edit.isEmpty());
        return item;
    }

    /** Trafienia pod punktem sceny, posortowane do wyświetlenia. */
    List<ViewHit> hitsAt(double sceneX, double sceneY) {
        // Hover hits are suppressed during a drag so tooltips do not compete with the drag label.
        if (!state.hasDocument() || press != null) { // no document, or a drag is in progress
            return List.of();
        }
        return rules.sortedForDisplay(surface.pointAt(sceneX, sceneY)
                .map(this::hitsUnder)
                .orElse(List.of()));
    }

    private List<ViewHit> hitsUnder(TextPoint at) {
        // Points between characters, such as line ends, have no hits.
        if (!at.onCharacter()) {
            return List.of();
        }
        if (!state.inPreview()) {
            return state.hits().commentsAt(at.block(), at.character());
        }
        // In preview the character is mapped to its source range; without a mapping there are no
        // hits.
        return state.shownPreview(at.block())
                .flatMap(preview -> preview.sourceRangeAt(at.character()))
                .map(source -> state.hits().commentsIn(at.block(), source))
                .orElse(List.of());
    }

    private void emit(Draft edit) {
        // Mode is checked again at emit time because a menu action or release may run after the
        // mode stopped accepting changes.
        if (!edit.isEmpty() && state.mode().acceptsChanges()) {
            edits.accept(edit);
        }
    }
}
