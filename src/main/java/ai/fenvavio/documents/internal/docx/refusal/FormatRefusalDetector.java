package ai.fenvavio.documents.internal.docx.refusal;

import ai.fenvavio.documents.format.handler.PackageReader;
import ai.fenvavio.documents.format.handler.Relationship;
import ai.fenvavio.documents.formats.docx.DocxReadRefusal;
import ai.fenvavio.documents.formats.ooxml.OoxmlReadRefusal;
import ai.fenvavio.documents.internal.docx.shared.DiagramRelations;
import ai.fenvavio.documents.internal.docx.shared.PackageRelationships;
import ai.fenvavio.documents.internal.xml.XmlFactories;
import ai.fenvavio.documents.read.ReadRefusal;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Up-front detection of the OOXML format refusals -- the macro-enabled and
 * strict variants, and refused parts of the package.
 */
public final class FormatRefusalDetector {

    private FormatRefusalDetector() { }

    /** Content types of a macro-enabled document and template. */
    private static final List<String> MACRO_CONTENT_TYPES = List.of(
            "application/vnd.ms-word.document.macroenabled.main+xml",
            "application/vnd.ms-word.template.macroenabledtemplate.main+xml");

    /** Content types of the VBA part family. */
    private static final List<String> VBA_CONTENT_TYPES = List.of(
            "application/vnd.ms-office.vbaproject",
            "application/vnd.ms-word.vbadata+xml",
            "application/vnd.ms-office.vbaprojectsignature");

    /** The WordprocessingML namespace of the ISO 29500 Strict variant. */
    private static final String WORDPROCESSING_NS = "http://purl.oclc.org/ooxml/wordprocessingml/main";

    /** Relationship types whose target is an embedded object; charts' own targets are allowed. */
    private static final List<String> EMBEDDING_ELEMENTS = List.of(
            "oleobject",
            "package",
            "control",
            "activexcontrolbinary");

    /** Relationship types of merged foreign content. */
    private static final List<String> ALT_CHUNK_TYPES = List.of(
            "afchunk");

    /** Relationship types of a chart's embedded data. */
    private static final List<String> EMBEDDED_PACKAGE_TYPES = List.of(
            "package",
            "oleobject");

    /** Content type of ink parts. */
    private static final String INK_CONTENT_TYPE = "application/inkml+xml";

    /** Content type of the extended chart format. */
    private static final String CHARTEX_CONTENT_TYPE = "application/vnd.ms-office.chartex+xml";

    /** Content types of the chart parts, whose related parts are allowed. */
    private static final List<String> CHART_CONTENT_TYPES = List.of(
            "application/vnd.openxmlformats-officedocument.drawingml.chart+xml",
            CHARTEX_CONTENT_TYPE);

    /** One part of the package, as the per-part detectors need to see it. */
    private record PartInfo(PackageReader reader, String name, String contentType, String lowerName) {
    }

    /** Allowances shared by the per-part detectors across all parts. */
    private record AllowSets(Set<String> chartEmbeddings, Set<String> diagramDataParts) {
    }

    /** 
     * One per-part detector, as data: the refusal it produces, and the pure
     * per-part check that decides whether the refusal applies. 
     */
    @FunctionalInterface
    private interface RuleCheck {
        boolean holds(PartInfo part, AllowSets allow);
    }

    private record Rule(ReadRefusal refusal, RuleCheck check) {
    }

    /**
     * The ordered per-part refusal rules -- order is precedence: the first detector
     * with a hit selects the refusal.
     */
    private static final List<Rule> RULES = List.of(
            new Rule(StandardReadRefusal.MACROS,
                    (part, allow) -> VBA_CONTENT_TYPES.contains(part.contentType())
                            || part.lowerName().endsWith("vbaproject.bin")),
            new Rule(StandardReadRefusal.EMBEDDED_OBJECT, 
                    (part, allow) -> part.lowerName().contains("embeddings/")
                            && !allow.chartEmbeddings().contains(part.name())
                            || part.lowerName().contains("activex/")
                            || hasTargetOfType(part.reader(), part.name(), EMBEDDING_ELEMENTS, allow.chartEmbeddings())),
            new Rule(DocxReadRefusal.ALT_CHUNK, (part, allow) -> 
                hasTargetOfType(part.reader(), part.name(), ALT_CHUNK_TYPES, Set.of())),
            new Rule(OoxmlReadRefusal.INK, (part, allow) -> part.contentType().equals(INK_CONTENT_TYPE)),
            new Rule(OoxmlReadRefusal.SMART_ART, 
                (part, allow) -> part.contentType().equalsIgnoreCase(
                        "application/vnd.ms-office.drawingml.diagramDrawing+xml")
                            && !allow.diagramDataParts().contains(part.name())),
            new Rule(StandardReadRefusal.CHART, (part, allow) -> part.contentType().equals(CHARTEX_CONTENT_TYPE)));

