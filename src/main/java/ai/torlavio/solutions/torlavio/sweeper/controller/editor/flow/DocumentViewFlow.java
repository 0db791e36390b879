package ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow;

import ai.torlavio.solutions.torlavio.sweeper.config.TextFormatRules;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.DocumentViewPanels;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.SearchResults;
import ai.torlavio.solutions.torlavio.sweeper.pdf.PdfPageRenderer;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;
import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.SettingsHolder;
import ai.torlavio.solutions.torlavio.sweeper.service.document.TextDocument;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.BoxStateResolver;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.CommentIndex;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.Draft;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.ViewLayout;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.DocumentViewFactory;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.EditListener;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.HitCollector;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.Tick;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.TextMatch;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.ViewHit;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.ViewMode;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.MaskingFormats;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.OwnHitMapper;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.SavePlanner;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.Action;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.ActionCommand;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.AddOwnHitAction;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.BatchAction;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.RemoveOwnHitAction;
import ai.torlavio.solutions.torlavio.sweeper.ui.docview.DocumentView;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.TextHitBox;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.HitViewBuilder;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.SweeperViewModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.TreeNode;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.HitAddress;
import ai.fenvavio.documents.plan.MaskPlan;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives the document view panel: keeps it in step with the document the editor has open,
 * shows its hits or the save preview, answers the view's search, and turns the view's edits
 * into actions on the document.
 */
public class DocumentViewFlow implements DocumentViewPanels, EditListener {

    /** What the flow needs of the editor around it. */
    public record Editor(
            Supplier<DocumentTree> document,
            Predicate<ActionCommand> perform,
            PreviewSlot slot,
            SweeperViewModel toggles,
            SettingsHolder masking) {
    }

    private static final Logger log = LoggerFactory.getLogger(DocumentViewFlow.class);
    private static final int NO_MATCH = -1;
    private static final int EXCERPT_CONTEXT = 20;
    private static final String ELLIPSIS = "…";

    private final DocumentView view;
    private final PdfPageRenderer session;
    private final Editor editor;

    private final SavePlanner plans = new SavePlanner(MaskingFormats.library());
    private final HitViewBuilder hits = new HitViewBuilder();
    private final HitCollector viewSearch = new HitCollector(new BoxStateResolver());

    private boolean open;
    private boolean hitsShown;
    /** The pill shown for each hit, by its hit's id — so a row selection finds its pill. */
    private Map<Tick, ViewHit> shown = Map.of();
    /** The found terms, kept so a Ctrl+F row selection can flash its own. */
    private List<TextMatch> matches = List.of();
    /** The page's layout, built when a search first needs it. */
    private ViewLayout layout;

    public DocumentViewFlow(DocumentView view, PdfPageRenderer session, Editor editor) {
        this.view = view;
        this.session = session;
        this.editor = editor;
        view.setListener(this);
        view.setHitLabels(hits::labelOf);
        // Redraw whenever the preview toggle flips.
        editor.toggles().dirtyProperty().addListener((change, was, now) -> drawPreviewOrHits());
    }

    /**
     * Whether the session's file is shown in the document view at all: it needs a document
     * service, a file, and a format the view allows.
     */
    public static boolean takes(PdfPageRenderer session) {
        File file = session.getFile();
        return session.getDocumentService() != null
                && file != null
                && TextFormatRules.isAllowed(DocumentTypes.typeOf(file));
    }

    /**
     * Shows the document while it is being scanned, without hits. Does nothing when the
     * session's file is not shown in this view.
     */
    public void showLoading() {
        // A session this view does not take leaves the view, the toggles and the preview slot as
        // they were.
        if (!takes(session)) return;
        TextDocument service = session.getDocumentService();
        forgetHits();
        // Setting the toggle off here also runs the toggle listener, which hides any preview while
        // the old hits are already forgotten.
        editor.toggles().dirtyProperty().set(false);
        view.show(service.model());
        view.setMetadataChoice(editor.masking().metadataChoice());
        view.setMode(ViewMode.WAITING);
        open = true;
        // The preview toggle stays locked from loading until reset, which is the only place here
        // that unlocks it.
        editor.toggles().lockedProperty().set(true);
        editor.slot().showPreview(true);
    }

    /** Passes the current metadata choice to an open view. */
    public void followMetadata() {
        if (open) view.setMetadataChoice(editor.masking().metadataChoice());
    }

    /** The document has its result: shows the hits, then the preview or the hits layer. */
    public void show() {
        if (showHits(ViewMode.READY)) drawPreviewOrHits();
    }

    /**
     * The document has its result but is shown read-only: shows the hits and turns the
     * preview on.
     */
    public void showReadOnly() {
        if (!showHits(ViewMode.READ_ONLY)) return;
        // A read-only view only turns the preview on; the toggle's listener then draws it, so it
        // is drawn here only when the toggle was already on and no change would fire.
        if (editor.toggles().dirtyProperty().get()) drawPreviewOrHits();
        else editor.toggles().dirtyProperty().set(true);
    }

