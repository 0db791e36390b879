/*
 * Turns a VML text path's non-empty string attribute into a block of the current placement's kind,
 * falling back to the kind given at construction, and records a text path placed as a header block
 * as a watermark.
 */
package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.look.OffPage;
import ai.fenvavio.documents.model.BlockKind;

import java.util.OptionalInt;

import javax.xml.namespace.QName;

/** Places a VML text path's string attribute as a block; in a header it is a watermark. */
public final class TextPathHandler implements ElementHandler {

    /** The VML text path element. */
    public static final QName textPathName =
            new QName("urn:schemas-microsoft-com:vml", "textpath");

    private static final QName stringName = new QName("string");

    private final BlockKind defaultKind;

    public TextPathHandler(BlockKind defaultKind) {
        this.defaultKind = defaultKind;
    }

    @Override
    public boolean matches(ElementInfo e) {
        // Every element it is registered for matches; the empty-string test happens in apply.
        return true;
    }

    @Override
    public void apply(ElementInfo e, ConversionContext ctx) {
        if (e.attributeValue(stringName).filter(s -> !s.isEmpty()).isEmpty()) return;
        BlockKind kind = ctx.currentPlacement().getKind().orElse(defaultKind);
        int toArtIndex = ctx.blockIndex(kind, e, stringName);
        // The watermark entry points at the block index just placed, with its optional number left
        // empty.
        if (kind == BlockKind.HEADER) ctx.currentModel().getLookBuilder().addOffPage(
            new OffPage(
                    toArtIndex,
                    OffPage.Kind.WATERMARK,
                    OptionalInt.empty()));
    }
}
