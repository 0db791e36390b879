package ai.fenvavio.documents.format.handler;

import java.util.List;
import java.util.Optional;

import javax.xml.namespace.QName;

/**
 * What a handler acts on: the current element.
 */
public interface ElementInfo {

    /** The qualified name of the element. */
    QName qualifiedName();

    /** The parent element's name, if any. */
    Optional<QName> parent();

    /** The element's text. */
    String value();

    /** The element's position. */
    int position();

    /** The named attribute's value, or {@link Optional#empty} when the element lacks it. */
    Optional<String> attributeValue(QName name);

    /**
     * The names of the element's children.
     */
    List<QName> childNames();
}
