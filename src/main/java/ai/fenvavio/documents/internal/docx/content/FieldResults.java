package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.MemberList;
import ai.fenvavio.documents.model.Range;

import java.util.ArrayList;
import java.util.List;

/** Collection of field result output, refs, links and argument spans. */
final class FieldResults {
    /** A link queued by a nested field, resolved through the argument spans it was fed. */
    record PendingLink(String name, MemberList.Member anchor, List<Range> spans) {}

    /** Ranges whose refs are added to the model directly. */
    final List<Range> textRanges = new ArrayList<>();
    /** Whether a merged field was computed or held a computed field. */
    boolean hidden;
    /** Flag carried up from merged fields. */
    boolean nested;
    /** Ranges whose refs become result refs. */
    final List<Range> argumentRanges = new ArrayList<>();
    /** Block indices attached to the field's block. */
    final List<Integer> anchorIds = new ArrayList<>();
    /** Refs resolved from the argument ranges and carried up from merged fields. */
    final List<DocumentModel.OrdinalRange> resultRefs = new ArrayList<>();
    /** Refs carried up from merged fields. */
    final List<DocumentModel.OrdinalRange> extraRefs = new ArrayList<>();
    /** Ranges fed while this field enclosed another. */
    final List<Range> argumentSpans = new ArrayList<>();
    /** Links queued by nested fields. */
    final List<PendingLink> pendingLinks = new ArrayList<>();
    /** Whether a merged field keeps its text. */
    boolean linked;

    /**
     * Records a fed range on a field and on the fields around it.
     *
     * @param state  the field receiving the text
     * @param list  the fields enclosing it
     * @param range  the fed range
     */
    static void propagateRange(FieldState state, List<FieldState> list, Range range) {
        // The receiving field gets the range as an argument, every enclosing field as an argument
        // span.
        appendRange(state.handlingTracker.argumentRanges, range);
        list.forEach(other -> appendRange(other.handlingTracker.argumentSpans, range));
        // The range is kept as text when any enclosing field keeps its text.
        if (list.stream().anyMatch(FieldState::keepsText)) {
            appendRange(state.handlingTracker.textRanges, range);
        }
    }

    /** Appends a range, merging it with the previous one when they touch. */
    private static void appendRange(List<Range> list, Range range) {
        // Touching ranges merge, so 0 to 3 followed by 3 to 5 becomes 0 to 5; a gap keeps them
        // apart.
        if (!list.isEmpty() && list.getLast().end() == range.start()) {
            list.add(new Range(list.removeLast().start(), range.end()));
        } else {
            list.add(range);
        }
    }

