/*
 * Collects, as static constants, the namespace URIs, package content types and qualified element
 * names used to recognise drawing markup, so the readers compare against one shared set of values.
 * Nothing here holds state; the VML names are built in the VML namespace taken from WordNames, and
 * the shape-name list is derived from the group name declared just above it.
 */
package ai.fenvavio.documents.internal.docx.shared;

import java.util.List;
import java.util.stream.Stream;

import javax.xml.namespace.QName;

/// The DrawingML-family namespaces, content types and element names, shared by the shape
/// containers and everything they hold.
public final class Namespaces {

    public static final String wordprocessingDrawingNs = "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing";
    public static final String drawingMainNs = "http://schemas.openxmlformats.org/drawingml/2006/main";
    public static final String pictureNs = "http://schemas.openxmlformats.org/drawingml/2006/picture";
    public static final String wordShapeNs = "http://schemas.microsoft.com/office/word/2010/wordprocessingShape";
    public static final String wordGroupNs = "http://schemas.microsoft.com/office/word/2010/wordprocessingGroup";
    public static final String wordCanvasNs = "http://schemas.microsoft.com/office/word/2010/wordprocessingCanvas";
    public static final String chartNs = "http://schemas.openxmlformats.org/drawingml/2006/chart";
    public static final String diagramNs = "http://schemas.openxmlformats.org/drawingml/2006/diagram";
    public static final String officeNs = "urn:schemas-microsoft-com:office:office";

    /**
     * Three of the content types below are this prefix plus a suffix, so chartContentType is the
     * prefix followed by "chart+xml".
     */
    private static final String drawingmlPrefix = "application/vnd.openxmlformats-officedocument.drawingml.";

    public static final String chartContentType = drawingmlPrefix + "chart+xml";
    public static final String chartShapesContentType = drawingmlPrefix + "chartshapes+xml";
    public static final String diagramDataContentType = drawingmlPrefix + "diagramData+xml";
    /**
     * Built without the shared prefix, since this media type sits under a different vendor tree.
     */
    public static final String diagramDrawingContentType = "application/vnd.ms-office.drawingml.diagramDrawing+xml";

    /// The drawing wrapper's document properties element.
    public static final QName docPrName = new QName(wordprocessingDrawingNs, "docPr");

    /**
     * Static fields initialise in textual order, so this must stay above vmlShapeNames; declared
     * below it, the list would take a null entry.
     */
    public static final QName vmlGroupName = new QName(WordNames.vmlNs, "group");

    public static final List<QName> vmlShapeNames = Stream.concat(
        Stream.of("shape", "rect", "roundrect", "oval", "line", "polyline", "arc", "curve", "image").map(
            (shapeName) -> new QName(WordNames.vmlNs, shapeName)
        ),
        Stream.of(vmlGroupName)
    ).toList();

    /// The VML element holding a shape's image data.
    public static final QName vmlImageDataName = new QName(WordNames.vmlNs, "imagedata");

    private Namespaces() {
    }
}
