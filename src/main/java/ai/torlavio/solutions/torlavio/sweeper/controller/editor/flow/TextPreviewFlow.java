package ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.masker.FilePreviewer;
import ai.torlavio.solutions.masker.MaskPreview;
import ai.torlavio.solutions.torlavio.sweeper.config.TextFormatRules;
import ai.torlavio.solutions.torlavio.sweeper.pdf.PdfPageRenderer;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;
import ai.torlavio.solutions.torlavio.sweeper.service.document.TextDocument;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.MaskPreviewer;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.MaskingFormats;
import ai.torlavio.solutions.torlavio.sweeper.service.preview.PreviewHighlight;
import ai.torlavio.solutions.torlavio.sweeper.service.preview.PreviewHighlightMapper;
import ai.torlavio.solutions.torlavio.sweeper.ui.preview.DocumentPreview;
import ai.torlavio.solutions.torlavio.sweeper.util.FileNames;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.TextHitBox;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentEditorModel;
import ai.fenvavio.documents.model.DocumentModel;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

/**
 * Shows a text preview of the open document with its text hits highlighted. The preview is built
 * in the background by a {@link PreviewLoader}; this flow decides when it is built, shown,
 * recoloured or hidden.
 *
 * <p>When only the states of the text hits change, the shown preview is recoloured; when their
 * positions change, the preview is built again.
 */
@Slf4j
public class TextPreviewFlow {

    /**
     * What the preview slot shows.
     */
    private enum Stage {
        /**
         * No preview; the graphical view stands instead.
         */
        HIDDEN,
        /**
         * A preview is being built.
         */
        LOADING,
        /**
         * A built preview is shown.
         */
        SHOWN,
        /**
         * Building or laying out the preview failed.
         */
        FAILED
    }

    /**
     * The text positions a preview was built for, and the preview itself.
     */
    private record Built(List<TextPosition> positions, MaskPreview preview) {
    }

    private final DocumentPreview preview;

    private final PdfPageRenderer session;

    private final Supplier<List<TextHitBox>> textHits;

    private final PreviewSlot slot;

    private final PreviewLoader loader;

    private Stage stage = Stage.HIDDEN;

    /**
     * The build in progress, if any.
     */
    private PreviewLoader.Loading loading;

    private Built built;

    /**
     * Counts builds and resets, so the result of an outdated build is dropped.
     */
    private int generation;

    public TextPreviewFlow(DocumentPreview preview, PdfPageRenderer session,
                           DocumentEditorModel editorState, PreviewSlot slot) {
        // The hits are read anew on every call, so each build and refresh sees the editor's
        // current entries.
        this(preview, session, () -> textHitsOf(editorState), slot,
                new BackgroundPreviewLoader(builderFor(session)));
    }

    /**
     * Builds previews from the session's loaded document when there is one, otherwise from the
     * file itself.
     */
    private static BackgroundPreviewLoader.Builder builderFor(PdfPageRenderer session) {
        MaskPreviewer previewer = new MaskPreviewer(MaskingFormats.library());
        return (file, hits) -> {
            // Read when the loader runs the builder, not when the flow is made, so a document
            // loaded later is used.
            TextDocument document = session.getDocumentService();
            if (document == null) {
                return () -> FilePreviewer.preview(file, hits);
            }
            DocumentModel model = document.model();
            return () -> previewer.preview(file.getFileName().toString(), model, hits, '█');
        };
    }

    TextPreviewFlow(DocumentPreview preview, PdfPageRenderer session,
                    Supplier<List<TextHitBox>> textHits, PreviewSlot slot,
                    PreviewLoader loader) {
        this.preview = preview;
        this.session = session;
        this.textHits = textHits;
        this.slot = slot;
        this.loader = loader;
    }

    /**
     * Shows the loading card, if the open document gets a preview.
     */
    public void showLoading() {
        // Lets the loading card show before the scan result exists; build later keeps the card
        // without redrawing it.
        if (admitsPreview()) {
            enterLoading();
        }
    }

    /**
     * Builds the preview of the open document, if it gets one.
     */
    public void show() {
        if (admitsPreview()) {
            build();
        }
    }

    /**
     * Whether the open document gets a text preview: not when
     * {@link DocumentViewFlow#takes(PdfPageRenderer)} takes it, nor when previews of its type are
     * switched off. Hides the preview when it does not.
     */
    private boolean admitsPreview() {
        File file = session.getFile();
        if (DocumentViewFlow.takes(session)) {
            enter(Stage.HIDDEN);
            return false;
        }
        if (file == null || !TextFormatRules.isAllowed(DocumentTypes.typeOf(file))) {
            if (file != null)
                log.info("The preview of {} files is switched off; {} keeps the graphical view.", DocumentTypes.typeOf(file), file.getName());

            enter(Stage.HIDDEN);
            return false;
        }
        return true;
    }

