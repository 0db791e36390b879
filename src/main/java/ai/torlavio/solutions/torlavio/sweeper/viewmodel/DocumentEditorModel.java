package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;
import ai.torlavio.solutions.torlavio.sweeper.entity.ModelSource;
import ai.torlavio.solutions.torlavio.sweeper.entity.UnmaskedPart;

import java.util.Objects;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * The model an editor works on: the {@link DocumentTree} it shows, its current
 * {@link DocumentActivity} with its {@link PageProgress} detail and the flags that gate its actions.
 */
public class DocumentEditorModel {

    /**
     * Whether the editor is blocked: either {@code modified} or {@code suspended} is set.
     */
    private final BooleanBinding blockingBinding;

    /**
     * Whether the document can be encoded: its source allows it and nothing is loading, busy,
     * blocked or working.
     */
    private final BooleanBinding canEncode;

    private final ObjectProperty<DocumentTree> viewModel;

    private final ObjectProperty<DocumentActivity> activity = new SimpleObjectProperty<>(DocumentActivity.IDLE);

    private final ObjectProperty<PageProgress> detail = new SimpleObjectProperty<>();

    private final StringProperty statusText = new SimpleStringProperty("");

    private final BooleanProperty busy = new SimpleBooleanProperty(false);

    private final BooleanProperty historyBlocked = new SimpleBooleanProperty(false);

    private final BooleanProperty modified = new SimpleBooleanProperty(false);

    private final BooleanProperty suspended = new SimpleBooleanProperty(false);

    private final BooleanProperty finished = new SimpleBooleanProperty(false);

    private final BooleanProperty exporting = new SimpleBooleanProperty(false);

    private final BooleanProperty approved = new SimpleBooleanProperty(false);

    private final BooleanProperty selected = new SimpleBooleanProperty(false);

    private final BooleanProperty loading = new SimpleBooleanProperty(false);

    private final BooleanProperty ready = new SimpleBooleanProperty(false);

    private final BooleanProperty enabled = new SimpleBooleanProperty(true);

    /**
     * The source the document is displayed from; null while not loaded.
     */
    private final ObjectProperty<ModelSource> source = new SimpleObjectProperty<>();

    /**
     * The parts of the displayed document that are not masked.
     */
    private final ObjectProperty<Set<UnmaskedPart>> unmaskedParts = new SimpleObjectProperty<>(Set.of());

    private final ObjectProperty<DocumentType> documentType = new SimpleObjectProperty<>(DocumentType.UNKNOWN);

    /**
     * Allocates a new instance of the {@code DocumentEditorModel} class around the tree it shows.
     *
     * @param viewModel the document tree to show.
     */
    public DocumentEditorModel(DocumentTree viewModel) {
        // The tree is checked here and in setViewModel, so the property never holds null.
        this.viewModel = new SimpleObjectProperty<>(requireViewModel(viewModel));
        // Built before canEncode, which reads this binding and lists it as a dependency.
        this.blockingBinding = this.modified.or(this.suspended);
        this.canEncode = createCanEncodeBinding();
    }

    /**
     * Gets the source the document is displayed from.
     *
     * @return the source property; null while not loaded.
     */
    public ObjectProperty<ModelSource> source() {
        return this.source;
    }

    /**
     * Gets the parts not masked — empty on a fully masked document.
     *
     * @return the parts property.
     */
    public ObjectProperty<Set<UnmaskedPart>> unmaskedParts() {
        return this.unmaskedParts;
    }

    /**
     * Gets the type of the document.
     *
     * @return the type property; the unknown type until set.
     */
    public ObjectProperty<DocumentType> documentType() {
        return this.documentType;
    }

    /**
     * Gets the export gate: the document can be encoded and nothing is in the way.
     *
     * @return the export gate.
     */
    public BooleanBinding canEncode() {
        return this.canEncode;
    }

    /**
     * The export gate: a source that allows encoding, and no loading, busy editor, history block,
     * blocking or working activity.
     */
    private BooleanBinding createCanEncodeBinding() {
        return Bindings.createBooleanBinding(() -> {
            ModelSource model = this.source.get();
            // A null source means nothing is loaded, so encoding stays off whatever the other
            // flags say.
            return model != null && model.encodingNameable()
                    && !this.loading.get() && !this.busy.get() && !this.historyBlocked.get()
                    && !this.blockingBinding.get() && !this.activity.get().isWorking();
        }, this.source, this.loading, this.busy, this.historyBlocked, this.blockingBinding, this.activity);
    }

