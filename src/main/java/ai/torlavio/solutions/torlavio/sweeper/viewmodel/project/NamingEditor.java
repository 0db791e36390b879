package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.OutputNaming;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * The editing half of the exported-name setup: the prefix / suffix fields and
 * the live preview derived from them by {@link NamingPreview}.
 */
public final class NamingEditor {

    private final StringProperty prefix = new SimpleStringProperty();
    private final StringProperty suffix = new SimpleStringProperty();
    private final ReadOnlyStringWrapper preview = new ReadOnlyStringWrapper();

    /** @param onEdited called after the preview refreshes on every change of either field */
    public NamingEditor(OutputNaming initial, Runnable onEdited) {
        prefix.set(initial.prefix());
        suffix.set(initial.suffix());
        // Fills the preview once before the listeners are attached, so construction never calls
        // onEdited.
        updatePreview();
        // Each field change refreshes the preview first, so onEdited always sees the current
        // preview.
        prefix.addListener((obs, old, value) -> refresh(onEdited));
        suffix.addListener((obs, old, value) -> refresh(onEdited));
    }

    public StringProperty prefixProperty() {
        return prefix;
    }

    public StringProperty suffixProperty() {
        return suffix;
    }

    public ReadOnlyStringProperty previewProperty() {
        return preview.getReadOnlyProperty();
    }

    /** The entity form of the current editor values. */
    public OutputNaming naming() {
        return new OutputNaming(prefix.get(), suffix.get());
    }

    /** Reset the editor values from a saved or loaded naming. */
    public void setNaming(OutputNaming naming) {
        // Each set fires its own listener, so a reset can call onEdited twice, once with the new
        // prefix and old suffix.
        prefix.set(naming.prefix());
        suffix.set(naming.suffix());
    }

    private void refresh(Runnable onEdited) {
        updatePreview();
        onEdited.run();
    }

    private void updatePreview() {
        preview.set(NamingPreview.example(naming()));
    }
}
