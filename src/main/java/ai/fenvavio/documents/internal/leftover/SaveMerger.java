package ai.fenvavio.documents.internal.leftover;

import ai.fenvavio.documents.exception.MaskingException;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.XmlChange;
import ai.fenvavio.documents.internal.notice.NoticeCounts;
import ai.fenvavio.documents.internal.read.ReadStop;
import ai.fenvavio.documents.internal.text.GraphemeBreaker;
import ai.fenvavio.documents.internal.readguard.ExceptionTranslator;
import ai.fenvavio.documents.internal.scan.PackageReader;
import ai.fenvavio.documents.internal.xmlstate.XmlCursor;
import ai.fenvavio.documents.internal.xml.XmlStreamUtil;
import ai.fenvavio.documents.internal.xml.XmlWriter;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.SilentExit;
import ai.fenvavio.documents.plan.PlanCountedCodes;
import ai.fenvavio.documents.save.MetadataChoice;

import java.io.IOException;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/** Saves one part: streams its XML out, applying masks and handler changes. */
final class SaveMerger {

    private static final String lostStepMessage = "A save lost step with its read at element ";

    private final ReadSetup readSetup;
    private final XmlCursor cursor;
    private final XMLStreamReader reader;
    private final XmlWriter writer;
    private final Map<SilentExit, Long> exitCounts = new EnumMap<>(SilentExit.class);
    private final HandlerContext context;
    private final NamespaceScope namespaces = new NamespaceScope();
    private final Set<Integer> handledSteps;
    private final MaskTable.MaskSource masker;
    private int skipDepth;
    private int maskDepth;
    private MaskedWriter maskWriter;
    private Optional<String> replacement = Optional.empty();
    private boolean changed;

    /** The read-stage state a save needs. */
    record ReadSetup(
            SaveSetup saveSetup,
            MaskTable masks,
            ElementIndex index,
            PackageReader planner,
            GraphemeBreaker metadataWriter,
            BooleanSupplier cancelled) {}

    /** The per-part inputs to a save: the document, its masks, and the save options. */
    record SaveSetup(
            DocumentModel document,
            ai.fenvavio.documents.plan.MaskPlan plan,
            MetadataChoice choice,
            PlanCountedCodes options,
            Set<QName> preservedAttributes) {}

    SaveMerger(ReadSetup readSetup, XmlCursor cursor, XmlWriter writer) {
        var partName = cursor.getPartName();
        this.readSetup = readSetup;
        this.cursor = cursor;
        this.reader = cursor.getReader();
        this.writer = writer;
        this.masker = readSetup.masks().forPart(partName);
        this.handledSteps = readSetup.planner().indicesOf(partName);
        this.context =
                new HandlerContext(readSetup.saveSetup(), readSetup.index().lookup(partName), cursor);
    }

    /** True if this part was changed, is masked, or holds a handled step. */
    boolean hasPending() {
        // A part with nothing changed, no masker and no handled step can be left as read; any one
        // of the three means it must be rewritten.
        return changed || masker != null || !handledSteps.isEmpty();
    }

    /** How often each silent exit happened. */
    Map<SilentExit, Long> getExitCounts() {
        return exitCounts;
    }

    /** The edits the handlers reported while writing this part. */
    NoticeCounts getOutput() {
        return context.getOutput();
    }

    /** Streams the part out, then rejects a lost step. */
    void process() throws XMLStreamException, IOException {
        // The masker is begun before any event so that its missed-mask check in checkSteps covers
        // the whole part.
        if (masker != null) {
            masker.begin();
        }
        XmlStreamUtil.writeDeclaration(reader, writer);
        while (reader.hasNext()) {
            var event = reader.next();
            switch (event) {
                case XMLStreamConstants.START_ELEMENT -> handleStartElement();
                case XMLStreamConstants.END_ELEMENT -> handleEndElement();
                default -> handleEvent(event);
            }
        }
        // The check runs after the last event, when the cursor level is the count of start tags
        // read, so a step or mask still pending past that level was never reached.
        checkSteps();
        writer.flush();
    }

    /** Throws if a mask or a handled step was not reached. */
    private void checkSteps() {
        var level = cursor.getLevel();
        var maskPendingPast = masker != null && masker.hasMissed(level);
        var stepPastEnd =
                handledSteps.stream().anyMatch(step -> step < 0 || step > level);
        if (maskPendingPast || stepPastEnd) {
            throw mismatchError();
        }
    }