    /**
     * Recolours the shown preview for the current text hits, or builds it again when their
     * positions have changed.
     */
    public void refreshHighlights() {
        if (stage != Stage.SHOWN) {
            return;
        }
        List<TextHitBox> currentHits = textHits.get();
        // Only the positions decide a rebuild; a change of state alone is handled by recolouring
        // the built preview.
        if (samePositions(built.positions(), positionsOf(currentHits))) {
            preview.recolour(
                    highlights(session.getFile(), built.preview(), currentHits));
        } else {
            log.info("The text hits of {} changed; building its preview again.", session.getFile().getName());
            build();
        }
    }

    /**
     * Shows the failure when the preview was still loading.
     */
    public void scanFailed() {
        // A shown preview is kept after a later failed scan; only a pending load turns into the
        // failure card.
        if (stage == Stage.LOADING) {
            fail();
        }
    }

    /**
     * Hides and clears the preview and drops any build in progress.
     */
    public void reset() {
        // Bumped before cancelling so callbacks of the dropped build, even ones already queued,
        // fail the generation check.
        generation++;
        cancelLoading();
        built = null;
        preview.clear();
        enter(Stage.HIDDEN);
    }

    /**
     * Completes once the loader is done reading the file - see {@link PreviewLoader}.
     */
    public CompletableFuture<Void> whenDoneReading(File file) {
        return loader.whenDoneReading(file);
    }

    private void build() {
        cancelLoading();
        // Every build gets a new number; only the callbacks of the latest build are applied.
        int requested = ++generation;
        File file = session.getFile();
        // The positions are taken once and passed to the loader and to onLoaded, so the check
        // afterwards compares against exactly what was built.
        List<TextPosition> hits = positionsOf(textHits.get());
        enterLoading();
        loading = loader.load(file, hits,
                content -> onLoaded(requested, file, hits, content),
                failure -> onFailed(requested, file, failure));
    }

    private void onLoaded(int requested, File file, List<TextPosition> positions, MaskPreview loaded) {
        if (requested != generation) {
            log.info("Dropping a preview of {} built for a document the editor has since left.", file.getName());
            return;
        }
        loading = null;
        // The text hits may have moved while the preview was built
        List<TextHitBox> currentHits = textHits.get();
        if (!samePositions(positions, positionsOf(currentHits))) {
            log.info("The text hits of {} changed while its preview was built; building it again.", file.getName());
            // Rebuilds until the hits hold still through a whole build.
            build();
            return;
        }
        try {
            preview.show(loaded, DocumentTypes.typeOf(file), highlights(file, loaded, currentHits));
        } catch (RuntimeException e) {
            log.warn("Could not lay out the preview of {}.", file.getName(), e);
            fail();
            return;
        }
        // Stored only after a successful layout, so a SHOWN stage always has a matching built
        // preview.
        built = new Built(positions, loaded);
        enter(Stage.SHOWN);
    }

    private void onFailed(int requested, File file, Throwable error) {
        if (requested != generation) {
            log.info("Building the preview of {} failed after the editor had left it ({}).",
                    file.getName(), error.getClass().getSimpleName());
            return;
        }
        loading = null;
        log.warn("Failed to build the preview of {}.", file.getName(), error);
        fail();
    }

    private void fail() {
        preview.showFailure();
        enter(Stage.FAILED);
    }

    private void enterLoading() {
        // The loading card is shown only when entering the stage
        if (stage != Stage.LOADING) {
            preview.showLoading();
        }
        enter(Stage.LOADING);
    }

    private void enter(Stage next) {
        stage = next;
        slot.showPreview(next != Stage.HIDDEN);
    }

    private void cancelLoading() {
        if (loading != null) {
            loading.cancel();
            loading = null;
        }
    }

    /**
     * Maps the states of the text hits to highlights of the preview, by the file's extension.
     */
    private static List<PreviewHighlight> highlights(File file, MaskPreview content,
                                                      List<TextHitBox> hits) {
        return PreviewHighlightMapper.toHighlights(
                content,
                hits.stream().map(TextHitBox::getState).toList(),
                FileNames.extension(file.getName()));
    }

    private static List<TextPosition> positionsOf(List<TextHitBox> hits) {
        return hits.stream().map(vm -> vm.annotation().getTextPosition()).toList();
    }

    /**
     * Whether both lists hold the very same positions, in the same order.
     */
    private static boolean samePositions(List<TextPosition> built, List<TextPosition> current) {
        if (built.size() != current.size()) {
            return false;
        }
        for (int i = 0; i < built.size(); i++) {
            // Identity, not equals: a hit replaced by an equal but new position object still
            // causes a rebuild.
            if (built.get(i) != current.get(i)) {
                return false;
            }
        }
        return true;
    }

    private static List<TextHitBox> textHitsOf(DocumentEditorModel editorState) {
        return editorState.viewModel().allEntries().stream()
                .filter(TextHitBox.class::isInstance)
                .map(TextHitBox.class::cast)
                .toList();
    }

}
