package ai.fenvavio.documents.model;

import ai.fenvavio.documents.exception.MaskingException;
import ai.fenvavio.documents.internal.store.ModelCounters;
import ai.fenvavio.documents.internal.store.ModelStore;
import ai.fenvavio.documents.look.DocumentLook;
import ai.fenvavio.documents.look.RunStyle;
import ai.fenvavio.documents.model.DocumentModel.OrdinalRange;
import ai.fenvavio.documents.model.MemberList.Member;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * Collects the content of a {@link DocumentModel}.
 *
 * <p>One instance is single-use: open blocks and links, then call {@link #finish()} once.
 */
public final class ModelBuilder {

    private final BlockRules rules;
    private final ModelKey key;
    /** Shared by both stores and the annotation builder to check document-wide limits; each store keeps its own ordinals. */
    private final ModelCounters counters = new ModelCounters();
    private final ModelStore blockStore = new ModelStore(counters);
    private final ModelStore bodyStore = new ModelStore(counters);
    private final Map<Integer, List<Integer>> childBlocks = new HashMap<>();
    private final GroupMerger links = new GroupMerger();
    private final Map<Integer, StoredAddress> addresses = new HashMap<>();
    private final EnumMap<SilentExit, Long> silentExits = new EnumMap<>(SilentExit.class);
    private final List<RunStyle> styles = new ArrayList<>();
    private final Map<RunStyle, Integer> styleIndexes = new HashMap<>();
    private final Set<Integer> flagged = new TreeSet<>();
    private final AnnotationBuilder parts = new AnnotationBuilder(counters);
    private final Set<Integer> keepTogether = new TreeSet<>();
    private final List<OrdinalRange> ranges = new ArrayList<>();
    private TextSource encoding;
    private boolean encodingFixed;
    private boolean trusted;
    private boolean refused;
    private boolean finished;
    private int openBlocks;
    private int blockCount;
    /**
     * Top of the stack is the block that receives inserted text; body blocks are never pushed
     * here.
     */
    private final Deque<BlockWriter> openStack = new ArrayDeque<>();
    private final DocumentLook.Builder styleRegistry = new DocumentLook.Builder();
    private final List<PageBreak> pageBreaks = new ArrayList<>();
    private final List<PageField> pageFields = new ArrayList<>();

    /**
     * Starts an empty builder.
     *
     * @param key identifies the document the model is built from
     * @param rules how each block kind is handled
     */
    public ModelBuilder(ModelKey key, BlockRules rules) {
        this.key = Objects.requireNonNull(key, "key");
        this.rules = Objects.requireNonNull(rules, "rules");
    }

    /**
     * The options of this model's key.
     *
     * @return the model's options
     */
    public Set<ModelOption> getOptions() {
        return key.options();
    }

    /**
     * Records the file encoding; it is not marked fixed.
     *
     * @param fileEncoding the captured encoding
     */
    public void setFileEncoding(TextSource fileEncoding) {
        encoding = Objects.requireNonNull(fileEncoding, "fileEncoding");
        // Calling this after setFixedFileEncoding clears the fixed mark again.
        encodingFixed = false;
    }

    /**
     * Records the file encoding and marks it fixed.
     *
     * @param fileEncoding the captured encoding
     */
    public void setFixedFileEncoding(TextSource fileEncoding) {
        setFileEncoding(fileEncoding);
        encodingFixed = true;
    }

    /** Marks the model as trusted. */
    public void markTrusted() {
        trusted = true;
    }

    /**
     * Opens a block of the {@code kind} located at {@code locator}.
     *
     * @param kind the block's kind
     * @param locator where the block was found in the input
     * @return the writer that addresses this block's text
     */
    public BlockWriter openBlock(BlockKind kind, BlockSource locator) {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(locator, "locator");
        checkNotFinished();
        // A refused kind does not stop building; the block is still opened and only finish reports
        // the refusal by returning empty.
        if (rules.handling(kind) == KindHandling.REFUSED) {
            refused = true;
        }
        // openBlocks counts both plain and body blocks and must be back to zero before finish;
        // blockCount counts only plain blocks and bounds valid ordinals.
        openBlocks++;
        blockCount++;
        BlockWriter writer = new BlockWriter(blockStore,
                blockStore.begin(kind.ordinal(), locator.getStore(), locator.getPosition()), this);
        openStack.push(writer);
        return writer;
    }

    /**
     * Blocks opened so far with {@link #openBlock}.
     *
     * @return the number of blocks opened
     */
    public int getBlockCount() {
        return blockCount;
    }

    /**
     * Kind of the block at {@code ordinal}.
     *
     * @param ordinal block ordinal
     * @return block kind
     */
    public BlockKind getBlockKind(int ordinal) {
        // The stored parent slot of a plain block holds its kind ordinal, as passed to begin in
        // openBlock.
        return BlockKind.values()[blockStore.parentOf(ordinal)];
    }

    /**
     * The block currently open, as an ordinal and its next insertion point.
     *
     * @return the open block's ordinal and offset, or empty when none is open
     */
    public Optional<BlockRef> currentBlock() {
        BlockWriter writer = openStack.peek();
        return writer == null ? Optional.empty() : Optional.of(new BlockRef(writer.startIndex(), writer.textLength()));
    }

    /**
     * Appends text to the most recently opened block that is still open.
     *
     * @param cs text to append
     */
    public void insertText(CharSequence cs) {
        Objects.requireNonNull(cs, "chars");
        checkNotFinished();
        BlockWriter writer = openStack.peek();
        if (writer == null) {
            throw new MaskingException("No block is open to take inserted characters");
        }
        writer.addText(cs);
    }

    /**
     * The builder of this model's look.
     *
     * @return the look builder
     */
    public DocumentLook.Builder getLookBuilder() {
        return styleRegistry;
    }

    /** Records a page break. */
    public void addPageBreak(PageBreak pb) {
        checkNotFinished();
        pageBreaks.add(Objects.requireNonNull(pb, "pageBreak"));
    }

    /** Records a page field. */
    public void addPageField(PageField field) {
        checkNotFinished();
        pageFields.add(Objects.requireNonNull(field, "field"));
    }

    /**
     * Opens a {@link BlockKind#BODY} block as a child of the block at {@code ordinal}. It does not
     * become the current block.
     *
     * @param ordinal the block this one is a child of
     * @param locator where the block was found in the input
     * @return the writer that addresses this block's text
     */
    public BlockWriter openBodyBlock(int ordinal, BlockSource locator) {
        Objects.requireNonNull(locator, "locator");
        checkNotFinished();
        // Body blocks may only hang off a plain block already opened, not off another body block.
        checkBlockOrdinal(ordinal);
        openBlocks++;
        BlockWriter writer = new BlockWriter(bodyStore,
                bodyStore.begin(BlockKind.BODY.ordinal(), locator.getStore(), locator.getPosition()), this);
        // Children are listed in opening order under their parent's ordinal.
        childBlocks.computeIfAbsent(ordinal, k -> new ArrayList<>()).add(writer.startIndex());
        return writer;
    }

    /** Rejects mutation after this builder was finished. */
    private void checkNotFinished() {
        if (finished) {
            throw new MaskingException("A finished model takes no more blocks");
        }
    }

    /** Rejects an ordinal of a block that was not opened. */
    private void checkBlockOrdinal(int ordinal) {
        // Valid ordinals are 0 to blockCount minus 1; with no block opened every ordinal is
        // rejected.
        if (ordinal < 0 || ordinal >= blockCount) {
            throw new MaskingException("No block with this ordinal was opened");
        }
    }

    void closeBlock(BlockWriter writer) {
        // Closing the same writer twice would drive the count below the number of open blocks and
        // let finish pass early.
        openBlocks--;
        // Removes from anywhere in the stack, so blocks may close out of order.
        openStack.remove(writer);
    }

    /** Adds the member to the link under {@code linkKey}, with the flag on. */
    public void link(String linkKey, Member member) {
        addLink(linkKey, member, true);
    }

    /** As {@link #link}, and also records the key. */
    public void linkAndRecord(String linkKey, Member member) {
        addLink(linkKey, member, true);
        links.force(linkKey);
    }

    /** As {@link #link}, with the flag off. */
    public void linkWithoutFlag(String linkKey, Member member) {
        addLink(linkKey, member, false);
    }

    private void addLink(String linkKey, Member member, boolean withFlag) {
        Objects.requireNonNull(linkKey, "linkKey");
        Objects.requireNonNull(member, "member");
        checkNotFinished();
        checkBlockOrdinal(member.ordinal());
        links.add(linkKey, member, withFlag);
    }

    /** Records the address of the block at {@code ordinal}. */
    public void setAddress(int ordinal, StoredAddress address) {
        Objects.requireNonNull(address, "address");
        checkNotFinished();
        checkBlockOrdinal(ordinal);
        addresses.put(ordinal, address);
    }

    /** Declares a labelled part. */
    public void addLabelledPart(String part, String label) {
        Objects.requireNonNull(part, "part");
        Objects.requireNonNull(label, "label");
        checkNotFinished();
        parts.putProperty(part, label);
    }

    /** Declares a part. */
    public void addPart(String part) {
        Objects.requireNonNull(part, "part");
        checkNotFinished();
        parts.addTag(part);
    }

    /** Declares a part at the {@code ordinal} block. */
    public void addPartAt(int ordinal) {
        checkNotFinished();
        checkBlockOrdinal(ordinal);
        parts.setMetadata(ordinal);
    }

    /** Declares a part at the {@code ordinal} block with the given ranges. */
    public void addRanges(int ordinal, List<OrdinalRange> ranges) {
        Objects.requireNonNull(ranges, "ranges");
        checkNotFinished();
        checkBlockOrdinal(ordinal);
        // Every range must name an opened block, checked before anything is added, so a bad range
        // leaves the part undeclared.
        ranges.forEach(range -> checkBlockOrdinal(range.ordinal()));
        parts.addLinks(ordinal, ranges);
    }

    /** Declares a part between the {@code ordinal} block and the {@code end} block. */
    public void addSpan(int ordinal, int end) {
        checkNotFinished();
        checkBlockOrdinal(ordinal);
        checkBlockOrdinal(end);
        parts.addIndex(ordinal, end);
    }

    /** Marks a block to be kept together. */
    public void markKeepTogether(int ordinal) {
        checkNotFinished();
        checkBlockOrdinal(ordinal);
        keepTogether.add(ordinal);
    }

    /** Records a range of a block. */
    public void addRange(OrdinalRange range) {
        Objects.requireNonNull(range, "range");
        checkNotFinished();
        checkBlockOrdinal(range.ordinal());
        ranges.add(range);
    }

    /** Clamps a range's span to its block's final text length. */
    private OrdinalRange relocateRange(OrdinalRange range) {
        return new OrdinalRange(range.ordinal(), relocateSpan(range.ordinal(), range.range()));
    }

    /** Clamps a member's range to its block's final text length. */
    private Member relocateMember(Member member) {
        return new Member(member.ordinal(), relocateSpan(member.ordinal(), member.range()));
    }

    /**
     * Ranges recorded before a block's text was complete are cut back to its final length, for
     * example start 3 and end 12 in a block of 8 characters become 3 and 8.
     */
    private Range relocateSpan(int ordinal, Range range) {
        int length = blockStore.textLengthOf(ordinal);
        return new Range(Math.min(range.start(), length), Math.min(range.end(), length));
    }

    /** Flags a block. */
    public void markFlagged(int ordinal) {
        checkNotFinished();
        checkBlockOrdinal(ordinal);
        flagged.add(ordinal);
    }

    /** Counts one silent exit. */
    public void countSilentExit(SilentExit exit) {
        Objects.requireNonNull(exit, "exit");
        checkNotFinished();
        // Counts start at 1 on first use and are summed as longs.
        silentExits.merge(exit, 1L, Long::sum);
    }

    /** Dense index of {@code style}, interning on first use. */
    int styleIndex(RunStyle style) {
        // The first style seen gets index 0, the next new one 1, and a repeated style keeps its
        // first index.
        return styleIndexes.computeIfAbsent(style, s -> {
            styles.add(s);
            return styles.size() - 1;
        });
    }

    /**
     * Finishes the model. A model with a block of {@code REFUSED} kind yields
     * {@code Optional.empty()}. Finishing with an open block or twice throws.
     *
     * @return the model, or empty when refused
     */
    public Optional<DocumentModel> finish() {
        // Checked before the open-block test, so a second finish always fails as already finished.
        checkNotFinished();
        if (openBlocks != 0) {
            throw new MaskingException("A model was finished with a block still open");
        }
        // Set before the refusal check, so a refused builder is also closed to further use.
        finished = true;
        if (refused) {
            // A refused model skips clearing the stores and building indexes.
            return Optional.empty();
        }
        // Stores are cleared before they are handed to the model, which then owns them.
        blockStore.clear();
        bodyStore.clear();
        DocumentModel.Loaded loaded = new DocumentModel.Loaded(rules, blockStore, bodyStore, collectChildren(),
                Optional.ofNullable(encoding), buildIndexes());
        DocumentModel model = new DocumentModel(loaded, key);
        LookReferences.check(model);
        return Optional.of(model);
    }

    /** Builds the map from a block's ordinal to its child blocks' ordinals. */
    private Map<Integer, int[]> collectChildren() {
        Map<Integer, int[]> children = new HashMap<>();
        childBlocks.forEach((parent, list) -> children.put(parent, list.stream().mapToInt(Integer::intValue).toArray()));
        return children;
    }

    /** Builds the model's indexes from the recorded links, addresses and annotations. */
    private DocumentModel.Options buildIndexes() {
        // Member ranges are clamped against the block store's lengths at resolve time.
        List<MemberList> memberLists = links.merge(this::relocateMember);
        Map<Integer, List<MemberList>> inverse = new HashMap<>();
        for (MemberList list : memberLists) {
            for (Member member : list.members()) {
                // One list appears once per member it holds, so a list with two members in the
                // same block is added twice for that block.
                inverse.computeIfAbsent(member.ordinal(), k -> new ArrayList<>()).add(list);
            }
        }
        Map<String, List<Integer>> byAddress = new HashMap<>();
        // Address value to the ordinals of the blocks bearing it.
        addresses.forEach((ordinal, stored) -> byAddress.computeIfAbsent(stored.value(), k -> new ArrayList<>()).add(ordinal));
        return new DocumentModel.Options(trusted, styleRegistry.build(),
                List.copyOf(flagged), memberLists,
                copyLists(inverse), Map.copyOf(addresses), copyLists(byAddress),
                new SilentExitCounts(silentExits), List.copyOf(styles),
                // Page breaks and fields in recorded order.
                new DocumentModel.Pagination(List.copyOf(pageBreaks), List.copyOf(pageFields)),
                parts.build(this::relocateRange, blockStore),
                new DocumentModel.Index(List.copyOf(keepTogether),
                        ranges.stream().map(this::relocateRange).toList()),
                encodingFixed);
    }

    /** Copies a map of lists into an immutable map of immutable lists. */
    static <K, V> Map<K, List<V>> copyLists(Map<K, List<V>> map) {
        // List.copyOf and Map.copyOf reject null keys, values and elements, so a null there fails
        // here.
        HashMap<K, List<V>> copy = new HashMap<>();
        map.forEach((key, list) -> copy.put(key, List.copyOf(list)));
        return Map.copyOf(copy);
    }
}