    /**
     * Gets the property of the document tree the editor is showing.
     *
     * @return the property of the document tree the editor is showing.
     */
    public ObjectProperty<DocumentTree> viewModelProperty() {
        return this.viewModel;
    }

    /**
     * Gets the document tree the editor is showing.
     *
     * @return the document tree the editor is showing.
     */
    public DocumentTree viewModel() {
        return this.viewModel.get();
    }

    /**
     * Sets the document tree the editor is showing.
     *
     * @param value the document tree the editor is showing.
     */
    public void setViewModel(DocumentTree value) {
        this.viewModel.set(requireViewModel(value));
    }

    /**
     * Checks whether the tree is specified.
     *
     * @param viewModel the document tree to validate.
     * @return the tree specified.
     * @throws NullPointerException if the tree is null.
     */
    private static DocumentTree requireViewModel(DocumentTree viewModel) {
        return Objects.requireNonNull(viewModel, "the editor always has a document view model");
    }

    public ObjectProperty<DocumentActivity> activityProperty() {
        return this.activity;
    }

    public DocumentActivity activity() {
        return this.activity.get();
    }

    public ObjectProperty<PageProgress> detailProperty() {
        return this.detail;
    }

    public void startActivity(DocumentActivity activity) {
        startActivityWithDetail(activity, null);
    }

    public void startActivityWithDetail(DocumentActivity activity, PageProgress detail) {
        // Any activity started from outside reset clears the flag, including one restored from a
        // snapshot.
        this.startedBySelf = false;
        applyOwnActivity(activity, detail);
    }

    public void reset() {
        // Unlocking first means busy is already recomputed when the idle activity is published.
        setLocked(false);
        // Set before applying, so listeners woken by the status refresh already see the flag.
        this.startedBySelf = true;
        applyOwnActivity(DocumentActivity.IDLE, null);
    }

    /**
     * Whether the own activity was last set by {@link #reset()}.
     */
    private boolean startedBySelf;

    public boolean isStartedBySelf() {
        return this.startedBySelf;
    }

    private void applyOwnActivity(DocumentActivity activity, PageProgress detail) {
        // Only the own slot changes; it is shown only while the external activity is not working.
        this.ownActivity = requireActivity(activity);
        this.ownDetail = detail;
        refreshStatus();
    }

    private DocumentActivity ownActivity = DocumentActivity.IDLE, externalActivity = DocumentActivity.IDLE;

    private PageProgress ownDetail, externalDetail;

    public void startExternalActivity(DocumentActivity activity) {
        startExternalActivityWithDetail(activity, null);
    }

    public void startExternalActivityWithDetail(DocumentActivity activity, PageProgress detail) {
        // A working external activity hides the own one; once it stops working, the own activity
        // shows again.
        this.externalActivity = requireActivity(activity);
        this.externalDetail = detail;
        refreshStatus();
    }

    /**
     * Shows the external activity while it is working, the own one otherwise.
     */
    private void refreshStatus() {
        boolean external = this.externalActivity.isWorking();
        DocumentActivity current = external ? this.externalActivity : this.ownActivity;
        PageProgress currentDetail = external ? this.externalDetail : this.ownDetail;
        // Activity, detail and text are set in that order, so a listener on statusText sees the
        // matching activity already set.
        this.activity.set(current);
        this.detail.set(currentDetail);
        this.statusText.set(describeStatus(current, currentDetail));
    }

    private static String describeStatus(DocumentActivity activity, PageProgress detail) {
        // An activity that is not working shows an empty status even when a detail is given.
        if (!activity.isWorking()) {
            return "";
        }
        // Example: label "Loading" with progress "3/10" gives "Loading 3/10"; with an empty or
        // absent detail, just "Loading".
        String position = (detail == null) ? "" : detail.progressText();
        return position.isEmpty() ? activity.getLabel() : (activity.getLabel() + " " + position);
    }

    /**
     * Checks whether the current activity is specified.
     *
     * @param activity the activity to validate.
     * @return the activity specified.
     * @throws NullPointerException if the activity is null.
     */
    private static DocumentActivity requireActivity(DocumentActivity activity) {
        return Objects.requireNonNull(activity, "the editor is always doing something, even if that is nothing");
    }

    public StringProperty statusTextProperty() {
        return this.statusText;
    }