    private MaskingException mismatchError() {
        return new MaskingException(lostStepMessage + cursor.getLevel());
    }

    /** Stops the save if the read was cancelled. */
    private void checkNotStopped() {
        ReadStop.checkCancelled(readSetup.cancelled());
    }

    /** Writes text outside masked elements, and feeds a masked element's text through its masker. */
    private void handleEvent(int event) throws IOException {
        checkNotStopped();
        // Nothing inside a dropped or skipped element is written or checked.
        if (skipDepth > 0) {
            return; // inside a skipped element
        }
        if (maskDepth == 0) {
            if (XmlStreamUtil.isTextToken(event)) {
                writer.writeText(reader.getText());
            } else {
                // Outside masked content a non-text event other than a tag goes through this check
                // rather than being written.
                XmlStreamUtil.checkTokenType(event);
            }
        } else if (replacement.isEmpty()
                && !(XmlStreamUtil.isTextToken(event) && maskWriter.feed(reader.getText()))) {
            throw mismatchError();
        }
    }

    /** Dispatches a start tag: skipped, copied raw, or handed to its handler. */
    private void handleStartElement() throws IOException {
        checkNotStopped();
        // The cursor is pushed and the depth mark cleared before the skip check, so depths stay
        // balanced with the pops in handleEndElement even for skipped elements.
        cursor.push();
        namespaces.deactivate(cursor.getDepth());
        if (skipDepth > 0) {
            return; // inside a skipped element
        }
        if (maskDepth > 0) {
            beginSkip();
            return;
        }
        // An element at a handled step is dropped without asking any handler.
        if (handledSteps.contains(cursor.getLevel())) {
            skipElement();
            return;
        }
        var step = cursor.step();
        var change =
                ExceptionTranslator.call("A handler", () -> applyHandler(step));
        var committed =
                switch (change) {
                    case XmlChange.DropChange ignored -> {
                        skipElement();
                        yield true;
                    }
                    case XmlChange.KeepChange ignored -> {
                        copyElement();
                        yield true;
                    }
                    case XmlChange.ElementChange elementChange ->
                            processStartTag(elementChange);
                };
        // Events the handler recorded are kept only when its change was at least partly written;
        // otherwise they are thrown away so the counts match the output.
        if (committed) {
            context.commit();
        } else {
            context.discard();
        }
    }

    /**
     * Skips an element inside masked content, which only replacement text may stand in for.
     *
     * @throws MaskingException on an illegal mask.
     */
    private void beginSkip() {
        // A child element under masked text is only allowed when replacement text discards the
        // whole content.
        if (replacement.isEmpty()) {
            throw mismatchError();
        }
        // Remembering the depth lets handleEndElement find this element's own end tag.
        skipDepth = cursor.getDepth();
    }

    /** Asks the element's handler, or an ancestor's, for the change to make. */
    private XmlChange applyHandler(XmlCursor.Step step) {
        var info = cursor.metadata();
        return switch (step) {
            case XmlCursor.Step.Found(ElementHandler handler) ->
                    handler.buildChange(info, context);
            case XmlCursor.Step.Inherited(ElementHandler handler) -> {
                countExit(SilentExit.ELEMENT_HANDED_TO_ANCESTOR);
                yield handler.rewriteChange(info, context);
            }
            case XmlCursor.Step.Absent ignored -> {
                countExit(SilentExit.ELEMENT_COPIED_UNREAD);
                yield XmlChange.EMPTY;
            }
        };
    }

    /** Counts one silent exit. */
    private void countExit(SilentExit exit) {
        exitCounts.merge(exit, 1L, Long::sum);
    }

    /** Skips the element entirely (handler drop): nothing is written. */
    private void skipElement() {
        // The element's end tag clears skipDepth once the cursor returns to this depth.
        skipDepth = cursor.getDepth();
        changed = true;
    }

    /** Keeps the element as read; masks inside it must still verify (handler keep). */
    private void copyElement() {
        // The element is written as read, so its namespace bindings are recorded for any edited
        // start tag written inside it.
        namespaces.activate(reader, cursor.getDepth());
        changed = true;
        prepareMasker(getMatches(), Optional.empty());
    }

