package ai.fenvavio.documents.internal.docx.styles;

import ai.fenvavio.documents.format.handler.ConversionContext;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

/**
 * The styles part of a document: the run and paragraph property defaults, and the run and
 * paragraph properties of each style with those of the styles it is based on.
 */
final class StyleSheet {

    private static final String wordNs = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

    /**
     * One property element: its path below the run or paragraph properties, such as "b" or
     * "numPr/numId", and its attributes.
     *
     * @param name  the property's path
     * @param attributes the property element's attributes
     */
    record Property(String name, Map<QName, String> attributes) {

        Property {
            // Copied so later changes to the parser's map do not reach the property; Map.copyOf
            // also throws on a null key or value.
            attributes = Map.copyOf(attributes);
        }

        /** The value of one attribute of the property element. */
        Optional<String> attribute(QName attribute) {
            return Optional.ofNullable(attributes.get(attribute));
        }
    }

    /** One style's own properties and the style it is based on. */
    private record Style(Optional<String> basedOn, List<Property> run, List<Property> paragraph) {}

    private final List<Property> runDefaults;
    private final List<Property> paragraphDefaults;
    private final Map<String, Style> styles;
    private final Optional<String> defaultParagraphStyle;

    private StyleSheet(List<Property> runDefaults, List<Property> paragraphDefaults, Map<String, Style> styles,
            Optional<String> defaultParagraphStyle) {
        // Copied so the sheet does not share the parser's lists; List.copyOf throws on a null
        // element.
        this.runDefaults = List.copyOf(runDefaults);
        this.paragraphDefaults = List.copyOf(paragraphDefaults);
        this.styles = Map.copyOf(styles);
        this.defaultParagraphStyle = defaultParagraphStyle;
    }

    static StyleSheet empty() {
        return new StyleSheet(List.of(), List.of(), Map.of(), Optional.empty());
    }

    /**
     * Reads the styles part.
     *
     * @return the style sheet, or an empty one on malformed markup (reported as a refusal)
     */
    static StyleSheet fromStream(InputStream styles, ConversionContext conversionContext) {
        // A missing default paragraph style is stored as empty rather than null.
        return XmlParser.parse(styles, conversionContext, StyleParser::new)
            .map(parser -> new StyleSheet(parser.runDefaults, parser.paragraphDefaults, parser.styles,
                Optional.ofNullable(parser.defaultParagraphStyle)))
            .orElseGet(StyleSheet::empty);
    }

    List<Property> runDefaults() {
        return runDefaults;
    }

    List<Property> paragraphDefaults() {
        return paragraphDefaults;
    }

    Optional<String> defaultParagraphStyle() {
        return defaultParagraphStyle;
    }

    /** The run properties of a style, those of the styles it is based on first. */
    List<Property> runProperties(String styleId) {
        return collect(styleId, Style::run);
    }

    /** The paragraph properties of a style, those of the styles it is based on first. */
    List<Property> paragraphProperties(String styleId) {
        return collect(styleId, Style::paragraph);
    }

    private List<Property> collect(String styleId, java.util.function.Function<Style, List<Property>> part) {
        Deque<Style> chain = new ArrayDeque<>();
        Set<String> seen = new HashSet<>();
        // An unknown styleId gives an empty list, and a basedOn naming an unknown style ends the
        // chain there, keeping the styles already collected.
        Optional<String> next = Optional.of(styleId);
        // A basedOn loop ends at the first style seen twice.
        while (next.isPresent() && seen.add(next.get()) && styles.containsKey(next.get())) {
            Style style = styles.get(next.get());
            // push adds at the head, so the base style ends up first in the deque.
            chain.push(style);
            next = style.basedOn();
        }
        List<Property> properties = new ArrayList<>();
        // The deque is iterated from head to tail, so for C based on B based on A, A's properties
        // come first, then B's, then C's.
        chain.forEach(style -> properties.addAll(part.apply(style)));
        return properties;
    }

