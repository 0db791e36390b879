package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.model.BlockRef;
import ai.fenvavio.documents.model.MemberList;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * One field being read: its flat instruction text with the elements it came from, its parsed
 * code once known, where its result starts, and the flags and results gathered for it.
 */
final class FieldState {

    /**
     * Where a piece of the flat instruction came from.
     *
     * @param pos    the position of the element holding the piece
     * @param offset where the piece starts in the flat instruction
     * @param simple whether the piece is the instruction attribute of a simple field
     */
    record FieldSegment(int pos, int offset, boolean simple) {}

    /** The pieces of the instruction, in reading order. */
    final List<FieldSegment> segments = new ArrayList<>();
    /** The flat instruction text. */
    final StringBuilder text = new StringBuilder();
    /** The part the field starts in. */
    final String name;
    /** The position of the element that starts the field. */
    final int depth;
    /** Whether instruction text opened this field on its own. */
    final boolean nested;
    /** The innermost enclosing field whose code was not parsed when this one began. */
    Optional<FieldState> parent = Optional.empty();
    /** The parsed code, once the instruction is complete. */
    Optional<FieldCode> code = Optional.empty();
    /** Whether the field is a link target. */
    boolean dirty;
    /** Whether the field's result is recorded separately. */
    boolean separated;
    /** Whether the field's output goes with its arguments. */
    boolean inArguments;
    /** Whether a nested field began before this field's code was parsed. */
    boolean resultStarted;
    /** The block made of the field's instruction, once written. */
    Optional<MemberList.Member> resultPart = Optional.empty();
    /** Where the field's result starts in the model. */
    Optional<BlockRef> resultModel = Optional.empty();
    /** What merged and nested fields carried into this one. */
    final FieldResults handlingTracker = new FieldResults();
    /** Whether the instruction read before a nested field ends on its text. */
    final WhitespaceTracker argumentTracker = new WhitespaceTracker();

    /**
     * The part name and start position together identify the element that ends the field (see
     * isSameDepth), so both are fixed here and never change.
     */
    FieldState(ElementInfo element, boolean nested) {
        this.name = element.value();
        this.depth = element.position();
        this.nested = nested;
    }

    /** The key the field's links and results are recorded under. */
    String key() {
        // Built only from final fields, so a field's key is the same from construction on.
        return FieldKeys.key(name, depth);
    }

    boolean isTopLevel() {
        // A field stays top level until a parent is set; parent starts empty.
        return parent.isEmpty();
    }

    boolean hasCode() {
        return code.isPresent();
    }

    FieldCode requireCode() {
        // Throws NoSuchElementException while the instruction is still unparsed.
        return code.orElseThrow();
    }

    /** Whether the field shows its text as written rather than computing it. */
    boolean keepsText() {
        // An unparsed field gives false here and in skipsResult, so before parsing it neither
        // keeps nor skips text.
        return code.filter(parsed -> !parsed.isComputed()).isPresent();
    }

    /** Whether the field's result is computed, so the text written for it is not its own. */
    boolean skipsResult() {
        // hasCode is tested first so requireCode cannot throw; a hidden result from merged or
        // nested fields skips even a field that is not computed.
        return hasCode() && (requireCode().isComputed() || handlingTracker.hidden);
    }

    /** Whether the element ends the field this one started with. */
    boolean isSameDepth(ElementInfo element) {
        // Both position and part must match, so an element at the same position in another part
        // does not end the field.
        return element.position() == depth && element.value().equals(name);
    }

    /** Whether the field's result is made of its arguments. */
    boolean isArgumentsOnly() {
        // An unparsed field is not arguments-only.
        return code.filter(parsed -> parsed.getHandling() == FieldCode.Handling.ARGUMENTS).isPresent();
    }

    /** Appends instruction text; until a nested field begins it also feeds the argument check. */
    void appendText(String chars) {
        text.append(chars);
        // Once a nested field has begun, text still reaches the flat instruction but no longer
        // feeds the argument check.
        if (!resultStarted) {
            argumentTracker.feed(chars);
        }
    }
}
