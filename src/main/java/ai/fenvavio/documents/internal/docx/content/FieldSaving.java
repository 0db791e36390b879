package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.internal.docx.shared.LinkKeys;
import ai.fenvavio.documents.internal.docx.shared.WordNames;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.SaveContext;
import ai.fenvavio.documents.format.handler.StateKey;
import ai.fenvavio.documents.format.handler.XmlChange;
import ai.fenvavio.documents.formats.docx.DocxNoticeCode;
import ai.fenvavio.documents.model.BlockKind;

import java.util.Optional;

/**
 * Edits field elements of a DOCX document being saved. A field without
 * entries is left unchanged. A field with entries is turned into plain text,
 * or has its link removed when one of its entries is a link target.
 */
final class FieldSaving {
    /**
     * The field's state lives from its begin marker to its end marker, so markers of one field see
     * the fate decided at its begin.
     */
    private static final StateKey<FieldEntry> fieldStateKey = StateKey.of("docx:field");
    /**
     * Present while a changed field's code is being dropped; a field begun inside it is gone with
     * it and any run properties there are kept.
     */
    private static final StateKey<Boolean> fieldCodeGoesKey = StateKey.of("docx:field-code-goes");

    /** How entries on the field are written back. */
    private enum Fate { KEPT, PLAIN_TEXT, LINK_REMOVED, GONE }

    /** State of one field, shared from its begin marker to its end marker. */
    private static final class FieldEntry {
        private final Fate fate;
        /** Whether the field's separate marker has passed. */
        private boolean separated;

        FieldEntry(Fate fate) { this.fate = fate; }

        /** Whether the field is changed and still between its begin and separate markers. */
        boolean isOpen() { return fate != Fate.KEPT && fate != Fate.GONE && !separated; }
    }

    private FieldSaving() {}

    /** Resolves the change for a field element, {@link XmlChange#EMPTY} for unmarked or kept fields. */
    static XmlChange change(ElementInfo info, SaveContext save) {
        if (info.qualifiedName().equals(DocxFieldHandler.FLD_SIMPLE)) {
            return handleFieldChar(info, save);
        }
        if (info.qualifiedName().equals(WordNames.wordQName("rPr"))) {
            // Changed while a field code is dropped or a changed field has not yet reached its separate marker.
            boolean present = findState(save).filter(state -> state.fate != Fate.KEPT && !state.separated).isPresent();
            return !hasFieldCodeGoes(save) && !present ? XmlChange.EMPTY : new XmlChange.KeepChange();
        }
        return handleFieldText(info, save);
    }

    /**
     * Decides what becomes of a field: gone inside a dropped field code, kept
     * without entries, otherwise plain text or with its link removed.
     */
    private static Fate decideFate(ElementInfo info, SaveContext save) {
        // A field inside a dropped field code goes with it.
        if (hasFieldCodeGoes(save)) {
            return Fate.GONE;
        }
        if (!save.hasSurvivingEntries(info)) {
            return Fate.KEPT;
        }
        // One link target among the entries is enough to remove the link instead of turning the
        // field into plain text.
        return save.entryIndices(info).stream().anyMatch(index -> save.document().getBlock(index.intValue()).getKind() == BlockKind.LINK_TARGET) ? Fate.LINK_REMOVED : Fate.PLAIN_TEXT;
    }

    /**
     * Handles a field that comes as a single element.
     *
     * @return a drop change for fields rewritten to plain text, {@link XmlChange#EMPTY} for fields left unchanged
     */
    private static XmlChange handleFieldChar(ElementInfo info, SaveContext save) {
        Fate fate = decideFate(info, save);
        // A field nested in a dropped code is kept as an element here, because the enclosing code
        // already takes it away.
        if (fate == Fate.GONE) {
            return new XmlChange.KeepChange();
        }
        if (fate == Fate.KEPT) {
            return XmlChange.EMPTY;
        }
        if (fate == Fate.LINK_REMOVED) {
            // This is set as plain state, not scoped, so it is not tied to the marker scope of a
            // field made of several elements.
            save.setState(LinkKeys.linkRemovedKey, Boolean.TRUE);
        }
        addTextNotice(fate, info, save);
        return new XmlChange.DropChange();
    }

    /**
     * Records a notice when a field turns into plain text and the element is
     * not changed otherwise.
     */
    private static void addTextNotice(Fate fate, ElementInfo info, SaveContext save) {
        // An element already changed for another reason gets no extra notice.
        if (fate == Fate.PLAIN_TEXT && !save.isChanged(info)) {
            save.recordEdit(DocxNoticeCode.FIELDS_TURNED_INTO_TEXT);
        }
    }

    /**
     * Handles the markers and the other parts of a field made of several
     * elements.
     *
     * @return the part's change
     */
    private static XmlChange handleFieldText(ElementInfo info, SaveContext save) {
        // A part without a type attribute counts as neither begin, separate nor end, and only gets
        // the shared fate.
        String type = info.attributeValue(DocxFieldHandler.FLD_CHAR_TYPE).orElse("");
        if (type.equals("begin")) {
            return beginField(info, save);
        }
        // The fate was decided at the begin marker and is shared through the state.
        Fate fate = findState(save).map(state -> state.fate).orElse(Fate.KEPT);
        findState(save).ifPresent(state -> {
            boolean isEnd = type.equals("end");
            // Only the field that opened the dropped code, still before its separate marker, ends
            // that state at its separate or end marker.
            if (state.isOpen() && (isEnd || type.equals("separate"))) {
                save.removeState(fieldCodeGoesKey);
            }
            state.separated |= type.equals("separate");
            if (isEnd) {
                saveState(state, save);
            }
        });
        return fate == Fate.KEPT ? XmlChange.EMPTY : new XmlChange.KeepChange();
    }

    /**
     * Decides the fate at the begin marker and shares it with the rest of the
     * field.
     */
    private static XmlChange beginField(ElementInfo info, SaveContext save) {
        FieldEntry state = new FieldEntry(decideFate(info, save));
        save.setScopedState(fieldStateKey, state);
        // Kept and gone fields never mark the code as dropped, so nesting inside them changes
        // nothing.
        if (state.isOpen()) {
            save.setScopedState(fieldCodeGoesKey, Boolean.TRUE);
        }
        if (state.fate == Fate.LINK_REMOVED) {
            save.setScopedState(LinkKeys.linkRemovedKey, Boolean.TRUE);
        }
        addTextNotice(state.fate, info, save);
        return state.fate == Fate.KEPT ? XmlChange.EMPTY : new XmlChange.KeepChange();
    }

    /**
     * Removes the field's state once its end marker passes.
     */
    private static void saveState(FieldEntry state, SaveContext save) {
        // The link state is cleared only for a field that set it, so the link state of an outer
        // field survives.
        save.removeState(fieldStateKey);
        if (state.fate == Fate.LINK_REMOVED) {
            save.removeState(LinkKeys.linkRemovedKey);
        }
    }

    private static Optional<FieldEntry> findState(SaveContext save) {
        return save.findState(fieldStateKey);
    }

    private static boolean hasFieldCodeGoes(SaveContext save) {
        return save.findState(fieldCodeGoesKey).isPresent();
    }
}
