/*
 * Registers, on a format builder, one refusal handler per pair of content type and element name,
 * so that meeting that element while converting a part of that type reports a fixed read refusal.
 * registerAll covers three part kinds: the settings part gets its external-data references, the
 * main parts get the directly refused elements plus the tracked-change markup, and the
 * header/footer parts get the tracked-change markup alone. The class keeps no state of its own;
 * every registration lives in the builder.
 */
package ai.fenvavio.documents.internal.docx.refusal;

import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ContentTypeElement;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.FormatBuilder;
import ai.fenvavio.documents.formats.docx.DocxReadRefusal;
import ai.fenvavio.documents.formats.ooxml.OoxmlReadRefusal;
import ai.fenvavio.documents.internal.docx.shared.WordNames;
import ai.fenvavio.documents.read.ReadRefusal;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.namespace.QName;

/** Contains the refusal registrations of refused DOCX features. */
public final class TrackedChangeRegistry {
    /**
     * Tracked-change elements whose presence is refused.
     */
    private static final List<String> TRACKED_CHANGE_ELEMENTS = List.of(
            "ins",
            "del",
            "moveFrom",
            "moveTo",
            "moveFromRangeStart",
            "moveFromRangeEnd",
            "moveToRangeStart",
            "moveToRangeEnd",
            "rPrChange",
            "pPrChange",
            "sectPrChange",
            "tblPrChange",
            "tblPrExChange",
            "trPrChange",
            "tcPrChange",
            "tblGridChange",
            "numberingChange",
            "cellIns",
            "cellDel",
            "cellMerge",
            "customXmlInsRangeStart",
            "customXmlInsRangeEnd",
            "customXmlDelRangeStart",
            "customXmlDelRangeEnd",
            "customXmlMoveFromRangeStart",
            "customXmlMoveFromRangeEnd",
            "customXmlMoveToRangeStart",
            "customXmlMoveToRangeEnd",
            "delText",
            "delInstrText");

    /**
     * Conflict-tracked elements, registered in the Word 2010 markup namespace.
     */
    private static final List<String> CONFLICT_TRACKED_ELEMENTS = Stream.concat(
            Stream.of("conflictIns", "conflictDel"),
            WordNames.customXmlConflictNames.stream()).toList();

    /** Elements whose presence maps directly to a format refusal. */
    private static final Map<String, ReadRefusal> REFUSAL_BY_ELEMENT = Map.ofEntries(
            Map.entry("fldData", StandardReadRefusal.STORED_VALUE),
            Map.entry("object", StandardReadRefusal.EMBEDDED_OBJECT),
            Map.entry("control", StandardReadRefusal.EMBEDDED_OBJECT),
            Map.entry("altChunk", DocxReadRefusal.ALT_CHUNK),
            Map.entry("contentPart", OoxmlReadRefusal.INK));

    private TrackedChangeRegistry() {
    }

    /** Registers the refusal handlers of the settings, main and header/footer parts. */
    public static void registerAll(FormatBuilder.Builder builder, List<String> mainTypes, List<String> headerFooterTypes,
            String settingsType) {
        // External-data references in the settings are refused.
        for (String refElement : List.of("dataSource", "query", "connectString")) {
            // Each of the three names is registered only for the settings content type, all with
            // STORED_VALUE.
            registerElement(builder, settingsType, WordNames.wordQName(refElement), StandardReadRefusal.STORED_VALUE);
        }
        for (String type : mainTypes) {
            // The five direct refusals apply to main parts only, so an altChunk under a
            // header/footer content type gets no handler from this class.
            REFUSAL_BY_ELEMENT.forEach((name, refusal) -> registerElement(builder, type, WordNames.wordQName(name),
                    refusal));
            registerTrackedChanges(builder, type);
        }
        // Header/footer types share the tracked-change registrations but none of the
        // REFUSAL_BY_ELEMENT entries.
        headerFooterTypes.forEach(headerNoteType -> registerTrackedChanges(builder, headerNoteType));
    }

    private static void registerTrackedChanges(FormatBuilder.Builder builder, String type) {
        // All 30 tracked-change names go through WordNames.wordQName, so they match only in the
        // namespace that helper supplies.
        TRACKED_CHANGE_ELEMENTS.forEach(element -> registerElement(builder, type, WordNames.wordQName(element), StandardReadRefusal.TRACKED_CHANGES));
        // Conflict names use the Word 2010 markup namespace instead, so a conflictIns carried in
        // the main WordprocessingML namespace is not matched by this registration.
        CONFLICT_TRACKED_ELEMENTS.forEach(element -> registerElement(builder, type,
                new QName("http://schemas.microsoft.com/office/word/2010/wordml", element),
                StandardReadRefusal.TRACKED_CHANGES));
    }

    private static void registerElement(FormatBuilder.Builder builder, String contentType, QName element, ReadRefusal refusal) {
        // Each call makes a new handler keyed by the content type and element pair; the builder
        // decides how registrations for the same key combine.
        builder.withContentTypeHandler(new ContentTypeElement(contentType, element), new RefusalHandler(refusal));
    }

    /**
     * The handler ignores the element and context apart from reporting its one refusal.
     */
    private record RefusalHandler(ReadRefusal refusal) implements ElementHandler {
        @Override
        public boolean matches(ElementInfo el) {
            // Always true: the builder's content-type and element key has already done the
            // selecting.
            return true;
        }

        @Override
        public void apply(ElementInfo el, ConversionContext ctx) {
            // What happens after the report, whether conversion stops or continues, is left to the
            // context.
            ctx.reportRefusal(refusal);
        }

    }
}
