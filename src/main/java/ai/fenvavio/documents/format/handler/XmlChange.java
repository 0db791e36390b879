package ai.fenvavio.documents.format.handler;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.xml.namespace.QName;

/**
 * A change asked of the current element: keep, drop, or a change of its text and attributes.
 */
public sealed interface XmlChange permits XmlChange.KeepChange, XmlChange.DropChange, XmlChange.ElementChange {

  record KeepChange() implements XmlChange {}

  record DropChange() implements XmlChange {}

  /**
   * An empty text leaves the text as it is; an empty Optional as an attribute value removes that
   * attribute.
   */
  record ElementChange(Optional<String> text, Map<QName, Optional<String>> attributes)
      implements XmlChange {

    public ElementChange {
      Objects.requireNonNull(text, "text");
      Objects.requireNonNull(attributes, "attributes");
      // Copied so later changes to the caller's map do not reach the change; Map.copyOf also
      // rejects null keys and values.
      attributes = Map.copyOf(attributes);
    }

    /** Whether this change neither sets text nor touches attributes. */
    public boolean isEmptyChange() {
      return text.isEmpty() && attributes.isEmpty();
    }

    @Override
    public String toString() {
      return "Change[" + attributes.size() + " attributes]";
    }
  }

  /** The empty change. */
  XmlChange EMPTY = new ElementChange(Optional.empty(), Map.of());

  /**
   * A null value fails in Optional.of.
   */
  static XmlChange setAttribute(final QName attribute, final String value) {
    return new ElementChange(Optional.empty(), Map.of(attribute, Optional.of(value)));
  }

  static XmlChange removeAttribute(final QName attribute) {
    return new ElementChange(Optional.empty(), Map.of(attribute, Optional.<String>empty()));
  }

  static XmlChange setText(final String text) {
    return new ElementChange(Optional.of(text), Map.of());
  }
}
