/*
 * Interprets Word fields while a part is converted: every element reaches apply, which sends
 * instruction text, simple fields and everything else (treated as field characters) down separate
 * paths. Per-part bookkeeping lives in a PartFields object stored in the context, holding the
 * stack of open fields, the field currently receiving instruction text and the block ordinals
 * already taken by field results. Instruction text collects through onText and is parsed once in
 * resolveField, which either reports a stored-value refusal or builds a result member with its
 * links and bookmark. Finishing a field, at a fldChar end or a fldSimple close, then records page
 * fields, missing-block ranges and off-page entries.
 */
package ai.fenvavio.documents.internal.docx.content;

import static ai.fenvavio.documents.internal.docx.shared.WordNames.wordQName;

import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.SaveContext;
import ai.fenvavio.documents.format.handler.StateKey;
import ai.fenvavio.documents.format.handler.XmlChange;
import ai.fenvavio.documents.look.OffPage;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.BlockRef;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.MemberList;
import ai.fenvavio.documents.model.PageField;
import ai.fenvavio.documents.model.Range;
import ai.fenvavio.documents.model.SilentExit;
import ai.fenvavio.documents.model.StoredAddress;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.IntStream;

import javax.xml.namespace.QName;

/**
 * Interprets Word fields — flat {@code fldSimple} and nested {@code fldChar}/{@code
 * instrText} sequences — and writes their results to the model or refuses them as
 * stored values.
 */
public final class DocxFieldHandler implements ElementHandler {

    /** Complex-field control element. */
    public static final QName FLD_CHAR = wordQName("fldChar");
    /** The text carrying a complex field's instruction. */
    public static final QName INSTR_TEXT = wordQName("instrText");
    /** A flat (simple) field. */
    public static final QName FLD_SIMPLE = wordQName("fldSimple");

    /**
     * The fldChar attribute selecting begin, separate or end; any other value, including a missing
     * one, is skipped by handleFldChar.
     */
    static final QName FLD_CHAR_TYPE = wordQName("fldCharType");
    static final String BEGIN_TYPE = "begin";
    static final String SEPARATE_TYPE = "separate";
    static final String END_TYPE = "end";
    /**
     * Simple fields read their instruction from the attribute named by
     * FieldResultBuilder.INSTR_NAME.
     */
    private static final QName VAL_ATTR = FieldResultBuilder.INSTR_NAME;
    /** Nesting depth at which the part is reported as damaged. */
    static final int MAX_NESTING = 256;

    /** The block kind field results default to. */
    private final BlockKind defaultKind;
    /**
     * Each conversion context gets its own PartFields under this key, created on first use by
     * stateOf.
     */
    private final StateKey<PartFields> FIELDS_KEY = StateKey.of("fields of the part");

    /**
     * Field bookkeeping for one part; as a BeforeHook, its run resolves whatever fields are still
     * open when the context invokes it.
     */
    private final class PartFields implements ConversionContext.BeforeHook {
        /**
         * The innermost open field is on top; streams over this deque run from innermost to
         * outermost.
         */
        private final Deque<FieldState> openFields = new ArrayDeque<>();
        /**
         * Ordinals added by emitField, so that missingPageNumbers leaves blocks already holding a
         * field result out of its ranges.
         */
        private final Set<Integer> usedPageIndexes = new HashSet<>();
        /** The field whose instruction text is being read, if any. */
        private FieldState currentField;

        /** Open fields above the one receiving instruction text, and where that text started. */
        private List<FieldState> pendingFields = List.of();
        /**
         * The current field's text length when its instruction text began, so closeFieldResult
         * propagates only the range added since then.
         */
        private int pendingStart;

        @Override
        public void run(ConversionContext context) {
            // Popping from the top resolves inner fields first, so each merges into its parent
            // before the parent is resolved.
            while (!openFields.isEmpty()) {
                resolveField(openFields.pop(), context);
            }
        }

