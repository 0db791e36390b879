/*
 * Builds the DOCX DocumentFormat by configuring one FormatBuilder. It first sets the container
 * kinds, the detection, encryption and refusal checks, and the per-kind handling. Then, for each
 * block part content type, it adds a paragraph block with its own run styler, plus element
 * handlers keyed by part content type and qualified element name. Last come the handlers and
 * registries that span several part types. One ContentHandlers record is built per builder() call
 * and registered under every block part type, so hyperlink, page-break, drawing and object-text
 * state is shared across parts. builder() returns the unbuilt builder so callers can register more
 * before build().
 */
package ai.fenvavio.documents.internal.docx;

import ai.fenvavio.documents.format.ContainerKind;
import ai.fenvavio.documents.format.DocumentFormat;
import ai.fenvavio.documents.format.handler.ContentTypeElement;
import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.FormatBuilder;
import ai.fenvavio.documents.format.handler.ParagraphInsertion;
import ai.fenvavio.documents.format.handler.RunStyler;
import ai.fenvavio.documents.format.handler.SaveContext;
import ai.fenvavio.documents.internal.docx.comments.CommentsProcessor;
import ai.fenvavio.documents.internal.docx.comments.WordmlNames;
import ai.fenvavio.documents.internal.docx.layout.PageBreakReader;
import ai.fenvavio.documents.internal.docx.layout.PictureReader;
import ai.fenvavio.documents.internal.docx.layout.SectionReader;
import ai.fenvavio.documents.internal.docx.layout.TableReader;
import ai.fenvavio.documents.internal.docx.layout.TextBoxContent;
import ai.fenvavio.documents.internal.docx.metadata.RsidRemoval;
import ai.fenvavio.documents.internal.docx.refusal.AlternateContentFilter;
import ai.fenvavio.documents.internal.docx.refusal.EncryptedPackageDetector;
import ai.fenvavio.documents.internal.docx.refusal.FormatRefusalDetector;
import ai.fenvavio.documents.internal.docx.refusal.TrackedChangeRegistry;
import ai.fenvavio.documents.internal.docx.styles.ParagraphNumbering;
import ai.fenvavio.documents.internal.docx.styles.RunStyleResolver;
import ai.fenvavio.documents.internal.docx.shared.DocxDetector;
import ai.fenvavio.documents.internal.docx.shared.KnownTypes;
import ai.fenvavio.documents.internal.docx.shared.LinkKeys;
import ai.fenvavio.documents.internal.docx.shared.Namespaces;
import ai.fenvavio.documents.internal.docx.shared.WordNames;
import ai.fenvavio.documents.internal.docx.content.BookmarkHandler;
import ai.fenvavio.documents.internal.docx.content.ContentControlHandler;
import ai.fenvavio.documents.internal.docx.content.ContentRegistry;
import ai.fenvavio.documents.internal.docx.content.DocPropsMapping;
import ai.fenvavio.documents.internal.docx.content.DocxFieldHandler;
import ai.fenvavio.documents.internal.docx.content.DrawingTextMapping;
import ai.fenvavio.documents.internal.docx.content.FormFieldHandler;
import ai.fenvavio.documents.internal.docx.content.HyperlinkHandler;
import ai.fenvavio.documents.internal.docx.content.ListLevelTextHandler;
import ai.fenvavio.documents.internal.docx.content.NoteReferenceHandler;
import ai.fenvavio.documents.internal.docx.content.ObjectTexts;
import ai.fenvavio.documents.internal.docx.content.PackageRelNotices;
import ai.fenvavio.documents.internal.docx.content.TextPathHandler;
import ai.fenvavio.documents.internal.docx.changes.AcceptChanges;
import ai.fenvavio.documents.format.handler.FormatBuilder.Builder;
import ai.fenvavio.documents.look.RunStyle;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.KindHandling;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.xml.namespace.QName;

/**
 * Builder factory for the DOCX format: container kinds, block kind
 * handling and the element handlers registered per part content type.
 */