    /** Whether a non-separator character of the text ranges lies outside every argument of the code. */
    static boolean hasLiteralOutsideArguments(FieldState state, FieldCode code) {
        List arguments = code.getArguments();
        int i = 0;
        for (Range span : state.handlingTracker.textRanges) {
            for (int pos = span.start(); pos < span.end(); pos++) {
                if (!FieldCode.isSeparator(state.text.charAt(pos))) {
                    // Arguments and text ranges both run in order of position, so the argument
                    // index only moves forward over all text ranges.
                    for (; i < arguments.size() && ((Range) arguments.get(i)).end() <= pos; i++) {
                    }
                    // A position past every argument, or before the next one, lies outside all
                    // arguments.
                    if (i == arguments.size() || ((Range) arguments.get(i)).start() > pos) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Carries the output of one field into another: flags, anchors and refs.
     *
     * @param source  the field whose output is carried
     * @param target  the field receiving it
     */
    static void mergeInto(FieldState source, FieldState target) {
        FieldResults results = target.handlingTracker;
        // A computed code hides the target as well as a hidden result carried from deeper fields.
        results.hidden |= source.requireCode().isComputed() || source.handlingTracker.hidden;
        results.linked |= source.keepsText();
        results.nested |= source.handlingTracker.nested;
        source.resultPart.ifPresent(part -> results.anchorIds.add(part.ordinal()));
        results.anchorIds.addAll(source.handlingTracker.anchorIds);
        results.resultRefs.addAll(source.handlingTracker.resultRefs);
        results.extraRefs.addAll(source.handlingTracker.extraRefs);
    }

    /** Resolves the collected ranges and pending links into refs through the field code. */
    static void writeResults(FieldState state, FieldCode code, MemberList.Member member, ConversionContext conv) {
        FieldResults results = state.handlingTracker;
        for (Range span : results.argumentRanges) {
            // The context is reset before each resolution so no earlier state carries into it.
            conv.markConsumed();
            resolveRefs(code, member, span).forEach(ref -> results.resultRefs.add(ref));
        }
        for (Range span : results.textRanges) {
            conv.markConsumed();
            resolveRefs(code, member, span).forEach(conv.currentModel()::addRange);
        }
        for (PendingLink link : results.pendingLinks) {
            conv.markConsumed();
            // No resolvable reference, no link.
            List<DocumentModel.OrdinalRange> refs = link.spans().stream().flatMap(span -> resolveRefs(code, member, span).stream()).toList();
            // A link is added only when its spans resolve to at least one ref; then it joins the
            // anchor with every ref.
            if (!refs.isEmpty()) {
                conv.currentModel().link(link.name(), link.anchor());
                refs.forEach(ref -> conv.currentModel().link(link.name(), toAnchor(ref)));
            }
        }
    }

    /** Queues a link on the parent for an arguments field that was fed argument spans. */
    static void recordArgumentLink(FieldState state, MemberList.Member member) {
        FieldCode code = state.requireCode();
        // Only argument fields take part, and computed ones only when they are formulas.
        boolean live = code.getHandling() == FieldCode.Handling.ARGUMENTS && (!code.isComputed() || code.isFormula());
        if (live && !state.handlingTracker.argumentSpans.isEmpty()) {
            // Only a nested field can reach here; a field without a parent fails with orElseThrow.
            state.parent.orElseThrow().handlingTracker.pendingLinks.add(new PendingLink(state.key(), member, List.copyOf(state.handlingTracker.argumentSpans)));
        }
    }

    /** Writes the field's refs, anchors and result members to the model. */
    static void writeFieldOutput(FieldState state, MemberList.Member member, List<DocumentModel.OrdinalRange> list, ConversionContext conv) {
        FieldResults results = state.handlingTracker;
        if (state.inArguments) {
            // The given list is copied so the caller's list is not changed.
            List<DocumentModel.OrdinalRange> refs = new ArrayList<>(list);
            refs.addAll(results.resultRefs);
            BlockListAdder.addBlocks(member.ordinal(), refs, conv);
        }
        // Anchors are attached inside arguments or when the field is dirty.
        if (state.inArguments || state.dirty) {
            results.anchorIds.forEach(anchorId -> conv.currentModel().addSpan(anchorId, member.ordinal()));
        }
        // Only a field whose separate marker passed records a result, with its member first, then
        // carried and resolved refs.
        if (state.separated) {
            conv.currentModel().linkAndRecord(state.key(), member);
            List<DocumentModel.OrdinalRange> recorded = new ArrayList<>(list);
            recorded.addAll(results.extraRefs);
            recorded.addAll(results.resultRefs);
            recorded.forEach(ref -> conv.currentModel().linkAndRecord(state.key(), toAnchor(ref)));
        }
    }

    /** Resolves the code's arguments within a range into refs on the member's block. */
    private static List<DocumentModel.OrdinalRange> resolveRefs(FieldCode code, MemberList.Member member, Range range) {
        return code.argumentsIn(range).stream().map(span -> new DocumentModel.OrdinalRange(member.ordinal(), span)).toList();
    }

    /** Turns a ref back into a member on its block. */
    private static MemberList.Member toAnchor(DocumentModel.OrdinalRange ref) {
        return new MemberList.Member(ref.ordinal(), ref.range());
    }
}
