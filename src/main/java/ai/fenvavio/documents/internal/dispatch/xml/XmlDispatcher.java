/*
 * Drives a StAX reader over one package part per read call, passing start, end and text events to
 * the handler the cursor resolves, and acts as the ConversionContext those handlers call back
 * into. Part-scoped states and the placement stack restart at each read, while session states last
 * until closeSession runs their after-hooks. When a handler calls finish, its element's depth is
 * recorded, and any child element or non-text event before that element ends stops the read as
 * damaged. Handler calls run inside ExceptionTranslator.run, and parse and I/O failures become a
 * damaged ReadStop.
 */
package ai.fenvavio.documents.internal.dispatch.xml;

import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.ElementPlacement;
import ai.fenvavio.documents.format.handler.PackageReader;
import ai.fenvavio.documents.format.handler.StateKey;
import ai.fenvavio.documents.internal.xmlstate.XmlCursor;
import ai.fenvavio.documents.internal.readguard.ExceptionTranslator;
import ai.fenvavio.documents.internal.readguard.ReadGuard;
import ai.fenvavio.documents.internal.dispatch.HandlerRegistry;
import ai.fenvavio.documents.internal.read.ReadStop;
import ai.fenvavio.documents.internal.xml.XmlStreamUtil;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.BlockSource;
import ai.fenvavio.documents.model.BlockWriter;
import ai.fenvavio.documents.model.ModelBuilder;
import ai.fenvavio.documents.model.Position;
import ai.fenvavio.documents.model.SilentExit;
import ai.fenvavio.documents.read.ReadRefusal;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Streams the XML parts of a package through the handlers that the {@link HandlerRegistry}
 * resolves for each element, and is the context those handlers work against.
 */
final class XmlDispatcher implements ConversionContext {

    /** Handler resolution handed to each part's cursor. */
    private final HandlerRegistry resolver;

    /**
     * Model the handlers write into; skipped and inherited elements are also counted here.
     */
    private final ModelBuilder document;

    /**
     * Opens parts and supplies the XML factory; handlers receive it as their PackageReader, and
     * markConsumed calls its finish on every event.
     */
    private final ai.fenvavio.documents.internal.scan.PackageReader streams;

    /**
     * Builds the exception that reportRefusal throws.
     */
    private final ReadGuard failures;

    /**
     * Placements by depth: {@code valueStack[cursor.getDepth()]} belongs to the current element;
     * a new element starts with its parent's placement.
     */
    private final ElementPlacement[] valueStack = new ElementPlacement[257];

    /**
     * Part-scoped states, cleared at the start of every {@link #read}.
     */
    private final Map<StateKey<?>, Object> documentValues = new LinkedHashMap<>();

    /**
     * States kept across parts; their after-hooks run in {@link #closeSession}.
     */
    private final Map<StateKey<?>, Object> sessionValues = new LinkedHashMap<>();

    /** Position/namespace cursor for the current part; set at the start of every {@link #read}. */
    private XmlCursor cursor;

    /** Depth at which a handler asked for no child elements; 0 when none did. */
    private int depth;

    XmlDispatcher(final HandlerRegistry resolver, final ModelBuilder document, final ai.fenvavio.documents.internal.scan.PackageReader streams,
        final ReadGuard failures) {
        this.resolver = resolver;
        this.document = document;
        this.streams = streams;
        this.failures = failures;
    }

    /**
     * Walks one part, then runs every part-scoped state that is a {@link ConversionContext.BeforeHook},
     * each in its own error scope.
     */
    void read(final String partPath, final String rootNs) {
        // Slot 0 lies above the root, so the root element starts with no placement.
        valueStack[0] = ElementPlacement.none();
        // States from the previous part are dropped, so this part's before-hooks see only the
        // states created while walking it.
        documentValues.clear();
        try (final InputStream in = this.streams.openPart(partPath)) {
            final XMLStreamReader reader = this.streams.xmlFactory().createXMLStreamReader(in);
            this.cursor = new XmlCursor(reader, partPath, this.resolver, rootNs);
            processEvents(reader);
            reader.close();
        } catch (final XMLStreamException | IOException e) {
            // Malformed XML and I/O failures alike end the read with the damaged refusal.
            throw new ReadStop(StandardReadRefusal.DAMAGED);
        }
        // Hooks run only after the whole part is walked, in the order their states were first
        // created.
        documentValues.values().stream()
            .filter(ConversionContext.BeforeHook.class::isInstance).map(ConversionContext.BeforeHook.class::cast)
            .forEach(h -> ExceptionTranslator.run("A handler", () -> h.run(this)));
    }

    /**
     * After the last part, runs every kept state that is a {@link ConversionContext.AfterHook}, in
     * creation order and each in its own error scope.
     */
    void closeSession() {
        valueStack[0] = ElementPlacement.none();
        // Iterates over a copy, so a hook may create further session states without disturbing the
        // loop; states created this way are not run.
        List.copyOf(sessionValues.values()).stream()
            .filter(ConversionContext.AfterHook.class::isInstance).map(ConversionContext.AfterHook.class::cast)
            .forEach(h -> ExceptionTranslator.run("A handler", () -> h.run(this)));
    }