    private List<MaskTable.MaskMatch> getMatches() {
        // Without a masker for this part there are no masks to match.
        return masker == null ? List.of() : masker.matchesAt(cursor.getLevel());
    }

    /**
     * Writes a handler-edited start tag and primes the masker.
     *
     * @throws MaskingException on an illegal mask.
     */
    private boolean processStartTag(XmlChange.ElementChange change) throws IOException {
        // An identity merge counts no edit; only a real change marks it.
        changed |= !change.isEmptyChange();
        var matches = getMatches();
        XmlStreamUtil.writeStartTag(reader, writer);
        // Bindings of copied ancestors are redeclared here, since an edited start tag may
        // otherwise lose prefixes declared on those ancestors.
        namespaces.restoreBindings(reader, cursor.getDepth(), writer);
        var written = processAttributes(change, matches);
        var readMasks = matches.stream().filter(MaskTable::isText).toList();
        // Replacement text is set aside when a mask that writes output lies in the element's text.
        var textReplaced = change.text().isPresent() && setAsideChanges(readMasks);
        if (textReplaced) {
            written++;
        }
        // Set-aside replacement text leaves the masks to run over the source text instead.
        prepareMasker(matches, textReplaced ? Optional.empty() : change.text());
        // Commits unless every change the handler made was set aside.
        var total = change.attributes().size() + (change.text().isPresent() ? 1 : 0);
        // For example, with two attribute changes and replacement text, total is 3; the tag
        // commits unless all 3 were set aside, and a change with no edits always commits.
        return total == 0 || written < total;
    }

    /** Sets a change aside when masks that write output overlap it, and counts it. */
    private boolean setAsideChanges(List<MaskTable.MaskMatch> overlapping) {
        // Read-only masks write nothing of their own, so only a writing mask blocks a handler
        // change.
        var set = overlapping.stream().anyMatch(match -> !match.readOnly());
        if (set) {
            countExit(SilentExit.HANDLER_CHANGE_SET_ASIDE);
        }
        return set;
    }

    /** Arms the masker for a start tag's content, or stores the text that replaces it. */
    private void prepareMasker(List<MaskTable.MaskMatch> matches, Optional<String> replacementText) {
        var inThisElement = matches.stream().filter(MaskTable::isText).toList();
        this.replacement = replacementText;
        // The masker is armed only when there is replacement text or a text mask, so maskDepth
        // stays 0 for plain elements.
        if (replacement.isPresent() || !inThisElement.isEmpty()) {
            maskWriter = newMasker(inThisElement, writer::writeText);
            maskDepth = cursor.getDepth();
        }
    }

    private MaskedWriter newMasker(List<MaskTable.MaskMatch> matches, MaskedWriter.Sink sink) {
        return new MaskedWriter(
                readSetup.saveSetup(),
                new ai.fenvavio.documents.internal.text.MaskedWriter(
                        readSetup.metadataWriter(),
                        readSetup.saveSetup().plan().maskEnd()),
                matches,
                sink);
    }

    /** Writes the attributes a start tag carries, in read order, before any the handler adds. */
    private int processAttributes(XmlChange.ElementChange change, List<MaskTable.MaskMatch> maskedHere)
            throws IOException {
        var planAttrs = change.attributes();
        var written = new HashSet<QName>();
        var changedValues = 0;
        var masksSeen = 0;
        for (var i = 0; i < reader.getAttributeCount(); i++) {
            var attr = reader.getAttributeName(i);
            // Every source attribute is noted, including preserved ones, so
            // writeRemainingAttributes never writes them a second time.
            written.add(attr);
            var overlapping = matchingAttributeMasks(attr, maskedHere);
            masksSeen += overlapping.size();
            // A preserved attribute is left out of the output entirely; a writing mask on it is an
            // error.
            if (readSetup.saveSetup().preservedAttributes().contains(attr)) {
                rejectMaskedAttributes(overlapping);
                continue;
            }
            var valueChanged =
                    planAttrs.containsKey(attr) && setAsideChanges(overlapping);
            if (valueChanged) {
                changedValues++;
            }
            // A handler's value wins unless set aside; an empty value drops the attribute.
            // Otherwise the source value is written after its masks are applied.
            var override =
                    planAttrs.containsKey(attr) && !valueChanged
                            ? planAttrs.get(attr)
                            : Optional.of(
                                    maskText(
                                            reader.getAttributeValue(i),
                                            overlapping));
            if (override.isPresent()) {
                writer.writeAttribute(
                        XmlStreamUtil.qualify(reader.getAttributePrefix(i), attr.getLocalPart()),
                        override.get());
            }
        }
        // Each attribute mask must have matched exactly one source attribute on this tag.
        checkAttributeCount(masksSeen, maskedHere);
        writeRemainingAttributes(planAttrs, written);
        return changedValues;
    }

