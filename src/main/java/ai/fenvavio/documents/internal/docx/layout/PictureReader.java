package ai.fenvavio.documents.internal.docx.layout;

import ai.fenvavio.documents.internal.docx.shared.WordNames;
import ai.fenvavio.documents.internal.docx.shared.PackageRelationships;
import ai.fenvavio.documents.internal.docx.shared.Namespaces;
import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.StateKey;
import ai.fenvavio.documents.look.Images;
import ai.fenvavio.documents.model.BlockRef;
import ai.fenvavio.documents.model.SilentExit;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Reads inline pictures from legacy {@code w:pict} and DrawingML {@code w:drawing} elements.
 *
 * <p>Drawing extents are tracked by {@link DrawingExtents}, charts and diagrams are handed to
 * {@link DrawingReferences}, and the image itself is recorded as a binary {@link Images.Picture} -
 * each distinct file only once.</p>
 */
public final class PictureReader implements ElementHandler {

    public static final QName DRAWING = WordNames.wordQName("drawing");
    public static final QName PICT = WordNames.wordQName("pict");

    private static final QName EMBED =
            new QName("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "embed");
    private static final QName BLIP =
            new QName("http://schemas.openxmlformats.org/drawingml/2006/main", "blip");

    /**
     * Parts whose picture bytes were read - each distinct file is recorded only once.
     */
    private final StateKey<Set<String>> pictureParts = StateKey.of("parts whose pictures were read");

    /**
     * Accepts every element; the work is split between apply, afterElement and beforeElement.
     */
    @Override
    public boolean matches(ElementInfo element) {
        return true;
    }

    @Override
    public void apply(ElementInfo element, ConversionContext context) {
        // Opening a frame here and closing it in beforeElement keeps extents from one picture out
        // of the next.
        if (isPictureElement(element)) {
            // Opens a frame for the drawing extent, see DrawingExtents
            DrawingExtents.openFrame(context);
        } else {
            // Any other element is read through afterElement as well.
            afterElement(element, context);
        }
    }

    /**
     * Closes the frame opened by apply for the same drawing or pict element.
     */
    @Override
    public void beforeElement(ElementInfo element, ConversionContext context) {
        if (isPictureElement(element)) {
            DrawingExtents.closeFrame(context);
        }
    }

    private static boolean isPictureElement(ElementInfo element) {
        return element.qualifiedName().equals(DRAWING) || element.qualifiedName().equals(PICT);
    }

    @Override
    public void afterElement(ElementInfo element, ConversionContext context) {
        // Picture sizes
        DrawingExtents.readSize(element, context);

        // Nothing more is read from ignored content
        if (context.currentPlacement().hasCopies()) {
            return;
        }
        // Charts and diagrams may have reference targets
        if (DrawingReferences.isReference(element)) {
            DrawingReferences.readReference(element, context);
            return;
        }

        // Read before the id lookup so the picture is placed at the current block position.
        Optional<BlockRef> blockRef = context.currentModel().currentBlock();

        // Get the relationship id of the picture
        Optional<String> embedId = Optional.empty();
        // DrawingML uses blip with r:embed, the legacy form uses image data with r:id.
        if (element.qualifiedName().equals(BLIP)) {
            embedId = element.attributeValue(EMBED);
        } else if (element.qualifiedName().equals(Namespaces.vmlImageDataName)) {
            embedId = element.attributeValue(WordNames.relationshipIdName);
        }

        // Elements without a picture id are passed over silently, without a skip notice.
        if (embedId.isEmpty()) {
            return;
        }

        Optional<String> targetFile = PackageRelationships.findInternalRelationship(element, embedId.get(), context)
                .flatMap(context.packageReader()::resolveTarget);

        if (targetFile.isPresent() && blockRef.isPresent()) {
            emitPicture(targetFile.get(), blockRef.get(), context);
        } else {
            context.exitSilently(SilentExit.ELEMENT_SKIPPED);
        }
    }

    /**
     * Registers a picture - the file content only on its first occurrence.
     */
    private void emitPicture(String partName, BlockRef blockRef, ConversionContext context) {
        context.currentModel().getLookBuilder().addImagePlace(new Images.ImagePlace(blockRef.ordinal(), blockRef.offset(), partName));

        // Check for duplicates and record the picture bytes only once per file
        if (context.getOrCreateState(pictureParts, HashSet::new).add(partName)) {
            String contentType = context.packageReader().contentTypeOf(partName).orElse("");
            context.currentModel().getLookBuilder().addPicture(
                    new Images.Picture(partName, contentType, loadImageBytes(partName, context)));
        }
    }

    /**
     * On a read failure a DAMAGED refusal is reported and an empty array is stored, so conversion
     * goes on.
     */
    private static byte[] loadImageBytes(String partName, ConversionContext context) {
        try (InputStream input = context.packageReader().openPart(partName)) {
            return input.readAllBytes();
        } catch (IOException e) {
            context.reportRefusal(StandardReadRefusal.DAMAGED);
            return new byte[0];
        }
    }
}
