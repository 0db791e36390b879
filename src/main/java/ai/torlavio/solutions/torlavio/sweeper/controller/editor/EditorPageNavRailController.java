/*
 * Drives the editor's page rail: previous and next, typing a page number, rotating, and zooming,
 * all delegated to a ContinuousViewport and an EditorZoom. init must run before the other methods,
 * because it stores the viewport and callbacks, hands the controls to NodeGroupController, and
 * binds the page labels and input field. useZoom must run before the zoom buttons are used. It
 * also hides the page controls whenever the document view is on.
 */
package ai.torlavio.solutions.torlavio.sweeper.controller.editor;

import ai.torlavio.solutions.torlavio.sweeper.controller.control.NodeGroupController;
import ai.torlavio.solutions.torlavio.sweeper.controller.viewport.ContinuousViewport;
import ai.torlavio.solutions.torlavio.sweeper.controller.viewport.EditorZoom;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

public class EditorPageNavRailController {

    @FXML private TextField goToPageField;
    @FXML private Label pageTotalLabel;
    @FXML private Button prevButton;
    @FXML private Button nextButton;
    @FXML private Button rotateButton;

    @FXML private Separator pageNumberSeparator;
    @FXML private Separator pageArrowsSeparator;
    @FXML private Separator rotateSeparator;

    @FXML private Label zoomLabel;
    @FXML private Button zoomInButton;
    @FXML private Button zoomOutButton;

    private ContinuousViewport viewport;
    /**
     * Stays null until useZoom runs, so zoomIn and zoomOut depend on that call.
     */
    private EditorZoom zoom;
    private Consumer<String> showMessage;
    private Runnable onRotate;

    public void init(ContinuousViewport viewport,
                     NodeGroupController nodeGroups,
                     Consumer<String> showMessage,
                     Runnable onRotate) {
        this.viewport = viewport;
        this.showMessage = showMessage;
        this.onRotate = onRotate;
        nodeGroups.setNavNodes(prevButton, nextButton, goToPageField, rotateButton);
        nodeGroups.setZoomNodes(zoomInButton, zoomOutButton);
        bindNavigationLabels();
        configureGoToPageField();
    }

    public void useZoom(EditorZoom editorZoom) {
        this.zoom = editorZoom;
        zoomLabel.textProperty().bind(editorZoom.label());
        // W widoku dokumentu numeracja stron, nawigacja i obrót są ukryte.
        for (Node n : List.of(goToPageField, pageTotalLabel, pageNumberSeparator,
                prevButton, nextButton, pageArrowsSeparator, rotateButton, rotateSeparator)) {
            // Visible and managed are bound together, so hidden controls free their layout space.
            n.visibleProperty().bind(editorZoom.onDocumentView().not());
            n.managedProperty().bind(editorZoom.onDocumentView().not());
        }
    }

    @FXML private void zoomIn() { zoom.zoomIn(); }
    @FXML private void zoomOut() { zoom.zoomOut(); }
    @FXML private void nextPage() { viewport.next(); }
    @FXML private void prevPage() { viewport.previous(); }

    /** Obraca bieżącą stronę i wywołuje callback obrotu. */
    @FXML
    private void onRotateClicked() {
        viewport.rotateCurrentPage();
        onRotate.run();
    }

    private void bindNavigationLabels() {
        pageTotalLabel.textProperty().bind(Bindings.createStringBinding(
                () -> viewport.pageCount() > 0 ? String.valueOf(viewport.pageCount()) : "",
                viewport.pageCountProperty()));

        // The field is rewritten whenever the current page or the page count changes, which
        // overwrites any unsubmitted typing.
        Runnable apply = () -> goToPageField.setText(shownPageNumber());
        viewport.currentPageProperty().addListener((obs, prev, page) -> apply.run());
        viewport.pageCountProperty().addListener((obs, prev, count) -> apply.run());
    }

    private void configureGoToPageField() {
        // Rejects any edit whose result contains a non-digit. An empty field is still allowed.
        UnaryOperator<TextFormatter.Change> digitsOnly = change ->
                change.getControlNewText().matches("\\d*") ? change : null;
        goToPageField.setTextFormatter(new TextFormatter<>(digitsOnly));

        goToPageField.setOnAction(e -> goToPage());
        goToPageField.focusedProperty().addListener((obs, was, is) -> {
            // On losing focus, the field navigates only if its text differs from the shown page,
            // so leaving it untouched does not jump.
            if (Boolean.FALSE.equals(is) && !shownPageNumber().equals(goToPageField.getText())) {
                goToPage();
            }
        });
    }

    private String shownPageNumber() {
        // Turns the zero-based index into a one-based display, so index 4 shows "5".
        return viewport.pageCount() > 0 ? String.valueOf(viewport.getCurrentPage() + 1) : "";
    }

    /** Przechodzi do strony o wpisanym numerze (numeracja od 1). */
    private void goToPage() {
        String text = goToPageField.getText();
        if (text == null || text.isBlank()) return;
        try {
            // "5" becomes goTo(4). Digits-only text can still overflow an int, as with
            // "99999999999", which lands in the catch below.
            viewport.goTo(Integer.parseInt(text.trim()) - 1);
        } catch (NumberFormatException e) {
            showMessage.accept("Nieprawidłowy numer strony");
        }
    }
}
