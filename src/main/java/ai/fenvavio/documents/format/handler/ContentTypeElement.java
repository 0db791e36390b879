package ai.fenvavio.documents.format.handler;

import java.util.Objects;

import javax.xml.namespace.QName;

/**
 * A content type keyed to an element.
 */
public record ContentTypeElement(String contentType, QName element) {

    /**
     * Both parts are required because the pair serves as the lookup key for a handler.
     */
    public ContentTypeElement {
        Objects.requireNonNull(contentType, "contentType");
        Objects.requireNonNull(element, "element");
    }

}