        private void pushField(FieldState field, ConversionContext context) {
            // The size is checked before the push, so the push that would exceed MAX_NESTING open
            // fields reports DAMAGED; the field is pushed in either case.
            if (openFields.size() == MAX_NESTING) {
                context.reportRefusal(StandardReadRefusal.DAMAGED);
            }
            openFields.push(field);
        }
    }

    public DocxFieldHandler(BlockKind defaultKind) {
        this.defaultKind = defaultKind;
    }

    /** Matches every element. */
    @Override
    public boolean matches(ElementInfo element) {
        // Every element reaches apply, and anything other than instrText or fldSimple is handled
        // as a fldChar; without a fldCharType it counts as an unknown type and is skipped.
        return true;
    }

    private PartFields stateOf(ConversionContext context) {
        return context.getOrCreateState(FIELDS_KEY, PartFields::new);
    }

    @Override
    public void apply(ElementInfo element, ConversionContext context) {
        PartFields state = stateOf(context);
        // Dispatches on the element's qualified name; anything that is neither instrText nor
        // fldSimple goes to the field-character path.
        if (element.qualifiedName().equals(INSTR_TEXT)) {
            beginInstrText(element, context, state);
        } else if (element.qualifiedName().equals(FLD_SIMPLE)) {
            beginSimpleField(element, context, state);
        } else {
            handleFldChar(element, context, state);
        }
    }

    private static void beginInstrText(ElementInfo element, ConversionContext context, PartFields state) {
        context.finish();
        // Targets the innermost open field whose code is not yet parsed; when there is none, a
        // field built from this instrText element is pushed and used instead.
        Optional<FieldState> optionalOpenField = findOpenField(state);
        if (optionalOpenField.isEmpty()) {
            state.pushField(new FieldState(element, true), context);
            optionalOpenField = Optional.of(state.openFields.peek());
        }
        FieldState openField = optionalOpenField.get();
        // Fields opened above the one that receives this instruction text.
        state.pendingFields = state.openFields.stream()
                .takeWhile(field -> field != openField)
                .toList();
        // Taken before this element's text arrives, so the range it adds runs from here to the
        // text's length when the element ends.
        state.pendingStart = openField.text.length();
        // Record where in the flat instruction the content lands.
        openField.segments.add(new FieldState.FieldSegment(element.position(), openField.text.length(), false));
        state.currentField = openField;
    }

    private static Optional<FieldState> findOpenField(PartFields state) {
        // Empty when no field is open or every open field already has code.
        return state.openFields.stream().filter(f -> !f.hasCode()).findFirst();
    }

    private static void closeFieldResult(PartFields state) {
        FieldState field = state.currentField;
        // Cleared first, so text arriving after the instruction element ends is no longer
        // appended.
        state.currentField = null;
        // Nothing is propagated without pending fields or when no text arrived; with pendingStart
        // 5 and a final length 12, the range 5 to 12 is passed on.
        if (state.pendingFields.isEmpty() || field.text.length() == state.pendingStart) {
            return;
        }
        FieldResults.propagateRange(field, state.pendingFields, new Range(state.pendingStart, field.text.length()));
    }

    @Override
    public void onText(String text, ConversionContext context) {
        PartFields state = stateOf(context);
        // Text outside an instruction element is ignored by this handler.
        if (state.currentField != null) {
            state.currentField.appendText(text);
        }
    }

    @Override
    public XmlChange buildChange(ElementInfo element, SaveContext save) {
        return FieldSaving.change(element, save);
    }

    @Override
    public void beforeElement(ElementInfo element, ConversionContext context) {
        PartFields state = stateOf(context);
        // beforeElement runs when an element's content ends, so this closes the instruction text
        // that apply opened.
        if (element.qualifiedName().equals(INSTR_TEXT)) {
            closeFieldResult(state);
            // A field that the instruction text opened on its own ends with it.
            if (state.openFields.peek().nested) {
                resolveField(state.openFields.pop(), context);
            }
        } else if (element.qualifiedName().equals(FLD_SIMPLE)) {
            endSimpleField(element, context, state);
        }
    }

