package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;
import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;
import ai.torlavio.solutions.torlavio.sweeper.profile.ExtensionSet;

import java.util.Locale;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * Editor-wide state: the mode, the preview and document-view flags, the open file's title lines,
 * and the edition, entitlements and formats the editor was started with.
 */
public class SweeperViewModel {

    /**
     * Starts in SCAN; resetMode returns here.
     */
    private final ObjectProperty<AppMode> mode = new SimpleObjectProperty<>(AppMode.SCAN);
    /** In NON_VISUAL mode: whether the masked preview is shown instead of the hits. */
    private final BooleanProperty dirty = new SimpleBooleanProperty(false);
    /** Whether the document view of a text-based document is up. */
    private final BooleanProperty locked = new SimpleBooleanProperty(false);
    /**
     * The text properties start empty rather than null, so labels bound to them show nothing.
     */
    private final StringProperty title = new SimpleStringProperty("");
    private final StringProperty subtitle = new SimpleStringProperty("");
    private final StringProperty hint = new SimpleStringProperty("");
    private final StringProperty elapsed = new SimpleStringProperty("");
    /**
     * No initial value: getEdition returns null until setEdition is called.
     */
    private final ObjectProperty<Edition> edition = new SimpleObjectProperty<>();
    /**
     * Each binding is built once and kept in a field, so every caller binds to the same instance
     * and it lives as long as the model.
     */
    private final BooleanBinding scanOrDraw =
            Bindings.createBooleanBinding(() -> mode.get() == AppMode.SCAN || mode.get() == AppMode.DRAW, mode);
    private final BooleanBinding scanOrNonVisual =
            Bindings.createBooleanBinding(() -> mode.get() == AppMode.SCAN || mode.get() == AppMode.NON_VISUAL, mode);
    /**
     * True only in SCAN mode; canEdit returns this binding.
     */
    private final BooleanBinding previewBlocked =
            Bindings.createBooleanBinding(() -> mode.get() == AppMode.SCAN, mode);

    /** The file formats the editor opens. */
    @Getter
    private ExtensionSet profile = ExtensionSet.EMPTY;
    /**
     * No default: null until set.
     */
    @Getter
    @Setter
    private Entitlements entitlements;

    public ObjectProperty<AppMode> modeProperty() {
        return mode;
    }

    public AppMode getMode() {
        return mode.get();
    }

    public void setMode(AppMode value) {
        mode.set(value);
    }

    /** Back to the mode of a document not yet scanned. */
    public void resetMode() {
        mode.set(AppMode.SCAN);
    }

    /** True while scanning or drawing. */
    public BooleanBinding isScanOrDraw() {
        return scanOrDraw;
    }

    /** True while scanning or showing a text-based document. */
    public BooleanBinding isScanOrNonVisual() {
        return scanOrNonVisual;
    }

    /** True while the preview cannot be switched on, i.e. while scanning. */
    public BooleanBinding canEdit() {
        return previewBlocked;
    }

    public BooleanProperty dirtyProperty() {
        return dirty;
    }

    public BooleanProperty lockedProperty() {
        return locked;
    }

    public StringProperty titleProperty() {
        return title;
    }

    public StringProperty subtitleProperty() {
        return subtitle;
    }

    public StringProperty hintProperty() {
        return hint;
    }

    public StringProperty elapsedProperty() {
        return elapsed;
    }

    /** Shows a scan time, e.g. 1530 ms as "1,5 s". */
    public void setElapsed(long millis) {
        // The Polish locale gives a decimal comma, rounded to one decimal, e.g. 999 ms shows as
        // "1,0 s".
        elapsed.set(String.format(Locale.forLanguageTag("pl"), "%.1f s", millis / 1000.0));
    }

    public ObjectProperty<Edition> editionProperty() {
        return edition;
    }

    public Edition getEdition() {
        return edition.get();
    }

    public void setEdition(Edition value) {
        edition.set(value);
    }

    public void setSupportedFormats(ExtensionSet formats) {
        // Null stands for EMPTY, so getProfile never returns null.
        profile = formats == null ? ExtensionSet.EMPTY : formats;
    }
}
