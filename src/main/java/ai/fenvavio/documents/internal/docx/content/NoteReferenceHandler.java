/*
 * Links footnote and endnote references to the blocks of the note they point at. apply handles two
 * kinds of element: a reference is recorded with the block and offset where it sits, while any
 * other element opens a note on a stack, together with the current block count. For non-reference
 * elements, beforeElement pops that note and stores its block span under a key made of part group,
 * note name and w:id. In run, the scoped NoteCollector matches each recorded reference to a stored
 * span and adds one note per key to the look builder.
 */
package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.internal.docx.shared.WordNames;
import ai.fenvavio.documents.internal.docx.shared.PackageRelationships;
import ai.fenvavio.documents.internal.docx.shared.ItemBlocks;
import ai.fenvavio.documents.internal.docx.shared.BorderParser;
import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.StateKey;
import ai.fenvavio.documents.look.BlockSpan;
import ai.fenvavio.documents.look.Notes;
import ai.fenvavio.documents.look.Point;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.BlockRef;
import ai.fenvavio.documents.model.SilentExit;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Išnašų ir galinių išnašų nuorodos: nuorodos vieta susiejama su pastabos blokais.
 */
public final class NoteReferenceHandler implements ElementHandler {

    /** {@code w:footnoteReference} elementas. */
    public static final QName footnoteReferenceName = WordNames.wordQName("footnoteReference");
    /** {@code w:endnoteReference} elementas. */
    public static final QName endnoteReferenceName = WordNames.wordQName("endnoteReference");
    /** {@code w:footnote} elementas. */
    public static final QName footnoteName = WordNames.wordQName("footnote");
    /** {@code w:endnote} elementas. */
    public static final QName endnoteName = WordNames.wordQName("endnote");

    private static final QName idName = WordNames.wordQName("id");
    private static final QName customMarkName = WordNames.wordQName("customMarkFollows");
    private static final Set<BlockKind> noteKinds = Set.of(BlockKind.FOOTNOTE, BlockKind.ENDNOTE);

    /**
     * Maps each reference name to its note element name, so a reference's key and its note's key
     * use the same noteType.
     */
    private static final Map<QName, QName> noteTypeMap =
            Map.of(
                    footnoteReferenceName, footnoteName,
                    endnoteReferenceName, endnoteName);

    /**
     * The collector lives in scoped storage, while the open-note stack lives in per-context state.
     */
    private final StateKey<NoteCollector> collectorKey = StateKey.of("notes found");
    private final StateKey<Deque<OpenNote>> openNotesKey = StateKey.of("open notes");

    /**
     * Pastabos raktas.
     *
     * @param notePart ar elementas yra pastabų dalyje
     * @param noteType pastabos elemento vardas
     * @param marker pastabos identifikatorius
     */
    private record NoteKey(boolean notePart, QName noteType, String marker) {}

    /**
     * Rasta pastabos nuoroda.
     *
     * @param key pastabos raktas
     * @param anchor nuorodos vieta
     * @param customMarkPresent ar nurodytas {@code w:customMarkFollows}
     */
    private record NoteEntry(NoteKey key, Point anchor, boolean customMarkPresent) {}

    /** Pabaigoje susieja rastas nuorodas su pastabų blokais. */
    private static final class NoteCollector implements ConversionContext.AfterHook {
        private final List<NoteEntry> entries = new ArrayList<>();
        /** Pastabų blokų intervalai. */
        private final Map<NoteKey, BlockSpan> spans = new HashMap<>();
        /** Pastabų dalių keliai. */
        private final Set<String> parts;

        private NoteCollector(Set<String> parts) {
            this.parts = parts;
        }

        /**
         * Keys match only when part group, note name and w:id all agree; a missing w:id becomes an
         * empty marker, so notes without ids share a key.
         */
        NoteKey keyFor(ElementInfo element, QName noteType) {
            return new NoteKey(
                    parts.contains(element.value()),
                    noteType,
                    element.attributeValue(idName).orElse(""));
        }

