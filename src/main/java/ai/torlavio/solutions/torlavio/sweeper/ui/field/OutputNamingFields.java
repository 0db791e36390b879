package ai.torlavio.solutions.torlavio.sweeper.ui.field;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.NamingEditor;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * Binds an editor's output-naming form to the three-cell row that shows it: the two edited text
 * fields and the live example name they feed.
 */
public final class OutputNamingFields {

    private static final String EMPTY_PROMPT = "brak";

    private OutputNamingFields() {
    }

    /**
     * Binds an editor's naming form to its widgets; the preview stays read-only on the form's side.
     *
     * @param form    the projected fields and their preview
     * @param prefix  the editable prefix box
     * @param suffix  the editable suffix box
     * @param example the live example name
     */
    public static void bind(NamingEditor form, TextField prefix, TextField suffix, Label example) {
        // Both boxes share one style and prompt, shown when a part is left empty.
        for (TextField field : new TextField[]{prefix, suffix}) {
            field.getStyleClass().add("config-input");
            field.setPromptText(EMPTY_PROMPT);
        }
        // Edits flow both ways, so the form can reset the boxes as well as read them.
        prefix.textProperty().bindBidirectional(form.prefixProperty());
        suffix.textProperty().bindBidirectional(form.suffixProperty());
        // One-way: the preview follows the form and cannot be typed into.
        example.textProperty().bind(form.previewProperty());
    }
}
