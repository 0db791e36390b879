package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.fenvavio.documents.look.DocumentLook;
import ai.fenvavio.documents.look.Images;
import ai.fenvavio.documents.look.Paragraphs;
import ai.fenvavio.documents.model.DocumentModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The paragraph styles, pictures and table marks of a document's look, by block index. */
public final class ParagraphStyles {

    private final Paragraphs.ParagraphStyle defaultStyle;

    private final Map<Integer, Paragraphs.ParagraphStyle> stylesByIndex = new HashMap<>();

    private final Map<Integer, List<Images.Picture>> entriesByGroup = new HashMap<>();

    private final Map<Integer, List<Integer>> markIndexes = new HashMap<>();

    public ParagraphStyles(DocumentModel model) {
        DocumentLook look = model.getLook();

        defaultStyle = look.getParagraphs().defaultStyle();

        // A later look entry for the same index overwrites the earlier one.
        look.getParagraphs().looks().forEach(entry ->
            stylesByIndex.put(entry.blockOrdinal(), entry.style())
        );

        // When an index appears twice in the tables, the later marks win.
        look.getTables().grids().forEach(entry ->
            markIndexes.put(entry.index(), entry.columnWidths())
        );

        // Pictures are matched to their places by part name; places without a picture are skipped.
        Map<String, Images.Picture> picturesByPart = new HashMap<>();
        // Pictures sharing a part name collapse into one; the last one listed wins.
        look.getImages().pictures().forEach(picture ->
            picturesByPart.put(picture.getPart(), picture)
        );
        for (Images.ImagePlace place : look.getImages().places()) {
            Images.Picture picture = picturesByPart.get(place.partName());
            if (picture != null) {
                // Pictures are grouped under the place's block ordinal, which entriesFor looks blocks up by.
                entriesByGroup.computeIfAbsent(place.blockOrdinal(), k -> new ArrayList<>())
                    .add(picture);
            }
        }
    }

    public Paragraphs.ParagraphStyle styleAt(int blockIndex) {
        // Blocks with no style entry of their own get the look's default style.
        return stylesByIndex.getOrDefault(blockIndex, defaultStyle);
    }

    public List<Images.Picture> entriesFor(int blockIndex) {
        return entriesByGroup.getOrDefault(blockIndex, List.of());
    }

    /**
     * Empty where the look holds no marks for the block, which is not the same
     * as an empty list of marks.
     */
    public Optional<List<Integer>> findIndexes(int blockIndex) {
        return Optional.ofNullable(markIndexes.get(blockIndex));
    }
}