    private void beginSimpleField(ElementInfo element, ConversionContext context, PartFields state) {
        // A simple field's whole instruction is in its attribute, so it is resolved at its start
        // and only then pushed, leaving endSimpleField to finish it.
        FieldState field = new FieldState(element, false);
        // An enclosing field without parsed code is marked as having started its result before
        // this field is attached to it as parent.
        markNested(state);
        field.parent = findOpenField(state);
        // A missing attribute yields an empty instruction.
        field.appendText(element.attributeValue(VAL_ATTR).orElse(""));
        // The segment starts at offset 0 because the attribute value is the field's first text.
        field.segments.add(new FieldState.FieldSegment(element.position(), 0, true));
        resolveField(field, context);
        // Read after resolving, so any block emitted for the result comes before the recorded
        // start.
        field.resultModel = context.currentModel().currentBlock();
        state.pushField(field, context);
    }

    private void endSimpleField(ElementInfo element, ConversionContext context, PartFields state) {
        // The end of a fldSimple that matches no open field is ignored.
        if (state.openFields.stream().noneMatch(field -> field.isSameDepth(element))) {
            return;
        }
        // A match below the top means inner fields are still open; DAMAGED is reported and the top
        // field is then popped and finished.
        if (!state.openFields.peek().isSameDepth(element)) {
            context.reportRefusal(StandardReadRefusal.DAMAGED);
        }
        finishField(state.openFields.pop(), context);
    }

    private void handleFldChar(ElementInfo element, ConversionContext context, PartFields state) {
        // A missing type becomes the empty string and, when fields are open, falls to the
        // unknown-type branch.
        String type = element.attributeValue(FLD_CHAR_TYPE).orElse("");
        if (type.equals(BEGIN_TYPE)) {
            markNested(state);
            FieldState field = new FieldState(element, false);
            field.parent = findOpenField(state);
            state.pushField(field, context);
        } else if (state.openFields.isEmpty()) {
            context.exitSilently(SilentExit.ELEMENT_SKIPPED);
        } else if (type.equals(SEPARATE_TYPE)) {
            // At separate the instruction is complete, so the innermost field is parsed now and
            // its result start recorded.
            FieldState field = state.openFields.peek();
            resolveField(field, context);
            field.resultModel = context.currentModel().currentBlock();
        } else if (type.equals(END_TYPE)) {
            finishField(state.openFields.pop(), context);
        } else {
            context.exitSilently(SilentExit.ELEMENT_SKIPPED); // unknown field character type
        }
    }

    private static void markNested(PartFields state) {
        // On an empty stack peek returns null, so nothing is marked.
        FieldState field = state.openFields.peek();
        if (field != null && !field.hasCode()) {
            field.resultStarted = true;
            field.argumentTracker.finish();
        }
    }

    private void resolveField(FieldState field, ConversionContext context) {
        // Each field is parsed at most once, so a later call from finishField or the hook neither
        // parses nor merges again.
        if (field.hasCode()) {
            return;
        }
        FieldCode code = FieldCode.parse(field.text.toString(), context::markConsumed);
        field.code = Optional.of(code);
        // A stored-value code, a completed argument tracker or a literal outside the arguments
        // each lead to the refusal, and nothing is emitted.
        if (code.getHandling() == FieldCode.Handling.STORED_VALUE
                || field.argumentTracker.isComplete()
                || FieldResults.hasLiteralOutsideArguments(field, code)) {
            context.reportRefusal(StandardReadRefusal.STORED_VALUE);
        } else {
            code.getPropertyName().ifPresent(name -> TypedProperties.of(context).addShown(name));
            setFieldFlags(field, code);
            // A result is emitted only when the code has arguments or setFieldFlags set
            // inArguments.
            if (!code.getArguments().isEmpty() || field.inArguments) {
                emitField(field, code, context);
            }
        }
        // Merging into the parent happens whether the field was refused or emitted.
        field.parent.ifPresent(parent -> FieldResults.mergeInto(field, parent));
    }