        @Override
        public void run(ConversionContext context) {
            Set<NoteKey> noted = new HashSet<>();
            for (NoteEntry entry : entries) {
                // A reference is skipped when its note produced no span, or when its anchor block
                // is not before the note's first block; for a note spanning blocks 10 to 12, an
                // anchor at block 4 is accepted but one at block 11 is not.
                BlockSpan span = spans.get(entry.key());
                // Nuoroda galioja tik tada, kai ji yra prieš pastabos blokus
                if (span == null || entry.anchor().blockOrdinal() >= span.start()) {
                    context.exitSilently(SilentExit.ELEMENT_SKIPPED);
                } else if (noted.add(entry.key())) {
                    context.currentModel()
                            .getLookBuilder()
                            .addNote(new Notes.Note(entry.anchor(), span, entry.customMarkPresent()));
                }
            }
        }
    }

    /**
     * Atidaryta pastaba.
     *
     * @param key pastabos raktas
     * @param firstBlock blokų skaičius pastabos pradžioje
     */
    private record OpenNote(NoteKey key, int firstBlock) {}

    @Override
    public boolean matches(ElementInfo element) {
        return true;
    }

    @Override
    public void apply(ElementInfo element, ConversionContext context) {
        // A null noteType means the element is not a reference, so it is treated as the start of a
        // note.
        QName noteType = noteTypeMap.get(element.qualifiedName());
        if (noteType != null) {
            recordNote(element, noteCollector(context).keyFor(element, noteType), context);
        } else {
            // firstBlock is the block count before the note's content, so blocks added for the
            // note come at or after it.
            openNotes(context)
                    .push(
                            new OpenNote(
                                    noteCollector(context).keyFor(element, element.qualifiedName()),
                                    context.currentModel().getBlockCount()));
        }
    }

    private void recordNote(ElementInfo element, NoteKey key, ConversionContext context) {
        // When the current placement has copies, the reference is ignored without any exit notice.
        if (context.currentPlacement().hasCopies()) {
            return;
        }
        // The anchor is the block currently being written; with none open, the reference cannot be
        // placed and is skipped.
        Optional<BlockRef> anchor = context.currentModel().currentBlock();
        if (anchor.isEmpty()) {
            context.exitSilently(SilentExit.ELEMENT_SKIPPED);
            return;
        }
        // customMarkFollows counts only when it is present and BorderParser.isEnabled accepts its
        // value.
        boolean customMarkPresent =
                element.attributeValue(customMarkName).isPresent()
                        && BorderParser.isEnabled(element.attributeValue(customMarkName));
        noteCollector(context)
                .entries
                .add(new NoteEntry(key, new Point(anchor.get().ordinal(), anchor.get().offset()), customMarkPresent));
    }

    @Override
    public void beforeElement(ElementInfo element, ConversionContext context) {
        // References open no note, so they must not pop the stack.
        if (noteTypeMap.containsKey(element.qualifiedName())) {
            return;
        }
        // Uždarant pastabą įrašomas jos blokų intervalas
        OpenNote open = openNotes(context).pop();
        // This pops the note pushed by apply; ArrayDeque.pop throws on an empty stack. lastBlock
        // is the last block written so far, and the span starts at the first FOOTNOTE or ENDNOTE
        // block that ItemBlocks finds from firstBlock.
        int lastBlock = context.currentModel().getBlockCount() - 1;
        OptionalInt first = ItemBlocks.firstBlockOfKind(context.currentModel(), open.firstBlock(), noteKinds);
        // putIfAbsent keeps the first span for a key; a later note with the same key, or a note
        // with no note block, is skipped silently.
        boolean spanLive =
                first.isPresent()
                        && noteCollector(context)
                                        .spans
                                        .putIfAbsent(
                                                open.key(), new BlockSpan(first.getAsInt(), lastBlock))
                                == null;
        if (!spanLive) {
            context.exitSilently(SilentExit.ELEMENT_SKIPPED);
        }
    }

    private NoteCollector noteCollector(ConversionContext context) {
        // The glossary-related part set is read once, when the collector is first created.
        return context.getOrCreateScoped(
                collectorKey,
                () -> new NoteCollector(PackageRelationships.glossaryRelatedParts(context.packageReader())));
    }

    private Deque<OpenNote> openNotes(ConversionContext context) {
        return context.getOrCreateState(openNotesKey, ArrayDeque::new);
    }
}
