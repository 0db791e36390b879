package ai.fenvavio.documents.model;

import ai.fenvavio.documents.exception.MaskingException;
import ai.fenvavio.documents.internal.store.ModelStore;
import ai.fenvavio.documents.look.DocumentLook;
import ai.fenvavio.documents.look.RunStyle;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.RandomAccess;
import java.util.Set;

/**
 * The code-facing view of one document: blocks, text units, runs, the look,
 * pagination and the annotations laid over them as properties, links,
 * indexes and tags.
 */
public final class DocumentModel {

    private final Loaded data;
    private final ModelKey info;

    DocumentModel(Loaded data, ModelKey info) {
        this.data = data;
        this.info = info;
    }

    /** The number of blocks. */
    public int blockCount() {
        return data.store().idCount();
    }

    /** The block at an ordinal. */
    public Block getBlock(int ordinal) {
        if (ordinal < 0 || ordinal >= blockCount()) {
            throw new MaskingException("No block with this ordinal");
        }
        // Each call builds a new Block view over the store, so two calls give different objects
        // for one ordinal.
        return new Block(ordinal, new CharSequenceView(data.store(), ordinal, textSourceOrDefault()), this);
    }

    /** All blocks in document order. */
    public List<Block> blocks() {
        // The list is a live view; its size and elements come from blockCount and getBlock on each
        // access.
        return new BlockList();
    }

    private final class BlockList extends AbstractList<Block> implements RandomAccess {
        @Override
        public Block get(int index) {
            return getBlock(index);
        }

        @Override
        public int size() {
            return blockCount();
        }
    }

    /** The number of text units: blocks and block copies. */
    public int textUnitCount() {
        // Copies number after every block, so copy k has text unit ordinal blockCount() + k.
        return blockCount() + data.textStore().idCount();
    }

    /** The text unit at an ordinal: blocks first, then the copies. */
    public TextSegment getTextUnit(int ordinal) {
        if (ordinal < 0 || ordinal >= textUnitCount()) {
            throw new MaskingException("No text unit with this number");
        }
        // With 5 blocks, ordinal 7 is copy 2 of the text store.
        return ordinal < blockCount() ? getBlock(ordinal) : blockCopy(ordinal - blockCount());
    }

    private BlockCopy blockCopy(int ordinal) {
        return new BlockCopy(blockCount() + ordinal,
                new CharSequenceView(data.textStore(), ordinal, textSourceOrDefault()));
    }

    /**
     * The copies listed for a block; an empty list when it has none.
     */
    List<BlockCopy> unitsOfBlock(int blockOrdinal) {
        final int[] ordinals = data.unitsByBlock().get(blockOrdinal);
        // Blocks with no copies have no map entry, and get an empty list.
        if (ordinals == null) {
            return List.of();
        }
        final List<BlockCopy> copies = new ArrayList<>(ordinals.length);
        for (final int ordinal : ordinals) {
            copies.add(blockCopy(ordinal));
        }
        return copies;
    }

    /** The styled runs of a block. */
    public List<StyledRange> getRuns(int blockOrdinal) {
        if (blockOrdinal < 0 || blockOrdinal >= blockCount()) {
            throw new MaskingException("No block with this ordinal");
        }
        final ModelStore store = data.store();
        final List<StyledRange> runs = new ArrayList<>();
        // Each child node between blockStart and blockEnd is one run; its size and length give the
        // range, and its flags index runStyles.
        for (int child = store.blockStart(blockOrdinal); child < store.blockEnd(blockOrdinal); child++) {
            runs.add(new StyledRange(
                    new Range(store.sizeOf(child), store.lengthOf(child)),
                    data.options().runStyles().get(store.flagsOf(child))));
        }
        return runs;
    }

    /** The document look. */
    public DocumentLook getLook() {
        return data.options().look();
    }

    /** Page breaks. */
    public List<PageBreak> getPagination() {
        return data.options().pagination().pageBreaks();
    }

    /** The page fields. */
    public List<PageField> getPageFields() {
        return data.options().pagination().pageFields();
    }

    /** The per-file properties. */
    public Map<String, String> getProperties() {
        return data.options().annotations().properties();
    }

    /** The linked ranges of each block. */
    public Map<Integer, List<OrdinalRange>> getLinks() {
        return data.options().annotations().links();
    }

    /** The index groups. */
    public Map<Integer, List<Integer>> getIndexes() {
        return data.options().annotations().indexes();
    }

    /** The tags. */
    public Set<String> getTags() {
        return data.options().annotations().tags();
    }

    /**
     * Whether a block is metadata, either by the handling of its kind or by a metadata flag.
     */
    public boolean isMetadata(int blockOrdinal) {
        final Block block = getBlock(blockOrdinal);
        // Either source is enough; the flags include the tag matches AnnotationBuilder found at
        // build time.
        return data.rules().handling(block.getKind()).isMetadata()
                || data.options().annotations().metadataFlags().get(blockOrdinal);
    }