    /**
     * Rejects masks under an attribute the save leaves out.
     *
     * @throws MaskingException on an illegal mask.
     */
    private void rejectMaskedAttributes(List<MaskTable.MaskMatch> overlapping) {
        if (overlapping.stream().anyMatch(match -> !match.readOnly())) {
            throw new MaskingException(
                    "A mask is due in an attribute that leaves with the metadata");
        }
        changed = true;
    }

    /**
     * Writes the handler's attributes absent from the source, in a stable order.
     *
     * @throws java.io.IOException if the handler's output cannot be written.
     */
    private void writeRemainingAttributes(
            Map<QName, Optional<String>> planAttrs, Set<QName> written)
            throws IOException {
        if (planAttrs.isEmpty()) {
            return;
        }
        var added =
                planAttrs.keySet().stream()
                        .filter(name -> !written.contains(name) && planAttrs.get(name).isPresent())
                        .filter(name -> !readSetup.saveSetup().preservedAttributes().contains(name))
                        .sorted(Comparator.comparing(QName::toString))
                        .toList();
        for (var name : added) {
            writer.writeAttribute(
                    XmlStreamUtil.qualify(name.getPrefix(), name.getLocalPart()),
                    planAttrs.get(name).get());
        }
    }

    /** The masks covering one source attribute on the current start tag. */
    private List<MaskTable.MaskMatch> matchingAttributeMasks(QName attr, List<MaskTable.MaskMatch> maskedHere) {
        return maskedHere.stream()
                .filter(match -> !MaskTable.isText(match))
                .filter(match -> readSetup.masks().attributeName(match.attribute()).equals(attr.toString()))
                .toList();
    }

    /**
     * Maps the masks over one attribute value; read masks carry nothing out.
     *
     * @throws MaskingException on an illegal mask.
     */
    private String maskText(String value, List<MaskTable.MaskMatch> matches)
            throws IOException {
        if (matches.isEmpty()) {
            return value;
        }
        var out = new StringBuilder(value.length());
        var masker = newMasker(matches, out::append);
        // An attribute value is complete in one piece, so the masker is fed once and must finish
        // with every mask served.
        if (!masker.feed(value) || !masker.finish()) {
            throw mismatchError();
        }
        return out.toString();
    }

    /**
     * Throws unless every attribute mask found its attribute.
     *
     * @throws MaskingException on an illegal mask.
     */
    private void checkAttributeCount(int mapped, List<MaskTable.MaskMatch> maskedHere) {
        var expected = maskedHere.stream().filter(match -> !MaskTable.isText(match)).count();
        if (mapped != expected) {
            throw mismatchError(); // a mask lost its attribute between read and save
        }
    }

    /** Pops the depth stack, closing pending write masks on the way out. */
    private void handleEndElement() throws IOException {
        var depth = cursor.getDepth();
        if (skipDepth > 0) {
            // Only the skipped element's own end clears the skip; nested ends inside it just pop.
            if (depth == skipDepth) {
                skipDepth = 0;
                context.pushStep(depth);
            }
            cursor.pop();
            return;
        }
        // The masked element's end writes its replacement text or checks its masks before the end
        // tag goes out.
        if (depth == maskDepth) {
            flushPendingMask();
        }
        // A copied element's end tag is not written here; only its recorded bindings are dropped.
        if (namespaces.isActive(depth)) {
            namespaces.removeBindings(depth);
        } else {
            var name = cursor.getName();
            writer.endTag(XmlStreamUtil.qualify(name.getPrefix(), name.getLocalPart()));
        }
        context.pushStep(depth);
        cursor.pop();
    }

    /** Writes the replacement text, or verifies the masked content, at the element end. */
    private void flushPendingMask() throws IOException {
        // Cleared first so that a failing check leaves no masked state behind.
        maskDepth = 0;
        if (replacement.isPresent()) {
            writer.writeText(replacement.get());
        } else if (!maskWriter.finish()) {
            throw mismatchError();
        }
    }
}