    /**
     * Decides whether the package is refused, and with what.
     *
     * @param reader the package to assess
     * @return the refusal to return when the document is out of scope, empty when
     * it is a transitional document to assemble and render
     */
    public static Optional<ReadRefusal> detect(PackageReader reader) {
        // Without a transitional main document the result is never empty. A macro-enabled main
        // type gives MACROS, and anything else gives NOT_THIS_FORMAT.
        if (reader.relationshipIds(
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml").isEmpty()) {
            List<String> moreContentType = MACRO_CONTENT_TYPES;
            return Optional.of(moreContentType.stream().anyMatch(type -> !reader.relationshipIds(type).isEmpty())
                    ? StandardReadRefusal.MACROS
                    : StandardReadRefusal.NOT_THIS_FORMAT);
        }
        // Only the first transitional main part is examined for a Strict root.
        String mainPart = reader.relationshipIds(
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml").getFirst();
        // The Strict check runs before the per-part rules, so a Strict package reports
        // STRICT_FORMAT even if it also holds, say, a VBA part.
        if (hasWordRoot(reader, mainPart)) {
            return Optional.of(OoxmlReadRefusal.STRICT_FORMAT);
        }
        return applyRules(reader);
    }

    /*
     * Every per-part detector is a rule -- a refusal, and the check that selects it.
     * The checks are pure: the walk over the package decides nothing but "some part
     * satisfies it", so a new detector is a data row rather than new control flow.
     */
    private static Optional<ReadRefusal> applyRules(PackageReader reader) {
        // Allowances are computed once, before any rule runs. Chart embeddings exempt parts from
        // the embedded-object rule, and diagram data parts exempt parts from the SmartArt rule.
        AllowSets allow = new AllowSets(collectRelatedTargets(reader), DiagramRelations.create(reader).dataPartRelIds());
        List<PartInfo> parts = reader.listPartNames().stream()
                .map(name -> new PartInfo(
                        reader, name, reader.contentTypeOf(name).orElse(""), name.toLowerCase(Locale.ROOT)))
                .toList();
        // Each rule scans every part before the next rule is tried. A package with both a VBA part
        // and an ink part therefore reports MACROS, never INK.
        for (Rule rule : RULES) {
            if (parts.stream().anyMatch(part -> rule.check().holds(part, allow))) {
                return Optional.of(rule.refusal());
            }
        }
        return Optional.empty();
    }

    /**
     * Whether any relationship of the part has a matching type and does not resolve
     * into the allowed targets.
     */
    private static boolean hasTargetOfType(PackageReader reader, String part, List<String> types, Set<String> allowed) {
        for (Relationship rel : reader.relationshipsOf(part)) {
            // A target that does not resolve counts as not allowed. With an empty allowed set, as
            // for alt chunks, every relationship of a matching type hits.
            boolean present = reader.resolveTarget(rel).filter(allowed::contains).isPresent();
            // Types match by suffix, so the lower-case names in the type lists are compared
            // against the tail of the relationship type.
            if (PackageRelationships.typeEndsWith(rel, types) && !present) {
                return true;
            }
        }
        return false;
    }

    /**
     * The resolved package and OLE-object targets of the chart parts' relationships.
     */
    private static Set<String> collectRelatedTargets(PackageReader reader) {
        // Only package and OLE-object targets of chart and chartex parts are collected. Any other
        // embedding is still refused.
        Set<String> targets = new HashSet<>();
        for (String contentType : CHART_CONTENT_TYPES) {
            for (String part : reader.relationshipIds(contentType)) {
                for (Relationship rel : reader.relationshipsOf(part)) {
                    if (PackageRelationships.typeEndsWith(rel, EMBEDDED_PACKAGE_TYPES)) {
                        reader.resolveTarget(rel).ifPresent(targets::add);
                    }
                }
            }
        }
        return targets;
    }

    /**
     * Whether the part's root element is in the Strict WordprocessingML namespace.
     * Markup that cannot be read counts as not strict.
     */
    private static boolean hasWordRoot(PackageReader reader, String part) {
        // The stream is closed by try-with-resources. The XMLStreamReader is not AutoCloseable, so
        // it is closed separately in the finally block.
        try (InputStream in = reader.openPart(part)) {
            XMLStreamReader scan = XmlFactories.inputFactory().createXMLStreamReader(in);
            try {
                return rootInWordNamespace(scan);
            } finally {
                scan.close();
            }
        } catch (XMLStreamException | IOException ex) {
            // Unreadable or unparsable markup counts as not Strict, so such a package falls
            // through to the per-part rules.
            return false;
        }
    }

    /** Scans to the root element and reports whether it lives in the strict WordprocessingML namespace. */
    private static boolean rootInWordNamespace(XMLStreamReader scan) throws XMLStreamException {
        while (scan.hasNext()) {
            // The first START_ELEMENT is the root; prolog events, comments and processing
            // instructions are skipped. A document with no element gives false.
            if (scan.next() == XMLStreamConstants.START_ELEMENT) {
                return WORDPROCESSING_NS.equals(scan.getNamespaceURI());
            }
        }
        return false;
    }
}
