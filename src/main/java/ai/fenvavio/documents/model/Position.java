package ai.fenvavio.documents.model;

import java.util.Objects;

/**
 * The place a record was seen.
 */
public sealed interface Position {

    /**
     * A byte range of the source.
     *
     * @param span the byte range observed
     */
    record InRange(ByteRange span) implements Position {

        /**
         * The null message names the range component rather than span.
         */
        public InRange {
            Objects.requireNonNull(span, "range");
        }
    }

    /**
     * A span of XML text within one part of the package.
     *
     * @param part the part's name within the package
     * @param start start offset
     * @param end end offset
     */
    record InXmlText(String part, int start, int end) implements Position {

        public InXmlText {
            Objects.requireNonNull(part, "part");
        }

        @Override
        public String toString() {
            // Only the offsets are printed; the part name is left out.
            return "InXmlText[" + start + ", " + end + "]";
        }
    }

    /**
     * A position in an XML attribute value within one part of the package.
     *
     * @param part the part's name within the package
     * @param element element index within the part
     * @param attribute the attribute's name
     * @param offset value character offset
     */
    record InXmlAttribute(String part, int element, String attribute, int offset) implements Position {

        public InXmlAttribute {
            Objects.requireNonNull(part, "part");
            Objects.requireNonNull(attribute, "attribute");
        }

        @Override
        public String toString() {
            // The part and attribute names are left out of the text form; only the indexes are
            // shown.
            return "InXmlAttribute[" + element + ", " + offset + "]";
        }
    }

    /**
     * A document-level position with no source coordinate.
     */
    record InDocument() implements Position {
    }
}