    private boolean showHits(ViewMode mode) {
        // Returns false, and shows nothing, until showLoading has opened the view; callers skip
        // the redraw then.
        if (!open) return false;
        List<ViewHit> all = hits.buildViews(editor.document().get());
        // Kept by id so that refreshHits can compare against it and a row selection can find its
        // pill.
        shown = byId(all);
        hitsShown = true;
        view.showHits(all);
        view.setMode(mode);
        return true;
    }

    /**
     * Carries the open document's decisions to the view: only hits that changed or were added
     * are sent, together with the ids of the hits that are gone.
     */
    public void refreshHits() {
        if (!hitsShown) return;
        Map<Tick, ViewHit> now = byId(hits.buildViews(editor.document().get()));
        // A hit counts as changed when it is new or no longer equals the one shown under its id.
        List<ViewHit> changed = now.values().stream()
                .filter(hit -> !hit.equals(shown.get(hit.getId())))
                .toList();
        Set<Tick> gone = new HashSet<>(shown.keySet());
        gone.removeAll(now.keySet());
        shown = now;
        // Nothing is sent when nothing differs, and the preview is then left as drawn.
        if (changed.isEmpty() && gone.isEmpty()) return;
        view.updateHits(changed, gone);
        // The preview is painted from these hits, so it is drawn again.
        if (previewing()) view.showPreview(plan());
    }

    @Override
    public void reveal(TreeNode row) {
        if (!hitsShown) {
            log.info("A row of „Nawigacja” was not scrolled to: the document view shows no hits yet.");
            return;
        }
        hits.viewOf(row)
                .map(shown::get)
                .ifPresentOrElse(
                        hit -> revealAndFlash(row, hit),
                        () -> log.info("A row of „Nawigacja” holds no hit on the document view to scroll to."));
    }

    /**
     * A row that is an {@link TextHitBox} is the box itself, and lights as one; any other
     * row lights every hit that shares its row.
     */
    private void revealAndFlash(TreeNode row, ViewHit hit) {
        if (row instanceof TextHitBox box) {
            view.reveal(hit.getId());
            // A box without a suffix flashes nothing, though the view still scrolls to it.
            view.flash(box.address().map(List::of).orElse(List.of()));
            return;
        }
        List<ViewHit> same = shown.values().stream()
                .filter(other -> other.getRow().equals(hit.getRow()))
                .toList();
        // The view scrolls to the first hit of the row that has an address; a row whose hits have
        // no addresses flashes without scrolling.
        same.stream().filter(other -> !other.getAddresses().isEmpty()).findFirst()
                .ifPresent(first -> view.reveal(first.getId()));
        view.flash(same.stream().flatMap(other -> other.getAddresses().stream()).toList());
    }

    @Override
    public SearchResults search(String query) {
        // A closed view or a blank query clears the kept matches, so later showMatch and approve
        // calls find nothing.
        if (!open || query.isBlank()) {
            matches = List.of();
            if (open) view.showMatches(matches, NO_MATCH);
            return SearchResults.NONE;
        }
        DocumentModel model = session.getDocumentService().model();
        // The layout is built once per document; forgetHits drops it so the next document builds
        // its own.
        if (layout == null) layout = DocumentViewFactory.create(model);
        matches = viewSearch.findMatches(model, layout, query);
        view.showMatches(matches, matches.isEmpty() ? NO_MATCH : 0);
        List<String> excerpts = matches.stream()
                .limit(1000L)
                .map(match -> excerpt(model, match))
                .toList();
        return new SearchResults(excerpts, matches.size());
    }

    @Override
    public void showMatch(int index) {
        // Indexes are zero-based; the log shows them one-based, so index 0 of 3 reads as "1 of 3".
        if (index < 0 || index >= matches.size()) {
            log.warn("Ctrl+F result {} of {} was not scrolled to: no such result.", index + 1, matches.size());
            return;
        }
        view.showMatches(matches, index);
        view.flash(matches.get(index).addresses());
    }

    @Override
    public int approveMatches(List<Integer> indices) {
        return approve(indices.stream()
                .filter(index -> index >= 0 && index < matches.size())
                .map(matches::get)
                .toList());
    }

    @Override
    public int approveAllMatches() {
        return approve(matches);
    }

    private int approve(List<TextMatch> chosen) {
        if (!hitsShown) {
            log.info("Ctrl+F results were not anonymized: the document view shows no hits yet.");
            return 0;
        }
        HitCollector.Plan result = viewSearch.plan(
                session.getDocumentService().model(),
                new CommentIndex(List.copyOf(shown.values())),
                chosen);
        if (result.matchCount() == 0) {
            log.info("Ctrl+F results were not anonymized: all {} of them were yellow already.", chosen.size());
            return 0;
        }
        // The count is reported only when the document accepts the batch; a refusal reports 0.
        return apply(result.draft()) ? result.matchCount() : 0;
    }