    public BooleanProperty busyProperty() {
        return this.busy;
    }

    /**
     * Whether the editor locked itself; {@code busy} is set while it is locked or the history is
     * blocked (see {@link #updateBusy()}).
     */
    private boolean locked;

    /**
     * Locks or unlocks the editor.
     *
     * @param value whether the editor is locked.
     */
    public void setLocked(boolean value) {
        this.locked = value;
        updateBusy();
    }

    private void updateBusy() {
        // Busy is derived, so it must be recomputed whenever the lock or the history block
        // changes.
        this.busy.set(this.locked || this.historyBlocked.get());
    }

    public record Snapshot(DocumentActivity activity, PageProgress detail, boolean locked) {
    }

    /**
     * The state the editor owns: its own activity, its detail and its lock.
     */
    public Snapshot snapshot() {
        // Only the own state is captured; the external activity and the history block are left
        // out.
        return new Snapshot(this.ownActivity, this.ownDetail, this.locked);
    }

    public void restore(Snapshot snapshot) {
        // The lock is restored first so busy is correct before the activity is published;
        // restoring also clears startedBySelf.
        setLocked(snapshot.locked());
        startActivityWithDetail(snapshot.activity(), snapshot.detail());
    }

    public void setHistoryBlocked(boolean value) {
        // Setting the flag also updates busy, which feeds canEncode and isEditable.
        this.historyBlocked.set(value);
        updateBusy();
    }

    public boolean isArchiving() {
        return this.externalActivity == DocumentActivity.ARCHIVING;
    }

    /** Whether a masked copy is being saved. */
    public boolean isSaving() {
        return this.externalActivity == DocumentActivity.SAVING;
    }

    public ReadOnlyBooleanProperty historyBlockedProperty() {
        return this.historyBlocked;
    }

    /**
     * Gets whether the history is blocked.
     *
     * @return {@code true} when the history is blocked.
     */
    public boolean isHistoryBlocked() {
        return this.historyBlocked.get();
    }

    /**
     * Whether the document can be edited: the history is not blocked and the editor is not
     * blocking.
     */
    public boolean isEditable() {
        return !this.historyBlocked.get() && !this.blockingBinding.get();
    }

    /**
     * Gets the binding that tells whether the editor is blocking.
     */
    public BooleanBinding blockingBinding() {
        return this.blockingBinding;
    }

    /**
     * Gets the current value of the blocking binding.
     */
    public boolean isBlocking() {
        return this.blockingBinding.get();
    }

    public ReadOnlyBooleanProperty suspended() {
        return this.suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended.set(suspended);
    }

    /**
     * Gets a value stating whether the editor is modified.
     *
     * @return a value stating whether the editor is modified.
     */
    public ReadOnlyBooleanProperty modified() {
        return this.modified;
    }

    /**
     * Gets whether the editor is modified.
     *
     * @return whether the editor is modified.
     */
    public boolean isModified() {
        return this.modified.get();
    }

    /**
     * Sets whether the editor is modified.
     *
     * @param modified whether the editor is modified.
     */
    public void setModified(boolean modified) {
        this.modified.set(modified);
    }

    public ReadOnlyBooleanProperty finished() {
        return this.finished;
    }

    public boolean isFinished() {
        return this.finished.get();
    }

    public void setFinished(boolean value) {
        this.finished.set(value);
    }

    public BooleanProperty exporting() {
        return this.exporting;
    }

    public void setExporting(boolean value) {
        this.exporting.set(value);
    }

    public BooleanProperty approved() {
        return this.approved;
    }

    public void setApproved(boolean value) {
        this.approved.set(value);
    }

    public BooleanProperty selected() {
        return this.selected;
    }

    public void setSelected(boolean value) {
        this.selected.set(value);
    }

    public boolean isSelected() {
        return this.selected.get();
    }

    public BooleanProperty loading() {
        return this.loading;
    }

    public void setLoading(boolean value) {
        this.loading.set(value);
    }

    public boolean isLoading() {
        return this.loading.get();
    }

    public ReadOnlyBooleanProperty ready() {
        return this.ready;
    }

    public void setReady(boolean value) {
        this.ready.set(value);
    }

    public boolean isReady() {
        return this.ready.get();
    }

    public ReadOnlyBooleanProperty enabled() {
        return this.enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled.set(value);
    }

    public boolean isEnabled() {
        return this.enabled.get();
    }
}
