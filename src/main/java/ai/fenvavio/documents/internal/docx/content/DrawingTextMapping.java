package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.format.handler.ContentTypeElement;
import ai.fenvavio.documents.format.handler.FormatBuilder;
import ai.fenvavio.documents.internal.docx.shared.Namespaces;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.namespace.QName;

/**
 * The DrawingML text vocabulary, and the registration of the readers of the drawing parts:
 * chart values, diagram data, the object texts of drawings and their links.
 */
public final class DrawingTextMapping {

    /** A DrawingML paragraph. */
    public static final QName PARAGRAPH_NAME = new QName(Namespaces.drawingMainNs, "p");
    /** A DrawingML run. */
    public static final QName RUN_NAME = new QName(Namespaces.drawingMainNs, "r");
    /** The DrawingML elements that stand for a character of text. */
    public static final Map<QName, String> TEXT_SYMBOLS = Map.of(
            new QName(Namespaces.drawingMainNs, "br"), "\n",
            new QName(Namespaces.drawingMainNs, "tab"), "\t");

    /**
     * Part types whose object texts and links are read. Diagram data parts are registered apart.
     */
    private static final List<String> DRAWING_PART_TYPES = List.of(
            Namespaces.chartContentType, Namespaces.chartShapesContentType, Namespaces.diagramDrawingContentType);

    private DrawingTextMapping() {
    }

    /** Registers the readers of chart, diagram and drawing parts. */
    public static void registerDrawingText(FormatBuilder.Builder builder, ObjectTexts objectTexts,
            HyperlinkHandler links) {
        // One handler serves value, string and number elements alike.
        ChartValueHandler chartValues = new ChartValueHandler();
        Stream.of(List.of(ChartValueHandler.VALUE_ELEMENT), ChartValueHandler.STRING_ELEMENTS,
                        ChartValueHandler.NUMBER_ELEMENTS)
                .flatMap(List::stream)
                .forEach(name -> builder.withContentTypeHandler(
                        new ContentTypeElement(Namespaces.chartContentType, name), chartValues));
        SmartArtReader diagram = new SmartArtReader();
        // Diagram data elements go straight to the diagram reader.
        SmartArtReader.relevantTags.forEach(name -> builder.withContentTypeHandler(
                new ContentTypeElement(Namespaces.diagramDataContentType, name), diagram));
        for (String partType : DRAWING_PART_TYPES) {
            // The object texts of a drawing part are tracked, so the diagram's own text skips them.
            ObjectTexts.elementNames().forEach(name -> builder.withContentTypeHandler(
                    new ContentTypeElement(partType, name), diagram.tracking(objectTexts)));
            // The same link handler serves every drawing part type.
            HyperlinkHandler.linkChildNames.forEach(name -> builder.withContentTypeHandler(
                    new ContentTypeElement(partType, name), links));
        }
    }
}