    @Override
    public boolean showsHits() {
        return open && hitsShown;
    }

    /** A scan that produced nothing: the document is shown without any hits. */
    public void scanFailed() {
        if (!open) return;
        forgetHits();
        editor.toggles().dirtyProperty().set(false);
        view.showHits(List.of());
        view.setMode(ViewMode.NO_HITS);
    }

    /** The open document is gone: the view is cleared and the preview taken down. */
    public void reset() {
        open = false;
        forgetHits();
        editor.toggles().dirtyProperty().set(false);
        editor.toggles().lockedProperty().set(false);
        view.clear();
        editor.slot().showPreview(false);
    }

    @Override
    public void edit(Draft edit) {
        apply(edit);
    }

    /**
     * Translates the view's edit into document actions: state changes become state changes,
     * hits the view took off become removals of own hits, manual ranges become own hits. All of
     * them go to the document as one {@link BatchAction}.
     *
     * @return whether the document took the edit
     */
    private boolean apply(Draft edit) {
        List<ActionCommand> actions = new ArrayList<>();
        for (var change : edit.getChanges()) {
            for (var match : hits.hitsOf(change.id())) {
                // A hit already in the asked state adds no action, and a null from stateChange is
                // skipped as well.
                if (match.getState() == change.to()) continue;
                ActionCommand action = Action.stateChange(match, match.getState(), change.to());
                if (action != null) actions.add(action);
            }
        }
        for (Tick lost : edit.getIds()) {
            // A removal the view asks for that is no own hit is only logged; the rest of the edit
            // still goes through.
            hits.hitGroupOf(lost).ifPresentOrElse(
                    own -> actions.add(new RemoveOwnHitAction(own)),
                    () -> log.warn("The view took off hit {}, which is no own hit of the open document.", lost.value()));
        }
        TextDocument service = session.getDocumentService();
        edit.getOwnHits().forEach(manual ->
                actions.add(new AddOwnHitAction(OwnHitMapper.fromDocumentAddresses(service, manual.addresses()))));
        // An empty edit counts as taken, so approve would then report its match count.
        if (actions.isEmpty()) {
            log.info("An edit on the document view changed nothing ({} change(s) asked).", edit.getChanges().size());
            return true;
        }
        // All actions go as one batch, so the document takes or refuses them together.
        boolean accepted = editor.perform().test(new BatchAction(actions));
        if (!accepted) log.info("The open document refused an edit on the document view.");
        return accepted;
    }

    /** Shows the save preview when it is on, and hides it on an open view otherwise. */
    private void drawPreviewOrHits() {
        if (previewing()) {
            view.showPreview(plan());
        } else if (open) {
            view.hidePreview();
        }
    }

    private boolean previewing() {
        // The preview is shown only once hits are shown; with the toggle on before that, nothing
        // is drawn.
        return hitsShown && editor.toggles().dirtyProperty().get();
    }

    /** What a save would make of the open document with the decisions now on screen. */
    private MaskPlan plan() {
        return plans.planSave(
                session.getDocumentService().model(),
                editor.document().get().getDocument(),
                editor.masking().supplier().get().maskCharFor(session.getFile()));
    }

    private void forgetHits() {
        hits.clear();
        shown = Map.of();
        hitsShown = false;
        matches = List.of();
        // The layout is dropped as well, because it was built for the document that was shown.
        layout = null;
    }

    /** One line of context around the first occurrence of a match. */
    private static String excerpt(DocumentModel model, TextMatch match) {
        HitAddress first = match.addresses().getFirst();
        // Only the first address of a match is used, so a match across several blocks shows the
        // text of the first one only.
        String text = model.getBlock(first.index()).text();
        // With context 20 and a range of 50..55 in a 60-character block, from is 30 and to is 60:
        // a leading ellipsis and no trailing one.
        int from = Math.max(0, first.range().start() - EXCERPT_CONTEXT);
        int to = Math.min(text.length(), first.range().end() + EXCERPT_CONTEXT);
        return (from > 0 ? ELLIPSIS : "")
                + text.substring(from, to).replace('\n', ' ').replace('\r', ' ')
                + (to < text.length() ? ELLIPSIS : "");
    }

    /**
     * The map keeps the view's order; when ids repeat, the last hit keeps the place of the first.
     */
    private static Map<Tick, ViewHit> byId(List<ViewHit> all) {
        Map<Tick, ViewHit> byId = new LinkedHashMap<>();
        all.forEach(hit -> byId.put(hit.getId(), hit));
        return byId;
    }

}
