package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.internal.docx.shared.DiagramRelations;
import ai.fenvavio.documents.internal.docx.shared.BorderParser;
import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.SaveContext;
import ai.fenvavio.documents.format.handler.StateKey;
import ai.fenvavio.documents.format.handler.XmlChange;
import ai.fenvavio.documents.formats.ooxml.OoxmlReadRefusal;
import ai.fenvavio.documents.model.BlockRef;
import ai.fenvavio.documents.model.BlockSource;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.namespace.QName;

/// Reader-side SmartArt handler.
///
/// The handler collects the content indexes of every diagram point's text, indexed by point
/// id. Once the part is read, the shape texts of the referenced drawing part are written at
/// those indexes.
public final class SmartArtReader implements ElementHandler {
    private static final String diagramNamespace = "http://schemas.openxmlformats.org/drawingml/2006/diagram";
    private static final QName ptName = new QName(diagramNamespace, "pt");

    /// Element names the handler observes.
    public static final List<QName> relevantTags = List.of(ptName,
        new QName(diagramNamespace, "t"),
        new QName(diagramNamespace, "prSet"),
        new QName(diagramNamespace, "cxn"),
        DiagramRelations.dataModelExtName);

    private static final QName modelIdName = new QName("modelId");
    private static final QName presAssocIdName = new QName("presAssocID");
    private static final QName typeName = new QName("type");
    private static final QName srcIdName = new QName("srcId");
    private static final QName destIdName = new QName("destId");
    private static final QName srcOrdName = new QName("srcOrd");
    private static final String PRES_OF = "presOf";
    private static final String PAR_OF = "parOf";
    private static final QName shapeName = new QName("http://schemas.microsoft.com/office/drawing/2008/diagram", "sp");

    private final StateKey<ReadState> stateKey = StateKey.of("diagram being read");

    private ReadState stateOf(final ConversionContext context) {
        return context.getOrCreateState(stateKey, ReadState::new);
    }

    public ElementHandler tracking(final ElementHandler delegate) {
        return new TrackingHandler(delegate);
    }

    /// Everything one `SmartArtReader` collects in a conversion, held in the conversion's own
    /// state.
    private static final class ReadState implements ConversionContext.BeforeHook {
        /// Model ids of the points currently open.
        private final Deque<String> openPoints = new ArrayDeque<>();

        /// Per point model id: the content indexes its text elements produced, without those
        /// already written by a tracked handler.
        private final Map<String, List<Integer>> textIndices = new HashMap<>();

        /// Content indexes written by handlers wrapped in a [TrackingHandler]; skipped when
        /// collecting a point's indexes.
        private final BitSet writtenChars = new BitSet();

        /// Point id → id of the point named by its `prSet/@presAssocID`.
        private final Map<String, String> presentationNames = new HashMap<>();

        /// Destination id → source ids of its `presOf` connections.
        private final Map<String, List<String>> presOfLinks = new HashMap<>();

        /// Destination id of a `parOf` connection → its `srcOrd`, 0 when missing.
        private final Map<String, Integer> parOfOrders = new HashMap<>();

        /// Content length when the current `t` element started.
        private int textStart;
        /**
         * Empty until the first drawing reference is seen. It stays empty when there is none, and
         * run() then writes nothing.
         */
        private Optional<String> pendingTextRef = Optional.empty();
        private String partName = "";

        @Override
        public void run(final ConversionContext context) {
            pendingTextRef.flatMap(ref -> DiagramRelations.create(context.packageReader())
                    .resolveRelation(partName, ref))
                    .ifPresent(data -> SmartArtReader.applyTexts(data, buildTextMap(context), context));
        }

