package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.internal.docx.shared.Namespaces;
import ai.fenvavio.documents.model.BlockKind;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.namespace.QName;

/**
 * The alternative texts of objects: the description and title of a drawing, the alternative
 * text and title of a VML shape and the title of its image data. Each non-empty one becomes a
 * block of alternative text.
 */
public final class ObjectTexts implements ElementHandler {

    private static final QName pictureNonVisualName = new QName(Namespaces.pictureNs, "cNvPr");
    /**
     * The image data title is in the office namespace, unlike the unqualified titles of drawings
     * and shapes.
     */
    private static final QName officeTitleName = new QName(Namespaces.officeNs, "title");
    /**
     * These names have no namespace, so only unqualified attributes match.
     */
    private static final List<QName> describedAttributes = List.of(new QName("descr"), new QName("title"));
    private static final List<QName> shapeAttributes = List.of(new QName("alt"), new QName("title"));

    /** The text attributes read on each object element. */
    private static final Map<QName, List<QName>> textAttributes = Stream.concat(
            Stream.of(Map.entry(Namespaces.docPrName, describedAttributes),
                    Map.entry(pictureNonVisualName, describedAttributes),
                    Map.entry(Namespaces.vmlImageDataName, List.of(officeTitleName))),
            Namespaces.vmlShapeNames.stream().map(name -> Map.entry(name, shapeAttributes)))
            .collect(java.util.stream.Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue));

    /** The object elements that carry alternative texts. */
    public static List<QName> elementNames() {
        // Must name the same elements as the keys of textAttributes: apply looks each one up
        // there, and a name absent from the map would make its loop run over null.
        return Stream.concat(
                Stream.of(Namespaces.docPrName, pictureNonVisualName, Namespaces.vmlImageDataName),
                Namespaces.vmlShapeNames.stream()).toList();
    }

    @Override
    public boolean matches(ElementInfo element) {
        // Only elements in the map pass, so the lookup in apply always finds a list.
        return textAttributes.containsKey(element.qualifiedName());
    }

    @Override
    public void apply(ElementInfo element, ConversionContext context) {
        for (QName attribute : textAttributes.get(element.qualifiedName())) {
            // An absent or empty text places no block.
            if (element.attributeValue(attribute).filter(value -> !value.isBlank()).isPresent()) {
                // isBlank also drops whitespace-only values. Each non-blank attribute places its
                // own block, in list order, so a drawing with both a description and a title gives
                // two blocks.
                BlockPlacement.placeValue(context, BlockKind.ALTERNATIVE_TEXT, element, attribute);
            }
        }
    }
}