    /** The index as ordinals. */
    public List<Integer> getOrdinals() {
        return data.options().index().ordinals();
    }

    /** The index as ranges. */
    public List<OrdinalRange> getOrdinalRanges() {
        return data.options().index().ordinalRanges();
    }

    /** The root block ids. */
    public List<Integer> getRootIds() {
        return data.options().rootIds();
    }

    /** The member lists of the model. */
    public List<MemberList> getParagraphs() {
        return data.options().paragraphs();
    }

    /**
     * The member lists a block belongs to.
     * @param blockOrdinal the block
     * @return the lists; empty when there are none
     */
    public List<MemberList> getParagraphsOf(int blockOrdinal) {
        return data.options().paragraphsOf().getOrDefault(blockOrdinal, List.of());
    }

    /**
     * The stored address of a block.
     * @param blockOrdinal the block
     * @return the address for {@link #rootOf}, or empty when the block has none
     */
    public Optional<StoredAddress> findFieldOf(int blockOrdinal) {
        return Optional.ofNullable(data.options().fields().get(blockOrdinal));
    }

    /**
     * The blocks grouped under the block's stored address, or the block alone when it has none.
     * @param rootId the block ordinal
     * @return the ordinals
     */
    public List<Integer> rootOf(int rootId) {
        final StoredAddress address = data.options().fields().get(rootId);
        // A block without a stored address is its own group of one.
        return address == null ? List.of(rootId) : data.options().rootsByKey().get(address.value());
    }

    /** The rules that decide how each block kind is handled. */
    public BlockRules getBlockRules() {
        return data.rules();
    }

    /** What this model was built from. */
    public ModelKey getInfo() {
        return info;
    }

    /** The parser version this model was loaded from. */
    public int getVersion() {
        return info.version();
    }

    /** The SHA-256 digest of the input bytes this model was loaded from. */
    public Sha256Digest getSourceDigest() {
        return info.digest();
    }

    /** The read configurations this model was parsed with. */
    public Set<ModelOption> getOptions() {
        return info.options();
    }

    /**
     * Whether this model is marked complete.
     */
    public boolean isComplete() {
        return data.options().complete();
    }

    /** The encoding of the source text, if one was given. */
    public Optional<TextSource> getTextSource() {
        return data.textSource();
    }

    /** Whether page breaks were extracted. */
    public boolean hasPages() {
        return data.options().hasPages();
    }

    /** How often each silent exit fired while loading. */
    public SilentExitCounts getSilentExits() {
        return data.options().silentExits();
    }

    private TextSource textSourceOrDefault() {
        // Blocks view their text against the file's text source, or the default source when
        // none was given.
        return data.textSource().orElseGet(TextSource::defaultInstance);
    }

    @Override
    public String toString() {
        return "DocumentModel[" + info.format() + ", " + blockCount() + " blocks]";
    }

    /**
     * A loaded model, a builder's handoff to the public view. Not part of the public contract.
     */
    record Loaded(
            BlockRules rules,
            ModelStore store,
            ModelStore textStore,
            Map<Integer, int[]> unitsByBlock,
            Optional<TextSource> textSource,
            Options options) {
    }

    /**
     * What the builders assemble before the model freezes. Not part of the public
     * contract.
     */
    record Options(
            boolean complete,
            DocumentLook look,
            List<Integer> rootIds,
            List<MemberList> paragraphs,
            Map<Integer, List<MemberList>> paragraphsOf,
            Map<Integer, StoredAddress> fields,
            Map<String, List<Integer>> rootsByKey,
            SilentExitCounts silentExits,
            List<RunStyle> runStyles,
            Pagination pagination,
            Annotations annotations,
            Index index,
            boolean hasPages) {
    }

    /**
     * The per-file entities gathered across the walk. Not part of the public contract.
     */
    record Annotations(
            Map<String, String> properties,
            Map<Integer, List<OrdinalRange>> links,
            Map<Integer, List<Integer>> indexes,
            Set<String> tags,
            BitSet metadataFlags) {
    }

    /**
     * The index, as ordinals and as ranges. Not part of the public contract.
     */
    record Index(List<Integer> ordinals, List<OrdinalRange> ordinalRanges) {
    }

    /**
     * A reference to a block, over a range of that block's text.
     *
     * @param ordinal the block the reference points to
     * @param range   the range within that block
     */
    public record OrdinalRange(int ordinal, Range range) {

        public OrdinalRange {
            Objects.requireNonNull(range, "range");
        }

        /** A reference to a block from a start to its end. */
        public static OrdinalRange of(int ordinal, int start) {
            // Integer.MAX_VALUE stands for the end of the block, whatever its length.
            return new OrdinalRange(ordinal, new Range(start, Integer.MAX_VALUE));
        }
    }

    /**
     * Pagination extracted from a read: page breaks and the positioned page
     * fields. Not part of the public contract.
     */
    record Pagination(
            List<PageBreak> pageBreaks,
            List<PageField> pageFields) {
    }
}
