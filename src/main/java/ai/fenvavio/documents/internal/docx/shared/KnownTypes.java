/*
 * Exposes one static set that mixes two kinds of strings in a single namespace: relationship type
 * URIs and part content types. A lookup therefore cannot tell which kind a string matched. There
 * is no logic here; callers test a type string for membership, and whether that string came from a
 * `Relationship` `Type` attribute or from a content type does not affect the result.
 */
package ai.fenvavio.documents.internal.docx.shared;

import java.util.Set;

/** Content types and relationship types a DOCX package may legitimately contain. */
public final class KnownTypes {

    /**
     * Membership is an exact, case-sensitive string comparison, so `image/PNG` does not match
     * `image/png`. This differs from `PackageRelationships.typeEndsWith`, which lowercases and
     * matches on a suffix. Some relationship types are listed under both the
     * `schemas.openxmlformats.org` and the `purl.oclc.org` URIs, but many appear only in the
     * former, so each spelling needs its own entry. `Set.of` yields an immutable set with
     * unspecified iteration order. It throws `IllegalArgumentException` on a duplicate element
     * while the class initialises, so adding an entry that is already present makes the class fail
     * to load. Calling `contains(null)` on this set throws `NullPointerException` rather than
     * returning false.
     */
    public static final Set<String> knownTypes = Set.of(
        // relationship types
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/settings",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles",
        "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/fontTable",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/webSettings",

        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme",
        "http://schemas.microsoft.com/office/2011/relationships/people",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/footnotes",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/endnotes",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/header",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/footer",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image",
        "http://schemas.microsoft.com/office/2018/08/relationships/commentsExtensible",
        "http://schemas.microsoft.com/office/2011/relationships/commentsExtended",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments",
        "http://schemas.microsoft.com/office/2016/09/relationships/commentsIds",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/glossaryDocument",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/numbering",

        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/package",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml",

        "http://schemas.microsoft.com/office/2011/relationships/chartStyle",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart",
        "http://schemas.microsoft.com/office/2011/relationships/chartColorStyle",

        "http://schemas.microsoft.com/office/2007/relationships/diagramDrawing",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/diagramData",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/diagramLayout",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/diagramColors",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/diagramQuickStyle",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/custom-properties",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes",

        "http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail",
        "http://schemas.microsoft.com/office/2007/relationships/stylesWithEffects",

        "http://purl.oclc.org/ooxml/officeDocument/relationships/theme",
        "http://purl.oclc.org/ooxml/officeDocument/relationships/styles",
        "http://purl.oclc.org/ooxml/officeDocument/relationships/officeDocument",
        "http://purl.oclc.org/ooxml/officeDocument/relationships/fontTable",
        "http://purl.oclc.org/ooxml/officeDocument/relationships/settings",
        "http://purl.oclc.org/ooxml/officeDocument/relationships/webSettings",
        "http://purl.oclc.org/ooxml/officeDocument/relationships/extendedProperties",

        // content types

        "application/vnd.openxmlformats-package.relationships+xml",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.settings+xml",
        "application/xml",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml",
        "application/vnd.openxmlformats-officedocument.extended-properties+xml",
        "application/vnd.openxmlformats-package.core-properties+xml",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.webSettings+xml",
        "application/vnd.openxmlformats-officedocument.theme+xml",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.fontTable+xml",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.people+xml",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.footnotes+xml",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.endnotes+xml",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.header+xml",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.footer+xml",
        "image/png",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.commentsIds+xml",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.commentsExtensible+xml",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.comments+xml",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.commentsExtended+xml",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document.glossary+xml",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.numbering+xml",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.openxmlformats-officedocument.customXmlProperties+xml",
        "image/jpeg",
        "application/vnd.ms-office.chartstyle+xml",
        "application/vnd.openxmlformats-officedocument.drawingml.chart+xml",
        "application/vnd.ms-office.chartcolorstyle+xml",
        "application/vnd.openxmlformats-officedocument.drawingml.diagramData+xml",
        "application/vnd.ms-office.drawingml.diagramDrawing+xml",
        "application/vnd.openxmlformats-officedocument.drawingml.diagramColors+xml",
        "application/vnd.openxmlformats-officedocument.drawingml.diagramStyle+xml",
        "application/vnd.openxmlformats-officedocument.drawingml.diagramLayout+xml",
        "application/vnd.openxmlformats-officedocument.custom-properties+xml",
        "application/vnd.openxmlformats-officedocument.drawingml.chartshapes+xml",
        "application/vnd.ms-word.stylesWithEffects+xml",
        "image/x-emf"
    );

    /**
     * Keeps the class from being instantiated, so the set is reached only as a static field.
     */
    private KnownTypes() {}

}
