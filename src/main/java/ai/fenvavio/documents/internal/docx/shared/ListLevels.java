package ai.fenvavio.documents.internal.docx.shared;

import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.StateKey;
import ai.fenvavio.documents.look.Paragraphs;
import ai.fenvavio.documents.model.SilentExit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/// Collects numbering levels' texts and the block indexes of the bookmarks they refer to while
/// a document is read, and once reading is done adds a list number for each level to the
/// model's style registry.
public final class ListLevels implements ConversionContext.AfterHook {

    /**
     * The state is fetched through getOrCreateScoped, so everything in one scope using this key
     * shares the same bookmarks and levels.
     */
    private static final StateKey<ListLevels> levelTextKey = StateKey.of("level text blocks");

    /// Block indexes of bookmarks, keyed by the bookmark name; the first recorded for a name is
    /// kept.
    private final Map<String, Integer> bookmarkIndexes = new HashMap<>();

    private final List<IndexedLevel> levels = new ArrayList<>();

    /// A level's text, the name of the bookmark it refers to, and the ranges of the text that
    /// form its label.
    public record LevelText(String text, String bookmark, List<Paragraphs.LabelRange> blocks) {

        public LevelText(String text, String bookmark, List<Paragraphs.LabelRange> blocks) {
            // List.copyOf detaches the list from the caller and throws on null elements.
            blocks = List.copyOf(blocks);

            this.text = text;
            this.bookmark = bookmark;
            this.blocks = blocks;
        }

        /// Whether any of the label ranges holds a letter or digit.
        boolean hasVisibleText() {
            // Every range must lie within the text, or substring throws. A label of only
            // punctuation and spaces, or one with no ranges, counts as not visible.
            return blocks.stream().anyMatch((final Paragraphs.LabelRange range) ->
                text.substring(range.start(), range.end())
                    .codePoints()
                    .anyMatch(Character::isLetterOrDigit)
            );
        }

        /// The list number for this text at a level. The label is only given when there are
        /// label ranges and the bookmark's index is known.
        Paragraphs.ListNumber toParagraph(int level, Optional<Integer> definitionIndex) {
            // With no ranges there is no label, even when the bookmark's index is known.
            Optional<Paragraphs.LevelText> labelText = blocks.isEmpty() ?
                Optional.empty() :
                definitionIndex.map((final Integer index) ->
                    new Paragraphs.LevelText(index, blocks)
                );
            return new Paragraphs.ListNumber(level, text, labelText);
        }
    }

    private record IndexedLevel(int index, LevelText level) {
    }

    /// Records the block index at which a bookmark was found.
    public static void addBookmark(ConversionContext context, String name, int index) {
        ListLevels state = stateOf(context);

        // A later bookmark of the same name does not move the recorded index.
        state.bookmarkIndexes.putIfAbsent(name, index);
    }

    /// Adds a numbering level's text, to be matched with its bookmark once reading is done.
    public static void addLevel(ConversionContext context, int index, LevelText text) {
        stateOf(context).levels.add(new IndexedLevel(index, text));
    }

    private static ListLevels stateOf(ConversionContext context) {
        return context.getOrCreateScoped(levelTextKey, ListLevels::new);
    }

    /// Adds each collected level to the style registry. A level whose bookmark was not found but
    /// whose label holds letters or digits marks the element as skipped.
    @Override
    public void run(ConversionContext context) {
        // This runs only after reading, so a bookmark met after the level that names it is still
        // matched. Levels reach the registry in the order they were added.
        for (IndexedLevel indexed : levels) {
            LevelText level = indexed.level();

            Optional<Integer> definitionIndex = Optional
                .ofNullable(bookmarkIndexes.get(level.bookmark()));
            // A missing bookmark on its own signals nothing; only one whose label has visible text
            // does.
            if (definitionIndex.isEmpty() && level.hasVisibleText())
                context.exitSilently(SilentExit.ELEMENT_SKIPPED);

            context.currentModel().getLookBuilder().addListNumber(
                level.toParagraph(indexed.index(), definitionIndex)
            );
        }
    }
}
