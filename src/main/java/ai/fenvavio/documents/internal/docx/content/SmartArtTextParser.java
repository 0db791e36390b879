/*
 * Streams one package part with StAX and gathers, for each element matching the caller's target
 * name, the paragraphs of its text, keyed by that element's modelId. readParagraphs opens the part
 * and hands the reader to a ParagraphCollector. The collector's start and end callbacks open and
 * close a target, a paragraph and an a:t in turn through shared fields, so each level is
 * recognised only inside the one before it. A paragraph becomes a list of TextRun parts taken from
 * a:t and TextLiteral parts taken from symbol elements mapped by DrawingTextMapping.
 */
package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.internal.xml.XmlFactories;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/// Minimal DrawingML text-body parser for SmartArt parts: collects the paragraphs of every
/// point element, keyed by its `modelId`.
final class SmartArtTextParser {
    private static final QName modelIdName = new QName("modelId");
    private static final QName textName =
            new QName("http://schemas.openxmlformats.org/drawingml/2006/main", "t");

    /// Paragraph content in read order: a mapped literal symbol or the text of an `a:t`.
    sealed interface TextPart {
        String text();
    }

    /// @param index element depth of the `a:t` within its part
    record TextRun(int index, String text) implements TextPart {
        @Override
        public String text() {
            return this.text;
        }
    }

    record TextLiteral(String text) implements TextPart {
    }

    /**
     * index is the start-element ordinal of the paragraph element, as counted by the collector's
     * depth field.
     */
    record Paragraph(int index, List<TextPart> runs) {

        /**
         * Concatenates every part's text in order, so mapped symbols count toward the text that
         * callers compare or test for emptiness.
         */
        String plainText() {
            final var value = new StringBuilder();
            this.runs.forEach(run -> value.append(run.text()));
            return value.toString();
        }
    }

    private SmartArtTextParser() {
    }

    /// Reads the paragraphs of every `pointName` element of the part; unreadable XML is
    /// refused as damaged.
    static Map<String, List<Paragraph>> readParagraphs(final String dataXml, final QName pointName,
            final ConversionContext context) {
        // A LinkedHashMap keeps the ids in the order their targets first appear in the part.
        final Map<String, List<Paragraph>> paragraphsById = new LinkedHashMap<>();
        try (InputStream partStream = context.packageReader().openPart(dataXml)) {
            final XMLStreamReader stream = XmlFactories.inputFactory()
                    .createXMLStreamReader(partStream);
            // Closing a StAX reader does not close its input stream, so this inner finally closes
            // the reader and the outer try-with-resources closes the part stream.
            try {
                new ParagraphCollector(stream, pointName, paragraphsById).parse(context);
            } finally {
                stream.close();
            }
        } catch (final XMLStreamException | IOException ignored) {
            // Malformed XML and failed reads both end in the same DAMAGED refusal.
            context.reportRefusal(StandardReadRefusal.DAMAGED);
        }
        return paragraphsById;
    }

    private static final class ParagraphCollector {
        private final XMLStreamReader reader;
        private final QName target;
        private final Map<String, List<Paragraph>> paragraphs;
        /**
         * Incremented on every start element and never decremented, so it holds the zero-based
         * ordinal of the current element in document order; starting at -1 makes the root element
         * 0.
         */
        private int depth = -1;
        /**
         * The modelId of the open target, or null outside one; a target without a modelId is keyed
         * by the empty string.
         */
        private String partId;
        private int pointDepth;
        /**
         * Parts of the open paragraph; null unless a paragraph inside a target is open.
         */
        private List<TextPart> parts;
        private int textDepth;
        /**
         * Non-null only while an a:t is open; every character, CDATA and whitespace event until it
         * ends is appended, including text from elements nested inside it.
         */
        private StringBuilder textBuffer;
        private final Deque<QName> elementStack = new ArrayDeque<>();
        /**
         * Count of open run elements, so a symbol nested at any level under a run is still
         * recorded.
         */
        private int textNesting;

        ParagraphCollector(final XMLStreamReader reader, final QName target,
                final Map<String, List<Paragraph>> paragraphs) {
            this.reader = reader;
            this.target = target;
            this.paragraphs = paragraphs;
        }

        void parse(final ConversionContext context) throws XMLStreamException {
            while (this.reader.hasNext()) {
                final int event = this.reader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    context.markConsumed();
                    onStart();
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    onEnd();
                } else if (this.textBuffer != null && isTextEvent(event)) {
                    this.textBuffer.append(this.reader.getText());
                }
            }
        }

        private static boolean isTextEvent(final int event) {
            return event == XMLStreamConstants.CHARACTERS ||
                    event == XMLStreamConstants.CDATA ||
                    event == XMLStreamConstants.SPACE;
        }

        private void onStart() {
            this.depth++;
            final QName name = this.reader.getName();
            // The parent is read before the push so that isRecordable can tell whether a symbol
            // sits directly under a paragraph.
            final QName parent = this.elementStack.peek();
            this.elementStack.push(name);
            if (name.equals(DrawingTextMapping.RUN_NAME))
                this.textNesting++;
            if (name.equals(this.target)) {
                this.partId = readTextId();
            } else if (name.equals(DrawingTextMapping.PARAGRAPH_NAME) && this.partId != null) {
                this.pointDepth = this.depth;
                this.parts = new ArrayList<>();
            } else if (name.equals(SmartArtTextParser.textName) && this.parts != null) {
                this.textDepth = this.depth;
                this.textBuffer = new StringBuilder();
            } else if (isRecordable(name, parent)) {
                this.parts.add(new TextLiteral(DrawingTextMapping.TEXT_SYMBOLS.get(name)));
            }
        }

        /// Mapped symbols count only inside a run or directly under a paragraph.
        private boolean isRecordable(final QName name, final QName parent) {
            return this.parts != null && DrawingTextMapping.TEXT_SYMBOLS.containsKey(name) &&
                    (this.textNesting > 0 || DrawingTextMapping.PARAGRAPH_NAME.equals(parent));
        }

        private void onEnd() {
            // Popping the stack gives the name of the element that is closing, matching the push
            // made in onStart.
            final QName name = this.elementStack.pop();
            if (name.equals(DrawingTextMapping.RUN_NAME))
                this.textNesting--;
            if (name.equals(SmartArtTextParser.textName) && this.textBuffer != null) {
                this.parts.add(new TextRun(this.textDepth, this.textBuffer.toString()));
                this.textBuffer = null;
            } else if (name.equals(DrawingTextMapping.PARAGRAPH_NAME) && this.parts != null) {
                // Paragraphs are appended per id, so several targets sharing a modelId add to one
                // list; each paragraph keeps an immutable copy of its parts.
                this.paragraphs.computeIfAbsent(this.partId, value -> new ArrayList<>())
                        .add(new Paragraph(this.pointDepth, List.copyOf(this.parts)));
                this.parts = null;
            } else if (name.equals(this.target)) {
                // Leaving the target stops later paragraphs from being collected until the next
                // target starts.
                this.partId = null;
            }
        }

        private String readTextId() {
            for (int i = 0; i < this.reader.getAttributeCount(); i++) {
                if (this.reader.getAttributeName(i).equals(modelIdName)) {
                    return this.reader.getAttributeValue(i);
                }
            }
            return "";
        }
    }
}