    private static void setFieldFlags(FieldState field, FieldCode code) {
        // A field counts as hidden when its code is computed or its tracker flagged hidden
        // content.
        boolean hidden = code.isComputed() || field.handlingTracker.hidden;
        // Only top-level fields can be separated; a top-level set-or-ask field whose result
        // already started is separated even when not hidden.
        field.separated = field.isTopLevel()
                && ((field.handlingTracker.nested && hidden)
                || (code.isSetOrAsk() && field.resultStarted));
        // For example, a top-level computed field with no nested content and not set-or-ask gets
        // separated false and inArguments true.
        field.inArguments = field.isTopLevel() && hidden && !field.separated;
    }

    private void emitField(FieldState field, FieldCode code, ConversionContext context) {
        // Only a hyperlink that neither is nested nor contains nested content becomes a link
        // target.
        boolean linkTarget = code.getHandling() == FieldCode.Handling.HYPERLINK
                && !field.nested
                && !field.handlingTracker.nested;
        field.dirty = linkTarget;
        Optional<MemberList.Member> optionalMember = FieldResultBuilder.buildFieldResult(
                field,
                code,
                linkTarget ? BlockKind.LINK_TARGET
                        : context.currentPlacement().getKind().orElse(defaultKind),
                context
        );
        // No member means nothing is recorded for this field.
        if (optionalMember.isEmpty()) {
            return;
        }
        MemberList.Member member = optionalMember.get();
        stateOf(context).usedPageIndexes.add(member.ordinal());
        // Document-property results are kept together in the model.
        if (code.isDocumentProperty()) {
            context.currentModel().markKeepTogether(member.ordinal());
        }
        field.resultPart = Optional.of(member);
        FieldResults.writeResults(field, code, member, context);
        // A link target stores its address on the member; any other hyperlink is linked under the
        // field's key.
        if (linkTarget) {
            context.currentModel().setAddress(
                    member.ordinal(),
                    new StoredAddress(fieldTarget(field, code), Optional.empty())
            );
        } else if (code.getHandling() == FieldCode.Handling.HYPERLINK) {
            context.currentModel().link(field.key(), member);
        }
        // Bookmarks the argument range within the member's block; orElseThrow expects relevant
        // text whenever a relevant argument is present.
        code.getRelevantArgument().ifPresent(argumentRange -> BookmarkHandler.addBookmark(
                code.getRelevantText().orElseThrow(),
                new MemberList.Member(member.ordinal(), argumentRange),
                context
        ));
    }

    /**
     * The field's link target: its primary text, else a key made from the field's name
     * and depth.
     */
    private static String fieldTarget(FieldState field, FieldCode code) {
        // The key is built only when the code has no primary text.
        return code.getPrimaryText()
                .orElse(FieldKeys.key(field.name, field.depth));
    }

    private void finishField(FieldState field, ConversionContext context) {
        resolveField(field, context);
        // Page fields, ranges and off-page entries are skipped entirely when the placement has
        // copies.
        if (!context.currentPlacement().hasCopies()) {
            emitPageFields(field, context);
        }
    }

    private void emitPageFields(FieldState field, ConversionContext context) {
        // start is where the result began, at separate or after a simple field resolved; end is
        // the current block now.
        Optional<BlockRef> start = field.resultModel;
        Optional<BlockRef> end = context.currentModel().currentBlock();
        // A nested field only passes block crossings on to its parent; a top-level field adds a
        // page field when its result starts and ends in the same block and its code has a kind.
        if (field.parent.isPresent()) {
            trackPageCrossing(field, start, end, context);
        } else if (start.isPresent() && end.isPresent() && start.get().ordinal() == end.get().ordinal()) {
            field.requireCode().getKind().ifPresent(kind -> context.currentModel().addPageField(
                    new PageField(start.get().ordinal(), SpanBuilder.spanOf(start.get(), end.get()), kind)));
        }
        if (field.skipsResult()) {
            // Only fields that skip their result add the uncovered blocks as ranges.
            missingPageNumbers(start, end, context).forEach(context.currentModel()::addRange);
        }
        // Off-page entries are written only for fields that emitted a member.
        field.resultPart.ifPresent(member -> emitPageOffset(field, member, end, context));
    }

