package ai.fenvavio.documents.internal.docx.shared;

import java.util.Set;

/**
 * The namespaces a DOCX package declares. Their names are part of the format, never of the
 * document's text, so a search of a saved copy passes over them.
 */
public final class DocxDetector {

    /** The namespace names of the parts the format reads and writes. */
    public static final Set<String> INSTANCE = Set.of(
            WordNames.wordprocessingNs, WordNames.relationshipsNs, WordNames.vmlNs, WordNames.wordmlNs,
            WordNames.word2012Ns, WordNames.cidNs, WordNames.cexNs, WordNames.markupCompatNs,
            WordNames.corePropertiesNs, WordNames.extendedPropertiesNs, WordNames.customPropertiesNs,
            WordNames.docPropsVTypesNs,
            Namespaces.wordprocessingDrawingNs, Namespaces.drawingMainNs, Namespaces.pictureNs,
            Namespaces.wordShapeNs, Namespaces.wordGroupNs, Namespaces.wordCanvasNs, Namespaces.chartNs,
            Namespaces.diagramNs, Namespaces.officeNs, DiagramRelations.dataModelNs,
            "http://schemas.openxmlformats.org/package/2006/content-types",
            "http://schemas.openxmlformats.org/package/2006/relationships",
            "http://purl.org/dc/elements/1.1/",
            "http://purl.org/dc/terms/",
            "http://purl.org/dc/dcmitype/",
            "http://www.w3.org/2001/XMLSchema-instance",
            "http://www.w3.org/XML/1998/namespace");

    /**
     * Set.of throws on duplicates, so if two of the listed constants named the same namespace,
     * loading this class would fail.
     */
    private DocxDetector() {
    }
}
