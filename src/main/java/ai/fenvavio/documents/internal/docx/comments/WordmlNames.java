package ai.fenvavio.documents.internal.docx.comments;

import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.StateKey;
import ai.fenvavio.documents.internal.docx.shared.WordNames;
import ai.fenvavio.documents.look.BlockSpan;
import ai.fenvavio.documents.look.Comments;
import ai.fenvavio.documents.look.Point;
import ai.fenvavio.documents.model.BlockRef;
import ai.fenvavio.documents.model.ModelBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import javax.xml.namespace.QName;

/**
 * The comment vocabulary of WordprocessingML, and the handler that turns comment ranges and
 * comment bodies into the comments of the look: the range marks in the story parts give where
 * each comment's text begins and ends, the comment element in the comments part gives its blocks
 * and its author, and the extended comments part tells which comment answers which.
 */
public final class WordmlNames implements ElementHandler {

    /** A comment in the comments part. */
    public static final QName COMMENT = WordNames.wordQName("comment");
    /** The start of a commented range. */
    public static final QName COMMENT_RANGE_START = WordNames.wordQName("commentRangeStart");
    /** The end of a commented range. */
    public static final QName COMMENT_RANGE_END = WordNames.wordQName("commentRangeEnd");
    /** A reference to a comment from the text. */
    public static final QName COMMENT_REFERENCE = WordNames.wordQName("commentReference");
    /** A reference to a comment, registered in the comments part. */
    public static final QName commentReferenceName = COMMENT_REFERENCE;
    /** The comment's author attribute, which the comments rewrite replaces. */
    public static final QName ID_ATTR = WordNames.wordQName("author");
    /** The comment id attribute, shared by a comment and its range marks. */
    public static final QName AUTHOR_ATTR = WordNames.wordQName("id");
    /** The elements read in every story part. */
    public static final List<QName> annotationElements = List.of(COMMENT, COMMENT_RANGE_START, COMMENT_RANGE_END);

    private static final StateKey<CommentState> commentStateKey = StateKey.of("comment ranges and bodies");

    /** What the read has gathered about comments so far, across parts. */
    private static final class CommentState {
        /**
         * Keyed by part and comment id. A start keeps the first point seen, an end the last.
         */
        private final Map<PartKey, Point> starts = new HashMap<>();
        private final Map<PartKey, Point> ends = new HashMap<>();
        /**
         * The index of each placed comment in the look, for replies to point at.
         */
        private final Map<PartKey, Integer> places = new HashMap<>();
        /**
         * Numbers given by first appearance, counting from 1.
         */
        private final Map<String, Integer> authorNumbers = new HashMap<>();
        private PartTypes partTypes;
        private Map<PartKey, PartKey> parents;
        private PartKey openComment;
        private int openAuthor;
        private int firstBlock;
    }

    private static CommentState stateOf(ConversionContext context) {
        CommentState state = context.getOrCreateScoped(commentStateKey, CommentState::new);
        // The part types are read from the package once, on first use.
        if (state.partTypes == null) {
            state.partTypes = PartTypes.fromPackage(context.packageReader());
        }
        return state;
    }

    @Override
    public boolean matches(ElementInfo element) {
        // Only elements with the id attribute are handled. Their name decides what they are.
        return element.attributeValue(AUTHOR_ATTR).isPresent();
    }

    @Override
    public void apply(ElementInfo element, ConversionContext context) {
        CommentState state = stateOf(context);
        PartKey key = state.partTypes.contentTypeFor(element.value(), element.attributeValue(AUTHOR_ATTR).orElseThrow());
        QName name = element.qualifiedName();
        if (name.equals(COMMENT)) {
            state.openComment = key;
            // A comment without the author attribute is numbered under the empty name.
            state.openAuthor = authorNumber(state, element.attributeValue(ID_ATTR).orElse(""));
            // Blocks from here on form the comment's body.
            state.firstBlock = context.currentModel().getBlockCount();
        } else if (name.equals(COMMENT_RANGE_START)) {
            // A repeated start keeps the first point.
            state.starts.putIfAbsent(key, pointOf(context.currentModel()));
        } else {
            // A range end, or a bare reference that stands for a range of its own.
            Point point = pointOf(context.currentModel());
            // A later end replaces an earlier one, while the start stays the first seen.
            state.starts.putIfAbsent(key, point);
            state.ends.put(key, point);
        }
    }

    @Override
    public void beforeElement(ElementInfo element, ConversionContext context) {
        CommentState state = stateOf(context);
        // Only a comment element closes the open comment. Every other element leaves it open.
        if (!element.qualifiedName().equals(COMMENT) || state.openComment == null) {
            return;
        }
        PartKey key = state.openComment;
        state.openComment = null;
        ModelBuilder model = context.currentModel();
        int lastBlock = model.getBlockCount() - 1;
        Point start = state.starts.get(key);
        // A comment with only a start is a single point at that start.
        Point end = state.ends.getOrDefault(key, start);
        // A comment without blocks, or without a range standing in blocks before its own, has
        // no place in the look.
        if (lastBlock < state.firstBlock || start == null || end.compareTo(start) < 0
                || end.blockOrdinal() >= state.firstBlock) {
            return;
        }
        Comments.Comment comment = new Comments.Comment(start, end, new BlockSpan(state.firstBlock, lastBlock),
                answered(state, key, context), state.openAuthor);
        // The place is the count before adding, so with three comments already in the look this
        // one is at place 3.
        state.places.put(key, model.getLookBuilder().commentCount());
        model.getLookBuilder().addComment(comment);
    }

    /** The place of the comment this one answers, when that one is already in the look. */
    private static OptionalInt answered(CommentState state, PartKey key, ConversionContext context) {
        // The paraId map is built once, when the first comment is placed.
        if (state.parents == null) {
            state.parents = ParaIdMapper.mapParaIds(context, state.partTypes);
        }
        // Empty when the comment answers none, or when the one it answers got no place or has not
        // been placed yet.
        return Optional.ofNullable(state.parents.get(key))
                .map(state.places::get)
                .map(OptionalInt::of)
                .orElse(OptionalInt.empty());
    }

    /** The author's number: the one the comments rewrite gave, else one by order of appearance. */
    private static int authorNumber(CommentState state, String author) {
        OptionalInt rewritten = AuthorNames.parseAuthorIndex(author);
        return rewritten.isPresent() ? rewritten.getAsInt()
                : state.authorNumbers.computeIfAbsent(author, name -> state.authorNumbers.size() + 1);
    }

    /** Where the read stands: the end of the open block, else the start of the next one. */
    private static Point pointOf(ModelBuilder model) {
        Optional<BlockRef> current = model.currentBlock();
        // Inside block 4 at offset 10 this gives (4, 10). Between blocks, with 5 blocks written,
        // it gives (5, 0).
        return current.map(ref -> new Point(ref.ordinal(), ref.offset()))
                .orElseGet(() -> new Point(model.getBlockCount(), 0));
    }
}