    private void trackPageCrossing(FieldState field, Optional<BlockRef> start, Optional<BlockRef> end, ConversionContext context) {
        if (start.isEmpty() || end.isEmpty()) {
            return;
        }
        // Changed when the result spans blocks or advanced within one; from offset 4 to offset 9
        // in block 3 counts as changed.
        boolean changed = start.get().ordinal() != end.get().ordinal()
                || end.get().offset() > start.get().offset();
        if (changed) {
            // The caller checked that a parent exists, so orElseThrow does not throw here.
            FieldResults tracker = field.parent.orElseThrow().handlingTracker;
            tracker.nested = true;
            tracker.extraRefs.addAll(missingPageNumbers(start, end, context));
        }
    }

    private void emitPageOffset(FieldState field, MemberList.Member member, Optional<BlockRef> end, ConversionContext context) {
        Optional<BlockRef> start = field.resultModel;
        // The offset is the result's starting block ordinal, or empty when no start was recorded.
        OptionalInt offset = start.isPresent() ? OptionalInt.of(start.get().ordinal()) : OptionalInt.empty();
        context.currentModel().getLookBuilder().addOffPage(new OffPage(member.ordinal(), OffPage.Kind.FIELD_CODE, offset));
        // A nested field records an argument link and stops; only top-level fields write output
        // and crossing links.
        if (field.parent.isPresent()) {
            FieldResults.recordArgumentLink(field, member);
            return;
        }
        FieldResults.writeFieldOutput(field, member, missingPageNumbers(start, end, context), context);
        emitOffPageCrossing(field, member, end, context);
    }

    /**
     * Records the member of a top-level field whose result is its arguments only: a result
     * ending in another block adds it, one ending later in the same block sets it together
     * with the span between start and end.
     */
    private static void emitOffPageCrossing(FieldState field, MemberList.Member member, Optional<BlockRef> end, ConversionContext context) {
        Optional<BlockRef> start = field.resultModel;
        // Applies only to top-level fields with a recorded start whose result is arguments only
        // and that are not separated.
        if (start.isEmpty() || !field.isArgumentsOnly() || field.separated) {
            return;
        }
        // A missing end or a different block links the member alone; a later offset in the same
        // block also links the span, and an unchanged offset links nothing.
        if (end.isEmpty() || start.get().ordinal() != end.get().ordinal()) {
            context.currentModel().link(field.key(), member);
        } else if (end.get().offset() > start.get().offset()) {
            context.currentModel().link(field.key(), member);
            context.currentModel().link(field.key(),
                    new MemberList.Member(start.get().ordinal(), SpanBuilder.spanOf(start.get(), end.get())));
        }
    }

    /**
     * Spans of the blocks strictly between the field's start and end that no field result
     * has taken.
     */
    private List<DocumentModel.OrdinalRange> missingPageNumbers(Optional<BlockRef> start, Optional<BlockRef> end, ConversionContext context) {
        if (start.isEmpty() || end.isEmpty()) {
            return List.of();
        }
        Set<Integer> used = stateOf(context).usedPageIndexes;
        // Strictly between: from block 2 to block 6 this checks 3, 4 and 5, and with 4 used leaves
        // 3 and 5.
        List<Integer> missing = IntStream.range(start.get().ordinal() + 1, end.get().ordinal())
                .filter(ordinal -> !used.contains(ordinal))
                .boxed()
                .toList();
        // The remaining ordinals are turned into ranges by SpanBuilder together with the start and
        // end references.
        return SpanBuilder.spanBlocks(start, missing, end);
    }
}