        /// The text list of every point: each point's own texts paired with its indexes, then
        /// `presOf` destinations take their sources' lists concatenated in `srcOrd` order, then
        /// points with a `presAssocID` fall back to the list of the point it names.
        private Map<String, List<IndexedText>> buildTextMap(final ConversionContext context) {
            // The paragraphs are read again from the data part itself, keyed by modelId, so they
            // can be paired with the indexes that were collected during streaming.
            final var paragraphsById = SmartArtTextParser.readParagraphs(partName, ptName, context);
            final var ownTexts = new HashMap<String, List<IndexedText>>();
            textIndices.forEach((id, indices) -> ownTexts.put(id,
                    pairTextIndices(indices, paragraphsById.getOrDefault(id, List.of()), context)));

            final var result = new HashMap<>(ownTexts);
            // Sources are ordered by the srcOrd recorded for each source's own parOf connection; a
            // source with no parOf entry sorts as 0. Stream.sorted is stable, so ties keep their
            // connection order in the part.
            presOfLinks.forEach((parent, children) -> result.putIfAbsent(parent, children.stream()
                    .sorted(Comparator.comparingInt(child -> parOfOrders.getOrDefault(child, 0)))
                    .flatMap(child -> ownTexts.getOrDefault(child, List.of()).stream())
                    .toList()));

            // putIfAbsent keeps a point's own texts, or a presOf list already built, ahead of the
            // presAssocID fallback. A name that has no texts of its own gives an empty list.
            presentationNames.forEach((node, real) -> result.putIfAbsent(node, ownTexts.getOrDefault(real, List.of())));
            return result;
        }

        void recordConnection(final ElementInfo element) {
            final var source = element.attributeValue(srcIdName);
            final var destination = element.attributeValue(destIdName);
            if (source.isEmpty() || destination.isEmpty()) return;

            // A cxn element with no type attribute is treated as parOf. Any other type value
            // matches neither case and is dropped.
            final var kind = element.attributeValue(typeName).orElse(PAR_OF);
            switch (kind) {
                case PRES_OF -> presOfLinks.computeIfAbsent(destination.get(), n -> new ArrayList<>()).add(source.get());
                // A later parOf connection to the same destination overwrites the srcOrd stored by
                // an earlier one.
                case PAR_OF -> parOfOrders.put(destination.get(), BorderParser.parseInt(element.attributeValue(srcOrdName)).orElse(0));
            }
        }
    }

    private record IndexedText(int index, String text) {
    }

    /// Pairs a point's content indexes with its parsed paragraphs in order; differing counts
    /// are refused.
    private static List<IndexedText> pairTextIndices(final List<Integer> indices, final List<SmartArtTextParser.Paragraph> paragraphs,
                                                     final ConversionContext context) {
        // reportRefusal throws, so the loop below runs only when the counts match.
        if (indices.size() != paragraphs.size())
            context.reportRefusal(OoxmlReadRefusal.SMART_ART);
        final var result = new ArrayList<IndexedText>(indices.size());
        for (var i = 0; i < indices.size(); ++i) {
            result.add(new IndexedText(indices.get(i), paragraphs.get(i).plainText()));
        }

        return result;
    }

    @Override
    public boolean matches(final ElementInfo element) {
        return true;
    }

    @Override
    public void apply(final ElementInfo element, final ConversionContext context) {
        final var state = stateOf(context);
        // The part name is overwritten on every observed element, so run() resolves the reference
        // against whatever element was seen last.
        state.partName = element.value();
        switch (element.qualifiedName().getLocalPart()) {
            // A pt with no modelId is pushed as "", so its texts are grouped under the empty id.
            case "pt" -> state.openPoints.push(element.attributeValue(modelIdName).orElse(""));
            case "t" -> state.textStart = context.currentModel().currentBlock().map(BlockRef::offset).orElse(0);
            // A presAssocID met outside any open pt has no owner and is ignored.
            case "prSet" -> element.attributeValue(presAssocIdName)
                    .filter(value -> !state.openPoints.isEmpty())
                    .ifPresent(name -> state.presentationNames.put(state.openPoints.peek(), name));
            case "cxn" -> state.recordConnection(element);
            // The first drawing reference found is kept.
            default -> state.pendingTextRef = state.pendingTextRef.or(
                    () -> element.attributeValue(DiagramRelations.relIdName));
        }
    }

    @Override
    public void beforeElement(final ElementInfo element, final ConversionContext context) {
        final var state = stateOf(context);
        final var name = element.qualifiedName().getLocalPart();

        // The closing tag of a pt pops its id, so texts after a nested point return to the
        // enclosing one.
        if (name.equals("pt") && !state.openPoints.isEmpty()) {
            state.openPoints.pop();
        } else if (name.equals("t") && !state.openPoints.isEmpty()) {
            final var spanIndexes = state.textIndices.computeIfAbsent(state.openPoints.peek(), point -> new ArrayList<>());
            for (var i = state.textStart; i < context.currentModel().currentBlock().map(BlockRef::offset).orElse(0); ++i)
                if (!state.writtenChars.get(i)) {
                    spanIndexes.add(i);
                }
        }
    }