public final class DocxFormat {
    /**
     * Passed with the "docx" name to FormatBuilder.create as this format's version number.
     */
    private static final int FORMAT_VERSION = 2;
    private static final String MAIN_CONTENT_TYPE_PREFIX =
            "application/vnd.openxmlformats-officedocument.wordprocessingml.";
    private static final QName CHAR_NAME = WordNames.wordQName("char");
    private static final QName RSTYLE_NAME = WordNames.wordQName("rStyle");
    /**
     * U+FFFD, which charText returns when a sym char attribute is missing, is not valid
     * hexadecimal, or decodes to a code point XML 1.0 does not allow.
     */
    private static final int REPLACEMENT_CHAR = 0xFFFD;
    private static final int HEX_RADIX = 16;
    private static final String MATH_NAMESPACE =
            "http://schemas.openxmlformats.org/officeDocument/2006/math";

    /**
     * contentType is the part's own type and the key for all of its handler registrations. kind
     * goes to withBlock, DocxFieldHandler and TextPathHandler. mainType is the argument of that
     * part's RunStyleResolver. Every entry except the glossary gives the main document type as
     * mainType, and the glossary gives its own type.
     */
    private record PartType(String contentType, BlockKind kind, String mainType) {}
    /**
     * The order here is the order of blockTypes below and of the per-part registration loop in
     * builder().
     */
    private static final List<PartType> BLOCK_PART_TYPES = List.of(
            new PartType("application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml",
                    BlockKind.BODY,
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml"),
            new PartType("application/vnd.openxmlformats-officedocument.wordprocessingml.header+xml",
                    BlockKind.HEADER,
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml"),
            new PartType("application/vnd.openxmlformats-officedocument.wordprocessingml.footer+xml",
                    BlockKind.FOOTER,
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml"),
            new PartType("application/vnd.openxmlformats-officedocument.wordprocessingml.footnotes+xml",
                    BlockKind.FOOTNOTE,
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml"),
            new PartType("application/vnd.openxmlformats-officedocument.wordprocessingml.endnotes+xml",
                    BlockKind.ENDNOTE,
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml"),
            new PartType("application/vnd.openxmlformats-officedocument.wordprocessingml.comments+xml",
                    BlockKind.COMMENT,
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml"),
            new PartType("application/vnd.openxmlformats-officedocument.wordprocessingml.document.glossary+xml",
                    BlockKind.GLOSSARY,
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document.glossary+xml"));
    /**
     * Passed only to ContentRegistry.register, next to the block part types.
     */
    private static final List<String> DRAWING_CONTENT_TYPES = List.of(
            "application/vnd.openxmlformats-officedocument.drawingml.chart+xml",
            "application/vnd.openxmlformats-officedocument.drawingml.chartshapes+xml",
            "application/vnd.openxmlformats-officedocument.drawingml.diagramData+xml",
            "application/vnd.ms-office.drawingml.diagramDrawing+xml");
    /**
     * Style and numbering part types that are handed to both TrackedChangeRegistry and
     * AcceptChanges, alongside the block part types.
     */
    private static final List<String> STYLE_CONTENT_TYPES = List.of(
            "application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.numbering+xml",
            "application/vnd.ms-word.stylesWithEffects+xml");

    private DocxFormat() {}

    /** The configured DOCX {@link DocumentFormat}. */
    public static DocumentFormat create() {
        return builder().build();
    }

    /** The DOCX format's full handler tables, for further registration. */
    public static FormatBuilder.Builder builder() {
        Builder b = FormatBuilder.create("docx", FORMAT_VERSION)
                .withContainerKinds(Set.of(
                        ContainerKind.ZIP_WITH_CONTENT_TYPES,
                        ContainerKind.OLE2))
                .withRequiredParts(DocxDetector.INSTANCE)
                .withOptionalParts(KnownTypes.knownTypes)
                .withReadFunction(EncryptedPackageDetector::detect)
                .withRefusalLookup(FormatRefusalDetector::detect)
                .withKindHandling(BlockKind.LINK_TARGET,
                        KindHandling.REMOVED_INSTEAD_OF_MASKED)
                .withKindHandling(BlockKind.TYPED_VALUE,
                        KindHandling.REMOVED_INSTEAD_OF_MASKED)
                .withKindHandling(BlockKind.HIDDEN, KindHandling.KEPT_AS_METADATA)
                .withKindHandling(BlockKind.COMMENT,
                        KindHandling.SCANNED_REMOVED_WITH_METADATA)
                .withKindHandling(BlockKind.METADATA,
                        KindHandling.SCANNED_REMOVED_WITH_METADATA)
                .withDefaults();
        // One ParagraphInsertion is built here and given to withBlock for every block part type in
        // the loop below.
        ParagraphInsertion paragraphInsertion = namespaces();
        // Created ahead of ContentHandlers because AlternateContentFilter takes a method reference
        // to linkCount on this same instance. The filter therefore reads the count from the
        // hyperlink handler that is registered in every block part.
        HyperlinkHandler hyperlinks = new HyperlinkHandler();
        // Each handler below is a single instance shared by all part types.
        ContentHandlers ct = new ContentHandlers(hyperlinks,
                new NoteReferenceHandler(), new WordmlNames(),
                new TableReader(), new PictureReader(),
                new PageBreakReader(), new TextBoxContent(),
                new AlternateContentFilter(hyperlinks::linkCount), new ObjectTexts());
        for (PartType pt : BLOCK_PART_TYPES) {
            // A new resolver per part type. The same resolver backs this part's RunFormatProvider
            // and its paragraph style and paragraph properties handlers, so their styling state is
            // confined to one part type.
            RunStyleResolver rs = new RunStyleResolver(pt.mainType());
            b.withBlock(pt.contentType(), paragraphInsertion, pt.kind(),
                    new RunFormatProvider(rs, ct.pageBreaks()));
            registerPartHandlers(b, pt, ct);
            registerContentTypeHandlers(b, pt.contentType(), rs, ct);
            registerObjectTextHandlers(b, pt.contentType(), ct);
        }
        // Section properties are registered only for the main document type, not for headers,
        // footers, notes, comments or the glossary.
        b.withContentTypeHandler(new ContentTypeElement(
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml",
                SectionReader.SECT_PR),
                new SectionReader());
        // The evenAndOddHeaders setting goes to the same PageBreakReader instance that
        // RunFormatProvider.onRun calls for every run.
        b.withContentTypeHandler(new ContentTypeElement(
                "application/vnd.openxmlformats-officedocument.wordprocessingml.settings+xml",
                PageBreakReader.EVEN_AND_ODD_HEADERS),
                ct.pageBreaks());
        // The seven block content types in BLOCK_PART_TYPES order; the registries below take this
        // list of strings rather than the records.
        List<String> blockTypes = BLOCK_PART_TYPES.stream()
                .map(PartType::contentType).toList();
        DocPropsMapping.addDocPropsRules(b);
        DrawingTextMapping.registerDrawingText(
                b, ct.objectTexts(), ct.hyperlinks());
        // Relationship notices are registered only for the main document and glossary parts.
        PackageRelNotices.registerRelationships(b, List.of(
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document.glossary+xml"));
        ContentRegistry.register(b, blockTypes, DRAWING_CONTENT_TYPES);
        // lvlText in the numbering part gets one ListLevelTextHandler, registered once outside the
        // per-part loop.
        b.withContentTypeHandler(new ContentTypeElement(
                "application/vnd.openxmlformats-officedocument.wordprocessingml.numbering+xml",
                ListLevelTextHandler.lvlTextName),
                new ListLevelTextHandler());
        // These four registries are called after all per-part element handlers are in place, and
        // each receives the same blockTypes list.
        TrackedChangeRegistry.registerAll(b, blockTypes, STYLE_CONTENT_TYPES,
                "application/vnd.openxmlformats-officedocument.wordprocessingml.settings+xml");
        CommentsProcessor.register(b, blockTypes);
        AcceptChanges.acceptChangesOn(b, blockTypes, STYLE_CONTENT_TYPES);
        RsidRemoval.register(b, blockTypes);
        return b;
    }

    /** The cohesive reader handlers that register across part and content types. */
    private record ContentHandlers(HyperlinkHandler hyperlinks,
                                   NoteReferenceHandler noteReferences,
                                   WordmlNames annotations,
                                   TableReader tables,
                                   PictureReader drawings,
                                   PageBreakReader pageBreaks,
                                   TextBoxContent textBoxes,
                                   AlternateContentFilter alternateContent,
                                   ObjectTexts objectTexts) {}

    /** Per-part paragraph/run styling with the pagination side effects. */
    private record RunFormatProvider(RunStyleResolver partTemplate,
                                     PageBreakReader paragraphHandler)
            implements RunStyler {
        @Override
        public boolean matches(ElementInfo element) {
            return partTemplate.matches(element);
        }

        @Override
        public java.util.function.UnaryOperator<RunStyle> styleFor(
                ElementInfo element) {
            return partTemplate.styleFor(element);
        }

        @Override
        public java.util.function.UnaryOperator<RunStyle>
        styleForContext(ElementInfo element, ConversionContext context) {
            return partTemplate.styleForContext(element, context);
        }

        @Override
        public RunStyle baseStyle(ConversionContext context) {
            return partTemplate.baseStyle(context);
        }

        /**
         * Called for each run with its start offset and forwarded to the shared PageBreakReader
         * rather than the per-part resolver.
         */
        @Override
        public void onRun(ElementInfo element, int start,
                          ConversionContext context) {
            paragraphHandler.readPageBreak(element, start, context);
        }

        @Override
        public ai.fenvavio.documents.format.handler.XmlChange runChange(
                ElementInfo element, SaveContext save) {
            // Returns KeepChange only when the save state holds linkRemovedKey equal to
            // Boolean.TRUE and the element is rStyle. An absent key, a FALSE value or any other
            // element yields EMPTY. For example, a run's rStyle gives KeepChange in a save where
            // that key is TRUE, and the same rStyle gives EMPTY in any other save.
            if (save.findState(LinkKeys.linkRemovedKey)
                    .filter(Boolean.TRUE::equals).isPresent()
                    && element.qualifiedName().equals(RSTYLE_NAME)) {
                return new ai.fenvavio.documents.format.handler
                        .XmlChange.KeepChange();
            }
            return ai.fenvavio.documents.format.handler
                    .XmlChange.EMPTY;
        }
    }

    /**
     * Paragraph/run-scoped handlers registered for each block part
     * content type.
     */
    private static void registerContentTypeHandlers(
            Builder b, String partContentType, RunStyleResolver rs,
            ContentHandlers ct) {
        // Paragraph style and paragraph properties reads go through VisibleOnlyHandler, so they
        // are skipped in placements that report copies. On save, buildChange and rewriteChange
        // still reach the resolver.
        b.withContentTypeHandler(new ContentTypeElement(
                partContentType, RunStyleResolver.paragraphStyleName),
                new VisibleOnlyHandler(rs));
        b.withContentTypeHandler(new ContentTypeElement(
                partContentType, ParagraphNumbering.paragraphPropertiesName),
                new VisibleOnlyHandler(rs.getParagraphResolver()));
        // One wrapper instance is shared by the table, row and cell names of this part.
        VisibleOnlyHandler onVisibleHandler = new VisibleOnlyHandler(ct.tables());
        for (QName tag : List.of(TableReader.TABLE, TableReader.ROW,
                TableReader.CELL)) {
            b.withContentTypeHandler(new ContentTypeElement(
                    partContentType, tag), onVisibleHandler);
        }
        // The drawing, pict and text box handlers are registered without VisibleOnlyHandler, so
        // their read callbacks run in every placement.
        b.withContentTypeHandler(new ContentTypeElement(
                partContentType, PictureReader.DRAWING), ct.drawings());
        b.withContentTypeHandler(new ContentTypeElement(
                partContentType, PictureReader.PICT), ct.drawings());
        b.withContentTypeHandler(new ContentTypeElement(
                partContentType, PageBreakReader.LAST_RENDERED_PAGE_BREAK),
                new VisibleOnlyHandler(ct.pageBreaks()));
        b.withContentTypeHandler(new ContentTypeElement(
                partContentType, TextBoxContent.TEXT_BOX_NAME), ct.textBoxes());
    }

    /** Text-extraction handlers for every object/VML text element. */
    private static void registerObjectTextHandlers(
            Builder b, String partContentType, ContentHandlers ct) {
        // Each name from ObjectTexts.elementNames() gets a fresh composite from objectTextHandler.
        for (QName tag : ObjectTexts.elementNames()) {
            b.withContentTypeHandler(
                    new ContentTypeElement(partContentType, tag),
                    objectTextHandler(tag, ct));
        }
    }

    private static ElementHandler objectTextHandler(
            QName tag, ContentHandlers ct) {
        // Read order for a VML shape name is drawings, then objectTexts, then hyperlinks; for
        // other names it is drawings, then objectTexts. On save, each composite asks its second
        // handler. VML shapes therefore take their change from hyperlinks.buildChange and other
        // names from objectTexts.buildChange, and drawings never supplies a save change through
        // this path.
        ElementHandler text = Namespaces.vmlShapeNames.contains(tag)
                ? new CompositeHandler(ct.objectTexts(),
                        ct.hyperlinks())
                : ct.objectTexts();
        return new CompositeHandler(ct.drawings(), text);
    }

    /** Runs both handlers on read; the save-side change comes from the second. */
    private record CompositeHandler(ElementHandler primary,
                                    ElementHandler fallback)
            implements ElementHandler {
        /**
         * Accepts every element without consulting either delegate's matches.
         */
        @Override
        public boolean matches(ElementInfo element) {
            return true;
        }

        @Override
        public void apply(ElementInfo element, ConversionContext context) {
            // The primary runs first, so the fallback sees the context after the primary's apply.
            // Only apply and buildChange are overridden in this record; it forwards no other
            // callbacks.
            primary.apply(element, context);
            fallback.apply(element, context);
        }

        @Override
        public ai.fenvavio.documents.format.handler.XmlChange
        buildChange(ElementInfo element, SaveContext save) {
            return fallback.buildChange(element, save);
        }
    }

    private static void registerPartHandlers(
            Builder b, PartType pt, ContentHandlers ct) {
        // A new field handler per part type, built with that part's kind, so field state is not
        // shared between parts. Hyperlinks, note references, annotations and alternate content
        // instead use the shared instances from ct.
        DocxFieldHandler fieldHandler = new DocxFieldHandler(pt.kind());
        for (QName tag : List.of(DocxFieldHandler.FLD_CHAR,
                DocxFieldHandler.INSTR_TEXT, DocxFieldHandler.FLD_SIMPLE)) {
            b.withContentTypeHandler(
                    new ContentTypeElement(pt.contentType(), tag), fieldHandler);
        }
        HyperlinkHandler hyperlinks = ct.hyperlinks();
        b.withContentTypeHandler(new ContentTypeElement(
                pt.contentType(), HyperlinkHandler.hyperlinkName), hyperlinks);
        // The hyperlink child names go to the same shared HyperlinkHandler as the hyperlink
        // element itself.
        HyperlinkHandler.linkChildNames.forEach(tag ->
                b.withContentTypeHandler(new ContentTypeElement(
                        pt.contentType(), tag), hyperlinks));
        // Bookmark, form field, content control and text path handlers are new instances for each
        // part type.
        b.withContentTypeHandler(new ContentTypeElement(
                pt.contentType(), BookmarkHandler.BOOKMARK_START),
                new BookmarkHandler());
        FormFieldHandler formField = new FormFieldHandler();
        FormFieldHandler.FORM_FIELD_NAMES.forEach(tag ->
                b.withContentTypeHandler(new ContentTypeElement(
                        pt.contentType(), tag), formField));
        ContentControlHandler contentControls = new ContentControlHandler();
        ContentControlHandler.CONTAINER_NAMES.forEach(tag ->
                b.withContentTypeHandler(new ContentTypeElement(
                        pt.contentType(), tag), contentControls));
        for (QName tag : List.of(
                NoteReferenceHandler.footnoteReferenceName,
                NoteReferenceHandler.endnoteReferenceName,
                NoteReferenceHandler.footnoteName,
                NoteReferenceHandler.endnoteName)) {
            b.withContentTypeHandler(new ContentTypeElement(
                    pt.contentType(), tag), ct.noteReferences());
        }
        WordmlNames.annotationElements.forEach(tag ->
                b.withContentTypeHandler(new ContentTypeElement(
                        pt.contentType(), tag), ct.annotations()));
        // commentReference is handled only inside the comments part. Other parts register only the
        // annotationElements names with the annotations handler.
        if (pt.kind() == BlockKind.COMMENT) {
            b.withContentTypeHandler(new ContentTypeElement(
                    pt.contentType(), WordmlNames.commentReferenceName),
                    ct.annotations());
        }
        b.withContentTypeHandler(new ContentTypeElement(
                pt.contentType(), TextPathHandler.textPathName),
                new TextPathHandler(pt.kind()));
        // AlternateContent, Choice and Fallback all go to the shared filter that holds
        // hyperlinks::linkCount.
        for (QName tag : List.of(
                AlternateContentFilter.ALTERNATE_CONTENT,
                AlternateContentFilter.CHOICE,
                AlternateContentFilter.FALLBACK)) {
            b.withContentTypeHandler(new ContentTypeElement(
                    pt.contentType(), tag), ct.alternateContent());
        }
    }

    /**
     * Sets p, r and t as the paragraph, run and text names. It also sets the text inserted for
     * non-text run elements: tab and ptab give a tab character, br and cr a newline, noBreakHyphen
     * a plain hyphen, and sym its decoded character. Map.of throws IllegalArgumentException on a
     * duplicate key, so repeating an element name here makes every builder() call fail.
     */
    private static ParagraphInsertion namespaces() {
        Function<ElementInfo, String> tab = e -> "\t";
        Function<ElementInfo, String> lineBreak = e -> "\n";
        Map<QName, Function<ElementInfo, String>> elementText = Map.of(
                WordNames.wordQName("tab"), tab,
                WordNames.wordQName("ptab"), tab,
                WordNames.wordQName("br"), lineBreak,
                WordNames.wordQName("cr"), lineBreak,
                WordNames.wordQName("noBreakHyphen"), e -> "-",
                WordNames.wordQName("sym"), DocxFormat::charText);
        // Maps the math run name to the math text name and is passed to ParagraphInsertion next to
        // the word paragraph names.
        Map<QName, QName> mathRenames = Map.of(
                new QName(MATH_NAMESPACE, "r"),
                new QName(MATH_NAMESPACE, "t"));
        return new ParagraphInsertion(new ParagraphInsertion.ParagraphNames(
                WordNames.wordQName("p"), WordNames.wordQName("r"),
                WordNames.wordQName("t")), elementText, mathRenames);
    }

    /** Text of a symbol element from its hexadecimal char attribute. */
    private static String charText(ElementInfo e) {
        // A missing attribute, a parse failure or a disallowed code point all end as U+FFFD. For
        // example, "F0A7" parses to 0xF0A7, which lies in 0xE000 to 0xFFFD and is kept. "D800"
        // parses to a surrogate and is replaced. "zz" throws, and parseHex maps it to U+FFFD.
        int ch = e.attributeValue(CHAR_NAME)
                .map(DocxFormat::parseHex).orElse(REPLACEMENT_CHAR);
        return Character.toString(isXmlChar(ch) ? ch : REPLACEMENT_CHAR);
    }

    private static int parseHex(String s) {
        try {
            // Input beyond int range, such as nine hex digits, throws and maps to U+FFFD. A
            // leading minus parses to a negative int, which isXmlChar then rejects.
            return Integer.parseInt(s, HEX_RADIX);
        } catch (NumberFormatException e) {
            return REPLACEMENT_CHAR;
        }
    }

    /** Whether the code point is allowed as XML 1.0 character data. */
    private static boolean isXmlChar(int ch) {
        // && binds tighter than ||, so the accepted set is tab, LF, CR, 0x20 to 0xD7FF, 0xE000 to
        // 0xFFFD and 0x10000 to 0x10FFFF. Surrogates, 0xFFFE, 0xFFFF and controls such as 0x1
        // fail.
        return ch == 0x9 || ch == 0xA || ch == 0xD || ch >= 0x20 && ch < 0xD800
                || ch > 0xDFFF && ch < 0xFFFE || ch >= 0x10000 && ch <= 0x10FFFF;
    }
}
