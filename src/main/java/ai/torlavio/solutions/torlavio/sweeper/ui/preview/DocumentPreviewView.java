/*
 * Implements the preview pane as a StackPane whose single child display swaps. The child is a
 * spinner with a message, a message alone, or the node of a FormatView chosen from the document's
 * layout. show builds a HighlightIndex and hands it to the new view. recolour restates that index
 * with the new states and passes it to the same view, so recolour does nothing while no document
 * view is on screen.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.preview;

import ai.torlavio.solutions.masker.MaskPreview;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;
import ai.torlavio.solutions.torlavio.sweeper.service.preview.PreviewHighlight;

import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class DocumentPreviewView implements DocumentPreview {

    static final String LOADING = "Wczytywanie podglądu...";
    static final String FAILURE = "Nie udało się odczytać podglądu pliku. Szczegóły są w dzienniku.";
    static final String EMPTY_DOCUMENT = "Dokument jest pusty.";

    private final StackPane root = new StackPane();

    // The view on screen, kept so that recolour can repaint it; null while a message is shown.
    private FormatView current;
    /**
     * The index last given to the current view. recolour restates it instead of grouping the
     * highlights again.
     */
    private HighlightIndex highlights;

    public DocumentPreviewView() {
        root.getStyleClass().add("preview-root");
    }

    @Override
    public Node getNode() {
        return root;
    }

    @Override
    public void showLoading() {
        ProgressIndicator indicator = new ProgressIndicator();
        indicator.getStyleClass().add("preview-spinner");
        VBox box = new VBox(12, indicator, message(LOADING));
        box.setAlignment(Pos.CENTER);
        display(null, box);
    }

    @Override
    public void showFailure() {
        display(null, message(FAILURE));
    }

    @Override
    public void show(MaskPreview content, DocumentType format, List<PreviewHighlight> highlights) {
        this.highlights = new HighlightIndex(highlights);

        FormatView view = viewFor(content, format, this.highlights);
        // viewFor gives null for an empty layout, which leaves current null and shows the
        // empty-document message.
        display(view, view == null ? message(EMPTY_DOCUMENT) : view.node());
    }

    @Override
    public void recolour(List<PreviewHighlight> highlights) {
        if (current != null) {
            this.highlights = this.highlights.restated(highlights);
            current.recolour(this.highlights);
        }
    }

    @Override
    public void clear() {
        display(null, null);
    }

    static Label message(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("preview-message");
        label.setWrapText(true);
        StackPane.setAlignment(label, Pos.CENTER);
        return label;
    }

    /**
     * Sets current together with the node, so recolour never reaches a view that is off screen. A
     * null node empties the pane.
     */
    private void display(FormatView view, Node node) {
        current = view;
        if (node == null) {
            root.getChildren().clear();
        } else {
            root.getChildren().setAll(node);
        }
    }

    /**
     * The casts and get(0) calls assume that PreviewLayout.of picked a layout matching the
     * content. For example, READING and MONOSPACE need a text block as the first section.
     */
    private static FormatView viewFor(MaskPreview content, DocumentType format, HighlightIndex highlights) {
        return switch (PreviewLayout.of(content, format)) {
            case READING -> new ReadingTextView((MaskPreview.TextBlock) content.sections().get(0), highlights);
            case MONOSPACE -> new MonospaceTextView((MaskPreview.TextBlock) content.sections().get(0), highlights);
            case SHEET -> SheetsView.single(PreviewLayout.sheetsOf(content).get(0), highlights);
            case SHEETS -> SheetsView.tabbed(PreviewLayout.sheetsOf(content), highlights);
            case EMPTY -> null;
        };
    }
}
