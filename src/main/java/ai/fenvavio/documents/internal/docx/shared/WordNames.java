/*
 * Holds the namespace URIs of Word markup and its related packages as string constants, plus a few
 * qualified attribute names built from them. wordQName places a local name in the main Word
 * namespace, and valName and fillName are made through it, so both equal any QName with that
 * namespace and local name.
 */
package ai.fenvavio.documents.internal.docx.shared;

import java.util.List;

import javax.xml.namespace.QName;

/// The namespaces that the Word vocabulary is drawn from, and its most common attribute names.
public final class WordNames {

    /**
     * QName equality compares the namespace URI and local part only, so these strings must match a
     * document's declarations exactly, character for character.
     */
    public static final String wordprocessingNs = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    public static final String relationshipsNs = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    public static final String vmlNs = "urn:schemas-microsoft-com:vml";
    public static final String wordmlNs = "http://schemas.microsoft.com/office/word/2010/wordml";

    /// The local names of the elements that mark custom XML conflict ranges.
    public static final List<String> customXmlConflictNames = List.of(
        "customXmlConflictInsRangeStart",
        "customXmlConflictInsRangeEnd",
        "customXmlConflictDelRangeStart",
        "customXmlConflictDelRangeEnd"
    );

    public static final String word2012Ns = "http://schemas.microsoft.com/office/word/2012/wordml";
    public static final String cidNs = "http://schemas.microsoft.com/office/word/2016/wordml/cid";
    public static final String cexNs = "http://schemas.microsoft.com/office/word/2018/wordml/cex";
    public static final String markupCompatNs = "http://schemas.openxmlformats.org/markup-compatibility/2006";
    public static final String corePropertiesNs = "http://schemas.openxmlformats.org/package/2006/metadata/core-properties";
    public static final String extendedPropertiesNs = "http://schemas.openxmlformats.org/officeDocument/2006/extended-properties";
    public static final String customPropertiesNs = "http://schemas.openxmlformats.org/officeDocument/2006/custom-properties";
    public static final String docPropsVTypesNs = "http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes";

    /**
     * Both call wordQName, which reads wordprocessingNs; since that is a constant string, the
     * order of these declarations does not matter.
     */
    public static final QName valName = wordQName("val");
    public static final QName fillName = wordQName("fill");

    /// The relationship id attribute, in the relationships namespace.
    public static final QName relationshipIdName = new QName(WordNames.relationshipsNs, "id");

    private WordNames() {
    }

    /// A name in the Word namespace.
    public static QName wordQName(String localName) {
        // There is no check on localName; the resulting QName equals one read from a document with
        // the same namespace and local part, whatever prefix the document used.
        return new QName(WordNames.wordprocessingNs, localName);
    }
}
