/*
 * Gives element handlers their view of one part's save. The document, plan and metadata choice
 * come from the save setup, and the part's index entry answers lookups by element position.
 * Handler state is kept in scoped bindings tied to the cursor's depth. Edits recorded while one
 * start tag is handled wait in a counter until the caller either commits them to the part's output
 * or discards them. The caller then calls pushStep at each element end to release the state bound
 * at that depth.
 */
package ai.fenvavio.documents.internal.leftover;

import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.SaveContext;
import ai.fenvavio.documents.format.handler.StateKey;
import ai.fenvavio.documents.internal.notice.FormatCounter;
import ai.fenvavio.documents.internal.notice.NoticeCounts;
import ai.fenvavio.documents.internal.xmlstate.XmlCursor;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.plan.MaskPlan;
import ai.fenvavio.documents.plan.NamedCode;
import ai.fenvavio.documents.save.MetadataChoice;

import java.util.List;
import java.util.Optional;

/** The handlers' view of one part's save: read-stage lookups plus a per-element scratch layer. */
final class HandlerContext implements SaveContext {

    private final SaveMerger.SaveSetup saveSetup;
    private final ElementIndex.IndexEntry indexes;

    private final XmlCursor cursor;
    /**
     * Bindings made through setState carry the cursor depth at the time of the call, so pushStep
     * can release them when that element ends.
     */
    private final ScopedBindings buffer = new ScopedBindings();
    private final NoticeCounts output = new NoticeCounts();
    /**
     * Holds only the current start tag's edits, which commit or discard then clears.
     */
    private final FormatCounter eventSink;

    HandlerContext(SaveMerger.SaveSetup saveSetup, ElementIndex.IndexEntry indexes, XmlCursor cursor) {
        this.saveSetup = saveSetup;
        this.indexes = indexes;
        this.cursor = cursor;
        this.eventSink = new FormatCounter(saveSetup.options());
    }

    /** Releases state bound at this depth, at an element's end. */
    void pushStep(int depth) {
        buffer.releaseThrough(depth);
    }

    @Override
    public DocumentModel document() {
        return saveSetup.document();
    }

    @Override
    public MaskPlan plan() {
        return saveSetup.plan();
    }

    @Override
    public MetadataChoice metadata() {
        return saveSetup.choice();
    }

    @Override
    public List<Integer> entryIndices(ElementInfo info) {
        var ascending =
                indexes.steps().getOrDefault(info.position(), List.<Integer>of());
        // Returns an unmodifiable copy, so a handler's list is not the index's own list; a
        // position with no indexed block gives an empty list.
        return List.copyOf(ascending);
    }

    @Override
    public boolean isChanged(ElementInfo info) {
        // True only at positions where some block's copy had a page entry, as recorded by the
        // element index.
        return indexes.retained().contains(info.position());
    }

    @Override
    public <T> void setState(StateKey<T> key, T value) {
        buffer.bindScoped(key, value, cursor.getDepth());
    }

    @Override
    public <T> void setScopedState(StateKey<T> key, T value) {
        // Binds with no depth attached, unlike setState.
        buffer.bindUnscoped(key, value);
    }

    @Override
    public void removeState(StateKey<?> key) {
        buffer.unbindLatest(key);
    }

    @Override
    public <T> Optional<T> findState(StateKey<T> key) {
        return buffer.current(key);
    }

    @Override
    public void recordEdit(NamedCode code) {
        eventSink.count(code);
    }

    /** Keeps the events recorded during the current start tag's handling. */
    void commit() {
        // Merging before clearing keeps these edits, and the next start tag's count then starts
        // from zero.
        output.mergeFrom(eventSink.getCounts());
        eventSink.clear();
    }

    /** Discards the events recorded during the current start tag's handling. */
    void discard() {
        eventSink.clear();
    }

    /** The edits the handlers reported while writing this part. */
    NoticeCounts getOutput() {
        return output;
    }
}
