package ai.torlavio.solutions.torlavio.sweeper.ui.dialog;

import ai.torlavio.solutions.torlavio.sweeper.ui.modal.ModalFxml;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import lombok.extern.slf4j.Slf4j;

/**
 * Shows a message or a question from the application in its own view instead of the stock
 * JavaFX {@code Alert}.
 *
 * <p>It is a plain application-modal stage. Its look and icons are taken from the window that
 * asked for it: that window's stylesheets are carried onto the dialog's own scene.
 */
@Slf4j
public final class SystemMessageWindow {

    /**
     * Each dialog loads this view again into a new controller, so no state carries from one dialog
     * to the next.
     */
    private static final String FXML = "/fxml/window/system_message_window.fxml";

    private static final String ACKNOWLEDGE = "Zamknij";

    /**
     * The minimum width of both buttons.
     */
    private static final double BUTTON_WIDTH = 104;

    @FXML
    private Label heading;

    @FXML
    private Label detail;

    @FXML
    private Button secondaryButton;

    @FXML
    private Button primaryButton;

    private SystemMessageWindow() {
        // open through ownedBy(), confirm() or standalone()
    }

    /**
     * Shows a message over the given window; nothing more is expected of the operator.
     */
    public static void ownedBy(Window owner, String title, String heading, String detail) {
        final Stage stage = stageFor(owner, title);
        showOn(stage, message(stage, heading, detail), lookOf(owner, heading));
    }

    /**
     * Asks the operator to confirm an action.
     *
     * @param confirmLabel the text on the confirming button
     * @return whether the action was confirmed
     */
    public static boolean confirm(
            Window owner,
            String title,
            String heading,
            String detail,
            String confirmLabel
    ) {
        final Stage stage = stageFor(owner, title);
        // A one-element array lets the button handler record the answer, which is read once
        // showAndWait returns.
        final boolean[] confirmed = {false};
        showOn(stage, question(stage, heading, detail, confirmLabel, confirmed), lookOf(owner, heading));
        // Closing the window any other way leaves the answer false, so only the confirming button
        // counts as a yes.
        return confirmed[0];
    }

    /**
     * Shows a message when no application window exists to own the dialog; the stylesheet and
     * icon are passed in because there is no window to borrow them from.
     */
    public static void standalone(
            String stylesheet,
            Image icon,
            String title,
            String heading,
            String detail
    ) {
        final Stage stage = new Stage();
        // The standalone stage has no owner, so the icon and stylesheet passed in are its only
        // look.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle(title);
        stage.setResizable(false);
        stage.getIcons().add(icon);
        // A null stylesheet is not filtered out here; List.of refuses nulls and throws.
        showOn(stage, message(stage, heading, detail), List.of(stylesheet));
    }

    private static Parent message(Stage stage, String heading, String detail) {
        final SystemMessageWindow controller = new SystemMessageWindow();
        final Parent root = ModalFxml.loadInto(FXML, controller);
        controller.fill(heading, detail);
        // Hiding alone would leave the button's space in the layout; unmanaging it removes that
        // gap.
        controller.secondaryButton.setVisible(false);
        controller.secondaryButton.setManaged(false);
        // The only button just closes the message, so it is a primary one, not a danger one.
        controller.primaryButton.getStyleClass().remove("btn-danger");
        controller.primaryButton.getStyleClass().add("btn-primary");
        controller.primaryButton.setText(ACKNOWLEDGE);
        controller.primaryButton.setDefaultButton(true);
        // Being both the default and the cancel button, it answers Enter as well as Escape.
        controller.primaryButton.setCancelButton(true);
        controller.primaryButton.setOnAction(event -> stage.close());
        return root;
    }

    private static Parent question(
            Stage stage,
            String heading,
            String detail,
            String confirmLabel,
            boolean[] confirmed
    ) {
        final SystemMessageWindow controller = new SystemMessageWindow();
        final Parent root = ModalFxml.loadInto(FXML, controller);
        controller.fill(heading, detail);
        controller.primaryButton.setText(confirmLabel);
        controller.primaryButton.setOnAction(event -> {
            confirmed[0] = true;
            stage.close();
        });
        // Escape picks the secondary button, so backing out of a question never confirms it.
        controller.secondaryButton.setCancelButton(true);
        controller.secondaryButton.setOnAction(event -> stage.close());
        return root;
    }

    /**
     * A message with no detail has the detail line taken out rather than left behind as a gap.
     */
    private void fill(String headingText, String detailText) {
        heading.setText(headingText);
        // A blank detail counts as none, so a detail of spaces does not leave an empty line.
        final boolean hasDetail = detailText != null && !detailText.isBlank();
        detail.setText(hasDetail ? detailText : "");
        detail.setVisible(hasDetail);
        detail.setManaged(hasDetail);
        primaryButton.setMinWidth(BUTTON_WIDTH);
        secondaryButton.setMinWidth(BUTTON_WIDTH);
    }

    /**
     * An application-modal stage, owned by the given window when there is one.
     */
    private static Stage stageFor(Window owner, String title) {
        final Stage stage = new Stage();
        stage.initModality(Modality.APPLICATION_MODAL);
        // With no owner the stage is still application-modal but is not parented to a window.
        if (owner != null) {
            stage.initOwner(owner);
        }
        stage.setTitle(title);
        stage.setResizable(false);
        // Carries the owner's icons.
        stage.getIcons().addAll(iconsOf(owner));
        return stage;
    }

    private static void showOn(Stage stage, Parent root, List<String> stylesheets) {
        final Scene scene = new Scene(root);
        scene.getStylesheets().addAll(stylesheets);
        stage.setScene(scene);
        // This blocks until the stage closes, which is why confirm can return the answer straight
        // afterwards.
        stage.showAndWait();
    }

    private static List<String> lookOf(Window owner, String heading) {
        final List<String> stylesheets = stylesheetsOf(owner);
        if (stylesheets.isEmpty()) {
            // A dialog raised from a window with no stylesheet shows as bare JavaFX.
            log.warn(
                    "A system window was raised from a window carrying no stylesheet; it will show unstyled: {}",
                    heading
            );
        }
        return stylesheets;
    }

    /**
     * The stylesheets of the owner's scene, followed by those of the scene's root node.
     */
    private static List<String> stylesheetsOf(Window owner) {
        final Scene scene = owner == null ? null : owner.getScene();
        if (scene == null) {
            return List.of();
        }
        // The scene's stylesheets come first and the root's after them, so when both set the same
        // rule the root's wins.
        final List<String> stylesheets = new ArrayList<>(scene.getStylesheets());
        if (scene.getRoot() != null) {
            stylesheets.addAll(scene.getRoot().getStylesheets());
        }
        return stylesheets;
    }

    private static List<Image> iconsOf(Window owner) {
        // A copy, so the dialog's icon list does not follow later changes to the owner's.
        return owner instanceof Stage stage ? List.copyOf(stage.getIcons()) : List.of();
    }
}