    /** Collects the defaults and styles while the part is walked. */
    private static final class StyleParser implements XmlParser.ElementListener {
        private final XMLStreamReader reader;
        private final List<Property> runDefaults = new ArrayList<>();
        private final List<Property> paragraphDefaults = new ArrayList<>();
        private final Map<String, Style> styles = new HashMap<>();
        private String defaultParagraphStyle;

        private final Deque<String> path = new ArrayDeque<>();
        private String styleId;
        private String basedOn;
        private List<Property> styleRun;
        private List<Property> styleParagraph;
        /** The list the properties being read go to, and the depth of their rPr or pPr. */
        private List<Property> target;
        private int targetDepth;
        private String lastChild = "";

        StyleParser(XMLStreamReader reader) {
            this.reader = reader;
        }

        private String readAttribute(String name) {
            final var value = reader.getAttributeValue(wordNs, name);
            // A missing attribute reads as the empty string, never null.
            return value == null ? "" : value;
        }

        @Override
        public void startElement(QName name) {
            // Elements in other namespaces still push an entry, with an empty name, so the path
            // stays in step with endElement, and they match no case below.
            final var local = wordNs.equals(name.getNamespaceURI()) ? name.getLocalPart() : "";
            path.push(local);
            // Inside an rPr or pPr every element is a property, so a nested rPr or pPr there does
            // not start a new target.
            if (target != null) {
                readProperty(local);
                return;
            }
            switch (local) {
                case "style" -> beginStyle();
                // A basedOn outside a style is ignored.
                case "basedOn" -> basedOn = styleId == null ? null : readAttribute("val");
                // The path already holds this element, so only an rPr under rPrDefault goes to the
                // defaults. Outside a style, styleRun is null and beginProperties keeps nothing.
                case "rPr" -> beginProperties(path.contains("rPrDefault") ? runDefaults : styleRun);
                case "pPr" -> beginProperties(path.contains("pPrDefault") ? paragraphDefaults : styleParagraph);
                default -> { }
            }
        }

        private void beginStyle() {
            // A style without a styleId is read with the empty id and is still stored under it.
            styleId = readAttribute("styleId");
            basedOn = null;
            styleRun = new ArrayList<>();
            styleParagraph = new ArrayList<>();
            final var isDefault = readAttribute("default");
            // Only the first default paragraph style counts, and only "1" or "true" mark it as
            // default.
            if ("paragraph".equals(readAttribute("type")) && (isDefault.equals("1") || isDefault.equals("true"))
                    && defaultParagraphStyle == null) {
                defaultParagraphStyle = styleId;
            }
        }

        private void beginProperties(List<Property> properties) {
            // Properties outside docDefaults and outside a style are not kept.
            if (properties != null) {
                target = properties;
                // The rPr or pPr itself is on the path, so endElement clears the target at its own
                // end tag.
                targetDepth = path.size();
            }
        }

        private void readProperty(String local) {
            // Direct children are named by themselves, their children below the last direct child.
            final var direct = path.size() == targetDepth + 1;
            if (direct) {
                // Not reset between properties; a direct child is always read before its
                // descendants.
                lastChild = local;
            }
            final var attributes = new HashMap<QName, String>();
            for (int i = 0; i < reader.getAttributeCount(); i++) {
                // Every attribute is kept under its qualified name, whatever its namespace.
                attributes.put(reader.getAttributeName(i), reader.getAttributeValue(i));
            }
            target.add(new Property(direct ? local : lastChild + "/" + local, attributes));
        }

        @Override
        public void endElement(QName name) {
            // Checked before the pop, while the closing element is still on the path, so the
            // depths match only at the rPr or pPr end tag.
            if (target != null && path.size() == targetDepth) {
                target = null;
            }
            final var local = path.pop();
            if (local.equals("style") && styleId != null) {
                // A later style with the same id replaces an earlier one.
                styles.put(styleId, new Style(Optional.ofNullable(basedOn).filter(id -> !id.isEmpty()),
                    styleRun, styleParagraph));
                // Clearing these makes any rPr or pPr after the style and outside docDefaults be
                // ignored.
                styleId = null;
                styleRun = null;
                styleParagraph = null;
            }
        }
    }
}
