package ai.fenvavio.documents.internal.store;

/**
 * A node kind interned by {@link ModelStore}. The shared singletons stand for the kinds that carry no
 * data.
 */
public sealed interface XmlNode
		permits XmlNode.Element,
				XmlNode.Empty,
				XmlNode.Marker,
				XmlNode.XmlText,
				XmlNode.XmlAttribute {
	Element ELEMENT = new Element();
	Empty EMPTY = new Empty();
	Marker MARKER = new Marker();

	record Element() implements XmlNode {}

	record Empty() implements XmlNode {}

	record Marker() implements XmlNode {}

	record XmlText(String text) implements XmlNode {
		@Override
		public String toString() {
			// The text is left out of toString, so logs never show document content.
			return "XmlText[]";
		}

		public String getText() {
			return text;
		}
	}

	record XmlAttribute(String name, String value) implements XmlNode {
		@Override
		public String toString() {
			return "XmlAttribute[]";
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}
}
