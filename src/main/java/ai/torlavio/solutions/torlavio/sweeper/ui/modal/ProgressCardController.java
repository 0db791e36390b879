/*
 * Keeps a progress card in step with a DocumentEditorModel. Loading it hands the controller the
 * model, and the controller binds the fill's width to the track width times a fraction. It then
 * re-renders on every change of the activity or its page detail. Each render sets the title and
 * file name and either shows the bar with a page caption or shows a spinner.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.modal;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentActivity;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentEditorModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.PageProgress;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

/**
 * The card raised while a document is being worked on.
 *
 * <p>The bar and the page caption show while the progress detail has a total; a spinner shows otherwise.
 */
public final class ProgressCardController {

    private static final String FXML = "/fxml/modal/progress_card.fxml";

    @FXML
    private Label title, fileName;
    @FXML
    private HBox progressTrack;
    @FXML
    private Region progressFill;
    @FXML
    private ProgressIndicator spinner;
    @FXML
    private Label pagesLabel;
    @FXML
    private Button collapseButton;

    /** The filled share of the track, bound into the fill's widths. */
    private final DoubleProperty fraction = new SimpleDoubleProperty();


    public static Parent load(final DocumentEditorModel editorState, final Runnable onCollapse) {
        final ModalFxml.Loaded<ProgressCardController> loaded = ModalFxml.load(FXML);
        loaded.controller().follow(editorState, onCollapse);
        return loaded.root();
    }


    private void follow(final DocumentEditorModel editorState, final Runnable onCollapse) {
        // A zero minimum lets a fraction of 0 shrink the fill to nothing instead of its computed
        // minimum width.
        progressFill.setMinWidth(0);
        // Preferred and maximum widths are both bound so the fill is exactly its share of the
        // track: a 300 px track at fraction 0.25 gives a 75 px fill.
        progressFill.prefWidthProperty().bind(progressTrack.widthProperty().multiply(fraction));
        progressFill.maxWidthProperty().bind(progressTrack.widthProperty().multiply(fraction));

        collapseButton.setOnAction(event -> onCollapse.run());

        // Re-rendered whenever the activity or its page detail changes.
        editorState.activityProperty().addListener((property, was, now) -> render(editorState));
        editorState.detailProperty().addListener((property, was, now) -> render(editorState));
        // The listeners only fire on later changes, so the current state is drawn once here.
        render(editorState);
    }


    private void render(final DocumentEditorModel editorState) {
        final DocumentActivity shown = editorState.activity();
        final PageProgress detail = editorState.detailProperty().get();

        title.setText(shown.getLabel());
        // Without a detail there is nothing to name, so the file name is left blank.
        fileName.setText(detail == null ? "" : shown.subject(detail.getLabel()));

        // Either a missing detail or a detail without a total shows the spinner instead of the bar
        // and caption.
        final boolean haveTotal = detail != null && detail.hasTotal();
        setShown(progressTrack, haveTotal);
        setShown(pagesLabel, haveTotal);
        setShown(spinner, !haveTotal);

        if (haveTotal) {
            pagesLabel.setText(detail.progressText());
            // When there is no total the fraction keeps its last value, but the bar that uses it
            // is hidden.
            fraction.set(detail.fraction());
        }
    }


    /**
     * Clearing managed as well keeps a hidden node from taking up layout space.
     */
    private static void setShown(final Node node, final boolean shown) {
        node.setVisible(shown);
        node.setManaged(shown);
    }
}
