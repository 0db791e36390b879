package ai.fenvavio.documents.internal.docx.layout;

import ai.fenvavio.documents.internal.docx.shared.WordNames;
import ai.fenvavio.documents.internal.docx.shared.BorderParser;
import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.model.BlockRef;
import ai.fenvavio.documents.model.PageBreak;
import ai.fenvavio.documents.model.Range;

import javax.xml.namespace.QName;

/**
 * Reads page breaks and the odd/even header setting.
 *
 * <p>Explicit {@code w:br/@w:type="page"} and {@code w:lastRenderedPageBreak} elements produce
 * {@link PageBreak}s, and the document-wide odd/even header setting raises the model flag.</p>
 */
public final class PageBreakReader implements ElementHandler {

    /**
     * {@code w:lastRenderedPageBreak} - a page break that Word rendered at this location.
     */
    public static final QName LAST_RENDERED_PAGE_BREAK = WordNames.wordQName("lastRenderedPageBreak");

    /**
     * {@code w:evenAndOddHeaders} - the document-wide odd/even header setting.
     */
    public static final QName EVEN_AND_ODD_HEADERS = WordNames.wordQName("evenAndOddHeaders");

    private static final QName BR = WordNames.wordQName("br");
    private static final QName TYPE = WordNames.wordQName("type");

    /**
     * Accepts every element; apply decides what to do by name.
     */
    @Override
    public boolean matches(ElementInfo element) {
        return true;
    }

    @Override
    public void apply(ElementInfo element, ConversionContext context) {
        // Only switches the flag on, so repeated or later "off" values never clear a setting
        // already raised.
        if (element.qualifiedName().equals(EVEN_AND_ODD_HEADERS)) {
            // Only takes effect if the property is switched on, never resets it to false
            if (BorderParser.isEnabled(element.attributeValue(WordNames.valName))) {
                context.currentModel().getLookBuilder().setTitlePage();
            }
            return;
        }
        // A rendered page break at the current position of the block
        context.currentModel().currentBlock().ifPresent(block -> {
            emitPageBreak(block, block.offset(), PageBreak.Kind.RECORDED, context);
        });
    }

    /**
     * Reads an explicit page break at the given position.
     */
    public void readPageBreak(ElementInfo element, int index, ConversionContext context) {
        // Only w:br with type exactly "page" counts; line and column breaks are ignored.
        boolean pageBreak = element.qualifiedName().equals(BR)
                && element.attributeValue(TYPE).filter("page"::equals).isPresent();
        if (pageBreak) {
            context.currentModel().currentBlock().ifPresent(block -> {
                emitPageBreak(block, index, PageBreak.Kind.PAGE, context);
            });
        }
    }

    private static void emitPageBreak(BlockRef block, int index, PageBreak.Kind kind,
                                      ConversionContext context) {
        context.currentModel().addPageBreak(
                new PageBreak(block.ordinal(), new Range(index, index), kind));
    }
}
