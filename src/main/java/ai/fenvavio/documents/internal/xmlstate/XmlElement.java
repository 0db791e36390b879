package ai.fenvavio.documents.internal.xmlstate;

import ai.fenvavio.documents.format.handler.ElementInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

/**
 * The reused {@link ElementInfo} view a {@link XmlCursor} hands to the
 * resolver on every element step: the cursor updates the position and context
 * in place, so an element costs no allocation at all. Attribute access against
 * the live reader is allowed only while {@code attributesVisible} is set, during
 * the resolution step. The view is valid only for the duration of the element
 * callback it is passed to. It reads attributes from the live reader and
 * caches nothing.
 */
final class XmlElement implements ElementInfo {

    /** The reader the attributes are read from. */
    private final XMLStreamReader reader;

    /** The name of the part being read. */
    private final String partName;

    /** The name of the element at the current position. */
    private QName current;

    /** The name of the enclosing element, null at the part root. */
    private QName parent;

    /** The nesting level {@link #position} reports. */
    private int level;

    /** Whether the live reader is consumed for attributes right now. */
    private boolean attributesVisible;

    /**
     * @param reader the reader the attributes are read from
     * @param partName the name of the part being read
     */
    XmlElement(XMLStreamReader reader, String partName) {
        this.reader = reader;
        this.partName = partName;
    }

    /**
     * Points the view at the given element and its context.
     *
     * @param current the name of the element at the new position
     * @param parent the enclosing element, null for the part root
     * @param level the nesting level {@link #position} reports
     * @param attributesVisible whether the live reader is consumed for attributes
     */
    void update(QName current, QName parent, int level, boolean attributesVisible) {
        // The view is overwritten in place, so anything a handler kept from an earlier callback
        // now describes this element.
        this.current = current;
        this.parent = parent;
        this.level = level;
        this.attributesVisible = attributesVisible;
    }

    @Override
    public QName qualifiedName() {
        return current;
    }

    @Override
    public Optional<QName> parent() {
        return Optional.ofNullable(parent);
    }

    @Override
    public String value() {
        return partName;
    }

    @Override
    public int position() {
        return level;
    }

    @Override
    public Optional<String> attributeValue(QName name) {
        // Outside resolution the live reader may sit on a different event, so attributes are
        // reported as absent rather than read from it.
        if (!attributesVisible) {
            return Optional.empty();
        }
        // Attribute names are compared as full QNames, so a namespace difference means no match.
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            if (reader.getAttributeName(i).equals(name)) {
                return Optional.of(reader.getAttributeValue(i));
            }
        }
        return Optional.empty();
    }

    @Override
    public List<QName> childNames() {
        // This lists the attribute names of the element, and only while attributes are visible;
        // otherwise the list is empty.
        if (!attributesVisible) {
            return List.of();
        }
        List<QName> names = new ArrayList<>(reader.getAttributeCount());
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            names.add(reader.getAttributeName(i));
        }
        // A fresh list is built per call, since the reader is live and nothing is cached.
        return Collections.unmodifiableList(names);
    }

    @Override
    public String toString() {
        return "XmlElement[" + level + "]";
    }
}
