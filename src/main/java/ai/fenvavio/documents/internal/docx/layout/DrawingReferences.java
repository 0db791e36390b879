/*
 * Maps a chart or diagram element to the attribute holding its relationship id. It resolves that
 * id to an internal package target and records a drawing at the current block's ordinal and offset
 * in the look builder. isReference is the guard: readReference accepts only the mapped elements,
 * so callers check isReference first. If the target file or the current block is missing, the
 * element is skipped silently.
 */
package ai.fenvavio.documents.internal.docx.layout;

import ai.fenvavio.documents.internal.docx.shared.WordNames;
import ai.fenvavio.documents.internal.docx.shared.PackageRelationships;
import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.look.Drawings;
import ai.fenvavio.documents.model.BlockRef;
import ai.fenvavio.documents.model.SilentExit;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.xml.namespace.QName;

/**
 * Lets embedded charts and diagrams register their source files
 * ({@link Drawings.Drawing}).
 *
 * <p>Charts and diagrams are not processed directly, but their source files are stored along
 * with the corresponding text position.</p>
 */
final class DrawingReferences {

    private record ReferenceTarget(Drawings.Kind kind, QName name) {
    }

    /**
     * Keys are element names. Each value pairs the drawing kind with the attribute carrying the
     * relationship id: WordNames.relationshipIdName for charts, the relationships-namespace dm
     * attribute for diagrams.
     */
    private static final Map<QName, ReferenceTarget> TARGETS = Map.of(
            new QName("http://schemas.openxmlformats.org/drawingml/2006/chart", "chart"),
            new ReferenceTarget(Drawings.Kind.CHART, WordNames.relationshipIdName),
            new QName("http://schemas.openxmlformats.org/drawingml/2006/diagram", "relIds"),
            new ReferenceTarget(Drawings.Kind.DIAGRAM,
                    new QName("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "dm")));

    private DrawingReferences() {
    }

    /**
     * @return whether the element is a chart or diagram reference.
     */
    static boolean isReference(ElementInfo element) {
        return TARGETS.containsKey(element.qualifiedName());
    }

    static void readReference(ElementInfo element, ConversionContext context) {
        // Any element outside TARGETS throws NullPointerException with this message.
        ReferenceTarget target = Objects.requireNonNull(
                TARGETS.get(element.qualifiedName()), "element is no reference");

        Optional<BlockRef> blockRef = context.currentModel().currentBlock();
        // Any step can yield empty: the attribute is absent, no internal relationship has that id,
        // or the target does not resolve.
        Optional<String> targetFile = element.attributeValue(target.name())
                .flatMap(relation -> PackageRelationships.findInternalRelationship(element, relation, context))
                .flatMap(context.packageReader()::resolveTarget);

        if (targetFile.isPresent() && blockRef.isPresent()) {
            context.currentModel().getLookBuilder().addDrawing(new Drawings.Drawing(
                    blockRef.get().ordinal(), blockRef.get().offset(), targetFile.get(), target.kind()));
        } else {
            // Reached both when no target file resolves and when no block is current, so the
            // drawing is never recorded without a position.
            context.exitSilently(SilentExit.ELEMENT_SKIPPED);
        }
    }
}