    private void processEvents(final XMLStreamReader reader) throws XMLStreamException {
        while (reader.hasNext()) {
            switch (reader.next()) {
                case XMLStreamConstants.START_ELEMENT -> handleStartElement();
                case XMLStreamConstants.END_ELEMENT -> handleEndElement();
                // A DTD anywhere in the part refuses it as damaged.
                case XMLStreamConstants.DTD -> throw new ReadStop(StandardReadRefusal.DAMAGED);
                // Every other event goes to handleText, which decides whether it is text.
                default -> handleText(reader, reader.getEventType());
            }
        }
    }

    private void handleText(final XMLStreamReader reader, final int eventType) {
        // Every event counts as consumed, whether it is text or not.
        markConsumed();
        final boolean text = XmlStreamUtil.isTextToken(eventType);
        // Inside an element whose handler called finish, only text is allowed; comments and other
        // non-text events stop the read.
        if (this.depth > 0 && !text) {
            throw new ReadStop(StandardReadRefusal.DAMAGED);
        }
        if (text) {
            // Text reaches the current frame's handler if the cursor has one; otherwise it is
            // dropped.
            this.cursor.currentFrame().ifPresent(f -> dispatchText(f, reader.getText()));
        }
    }

    private void dispatchText(final ElementHandler f, final String text) {
        ExceptionTranslator.run("A handler", () -> f.onText(text, this));
    }

    private void handleStartElement() {
        markConsumed();
        // A child element that opens after its ancestor's handler called finish is treated as
        // damaged input.
        if (this.depth > 0) {
            throw new ReadStop(StandardReadRefusal.DAMAGED);
        }
        this.cursor.push();
        // The new element starts from a copy of its parent's placement; setPlacement replaces only
        // this slot, so the parent's slot stays unchanged.
        this.valueStack[this.cursor.getDepth()] = this.valueStack[this.cursor.getDepth() - 1];
        final XmlCursor.Step step = this.cursor.step();
        ExceptionTranslator.run("A handler", () -> dispatchStart(step));
    }

    private void dispatchStart(final XmlCursor.Step step) {
        final ElementInfo element = this.cursor.metadata();
        switch (step) {
            case XmlCursor.Step.Found(final ElementHandler handler) ->
                handler.apply(element, this);
            case XmlCursor.Step.Inherited(final ElementHandler handler) -> {
                // The element has no handler of its own but an ancestor has one, so it is counted
                // and then passed to that handler's afterElement.
                this.document.countSilentExit(SilentExit.ELEMENT_HANDED_TO_ANCESTOR);
                handler.afterElement(element, this);
            }
            case XmlCursor.Step.Absent absent ->
                this.document.countSilentExit(SilentExit.ELEMENT_SKIPPED);
        }
    }

    private void handleEndElement() {
        // The matched handler sees the closing element's attributes before the frame is popped.
        this.cursor.matchedFrame().ifPresent(
            handler -> ExceptionTranslator.run("A handler", () -> handler.beforeElement(this.cursor.attributes(), this)));
        // Closing the element that called finish lifts the restriction; this check must come
        // before pop, because finish recorded this element's depth.
        if (this.cursor.getDepth() == this.depth) {
            this.depth = 0;
        }
        this.cursor.pop();
    }

    @Override
    public void finish() {
        // From now until this element ends, child elements and non-text events stop the read.
        this.depth = this.cursor.getDepth();
    }

    @Override
    public ModelBuilder currentModel() {
        return this.document;
    }

    @Override
    public PackageReader packageReader() {
        return this.streams;
    }

    @Override
    public void setPlacement(final ElementPlacement ltr) {
        // Merges into whatever this slot holds, either the parent's copy or an earlier call's
        // result; children started later inherit the merged value.
        this.valueStack[this.cursor.getDepth()] = ltr.mergeWith(this.valueStack[this.cursor.getDepth()]);
    }

    @Override
    public ElementPlacement currentPlacement() {
        return this.valueStack[this.cursor.getDepth()];
    }

    @Override
    public int blockIndex(final BlockKind kind, final ElementInfo element, final QName attrName) {
        // A missing attribute still yields a block, with empty text.
        final String value = element.attributeValue(attrName).orElse("");
        // QName.toString gives {namespace}local, or only the local name when there is no
        // namespace; the leftover search builds its attribute keys from this same string.
        final String attrLocal = attrName.toString();
        final BlockWriter block = this.document.openBlock(kind,
            BlockSource.atRanged(element.value(), element.position(), attrLocal));
        // A single range at offset 0 of the attribute covers the whole value.
        block.addRange(new Position.InXmlAttribute(element.value(), element.position(), attrLocal, 0));
        block.appendText(value);
        block.close();
        return block.startIndex();
    }

    @Override
    public <T> T getOrCreateState(final StateKey<T> key, final Supplier<T> factory) {
        // Returns one instance per key per part; the factory runs only on the first request since
        // read last cleared the map, and the cast is unchecked.
        return (T)this.documentValues.computeIfAbsent(key, k -> factory.get());
    }

    @Override
    public <T> T getOrCreateScoped(final StateKey<T> key, final Supplier<T> factory) {
        // Same lookup, but the instance lasts across parts until closeSession.
        return (T)this.sessionValues.computeIfAbsent(key, k -> factory.get());
    }

    @Override
    public void exitSilently(final SilentExit reason) {
        this.document.countSilentExit(reason);
    }

    @Override
    public void reportRefusal(final ReadRefusal reason) {
        // Throws the guard's stop, so this never returns normally.
        throw this.failures.stopFor(reason);
    }

    @Override
    public void markConsumed() {
        this.streams.finish();
    }

}