    /// Reads the shape texts of the drawing part and writes every non-empty paragraph at the
    /// index of the matching point text; a text that does not match is refused.
    private static void applyTexts(final String dataXml, final Map<String, List<IndexedText>> ownTexts,
            final ConversionContext context) {

        for (final var pointTexts : SmartArtTextParser
                .readParagraphs(dataXml, shapeName, context).entrySet()) {
            final var expectedTexts = ownTexts.getOrDefault(pointTexts.getKey(), List.of());
            final var actualTexts = pointTexts.getValue();
            for (var i = 0; i < actualTexts.size(); ++i) {
                final var paragraph = actualTexts.get(i);
                // Empty shape paragraphs are skipped but still take up their position i, so they
                // are not matched against the expected texts.
                if (paragraph.plainText().isEmpty())
                    continue;

                // reportRefusal throws, so the write below happens only for a matching text.
                if (i >= expectedTexts.size() || !expectedTexts.get(i).text()
                        .equals(paragraph.plainText()))
                    context.reportRefusal(OoxmlReadRefusal.SMART_ART);
                writeParagraphs(dataXml, expectedTexts.get(i).index(), paragraph, context);
            }
        }
    }

    private static void writeParagraphs(final String sourcePart, final int index,
            final SmartArtTextParser.Paragraph paragraph, final ConversionContext context) {
        // The paragraph is anchored to its source part and its element position there.
        final var writer = context.currentModel()
                .openBodyBlock(index, BlockSource.atNamed(sourcePart, paragraph.index()));
        for (final var part : paragraph.runs())
            switch (part) {
                case SmartArtTextParser.TextRun run -> {
                    // An empty run adds no part, so no source anchor is created without text.
                    if (run.text().isEmpty()) continue;

                    // The run is anchored at its own element depth in the source part, with offset
                    // 0.
                    writer.addPart(sourcePart, run.index(), 0);
                    writer.appendText(run.text());
                }
                case SmartArtTextParser.TextLiteral literal -> writer.addText(literal.text());
            }
        writer.close();
    }

    /// Wraps another handler and records the content indexes it writes.
    private final class TrackingHandler implements ElementHandler {
        private final ElementHandler delegate;

        TrackingHandler(final ElementHandler delegate) {
            this.delegate = delegate;
        }

        @Override
        public String handlerName() {
            return delegate.handlerName();
        }

        @Override
        public boolean matches(final ElementInfo element) {
            return delegate.matches(element);
        }

        @Override
        public void apply(final ElementInfo element, final ConversionContext context) {
            track(context, () -> delegate.apply(element, context));
        }

        @Override
        public void onText(final String text, final ConversionContext context) {
            track(context, () -> delegate.onText(text, context));
        }

        @Override
        public void beforeElement(final ElementInfo element, final ConversionContext context) {
            track(context, () -> delegate.beforeElement(element, context));
        }

        @Override
        public void afterElement(final ElementInfo element, final ConversionContext context) {
            track(context, () -> delegate.afterElement(element, context));
        }

        @Override
        public XmlChange buildChange(final ElementInfo element, final SaveContext context) {
            return delegate.buildChange(element, context);
        }

        @Override
        public XmlChange rewriteChange(final ElementInfo element, final SaveContext context) {
            return delegate.rewriteChange(element, context);
        }

        /// Marks everything the delegate appended to the model while running the action as
        /// already written, so collected point indexes skip it.
        private void track(final ConversionContext context, final Runnable action) {
            final int start = context.currentModel().currentBlock().map(BlockRef::offset).orElse(0);
            action.run();
            // Only growth of the model is recorded. If the delegate shortens the model, end is
            // below start, and BitSet.set would throw.
            stateOf(context).writtenChars.set(start, context.currentModel().currentBlock().map(BlockRef::offset).orElse(0));
        }
    }
}
