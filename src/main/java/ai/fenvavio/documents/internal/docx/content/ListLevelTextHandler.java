/*
 * Stores the text pieces of a numbering level template as one STORED_TEXT block, with each piece
 * mapped back to its offset in the w:val attribute. The block is then registered as a text part
 * and as a list bookmark.
 */
package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.internal.docx.shared.WordNames;
import ai.fenvavio.documents.internal.docx.shared.PlaceholderParser;
import ai.fenvavio.documents.internal.docx.shared.ListLevels;
import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.BlockSource;
import ai.fenvavio.documents.model.BlockWriter;
import ai.fenvavio.documents.model.Position;
import ai.fenvavio.documents.model.Range;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Numeravimo lygio tekstas ({@code w:lvlText}): šablono tekstinės dalys saugomos kaip tekstas.
 */
public final class ListLevelTextHandler implements ElementHandler {

    /** {@code w:lvlText} elementas. */
    public static final QName lvlTextName = WordNames.wordQName("lvlText");

    private static final String textNamespace = WordNames.valName.toString();

    @Override
    public boolean matches(ElementInfo element) {
        return true;
    }

    @Override
    public void apply(ElementInfo element, ConversionContext context) {
        // A missing w:val is treated as an empty template; every piece is then empty, so no block
        // is stored.
        String template = element.attributeValue(WordNames.valName).orElse("");
        List<Range> livePlaceholderRanges = PlaceholderParser.split(template);

        // Be raidžių ir skaitmenų šablone nėra ko saugoti
        StringBuilder projectionTemplate = new StringBuilder();
        // The pieces at the ranges returned by PlaceholderParser.split are joined; if they were
        // only "." and ")", the joined text has no letter or digit, and the method returns before
        // opening a block.
        livePlaceholderRanges.forEach(range -> projectionTemplate.append(template, range.start(), range.end()));
        if (projectionTemplate.codePoints().noneMatch(Character::isLetterOrDigit)) {
            return;
        }

        BlockWriter writer = context.currentModel()
                .openBlock(
                        BlockKind.STORED_TEXT,
                        BlockSource.atRanged(element.value(), element.position(), textNamespace));
        for (Range range : livePlaceholderRanges) {
            // Each range gets its own position at range.start() inside the attribute, so each
            // piece of block text maps to its own attribute offset.
            writer.addRange(new Position.InXmlAttribute(element.value(), element.position(), textNamespace, range.start()));
            writer.appendText(template.substring(range.start(), range.end()));
        }
        // startIndex is read after close, and both the text part and the bookmark are keyed by it;
        // the bookmark receives the full template, not only the joined pieces.
        writer.close();
        TextPartRegistry.registerTextPart("list level text", writer.startIndex(), projectionTemplate.toString(), context);

        ListLevels.addBookmark(context, template, writer.startIndex());
    }
}
