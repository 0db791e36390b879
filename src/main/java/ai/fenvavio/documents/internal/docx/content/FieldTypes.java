package ai.fenvavio.documents.internal.docx.content;

import java.util.Set;

/** The field types of WordprocessingML, and the test for a type that is a bare bookmark name. */
final class FieldTypes {

    /** The field types the format defines (ECMA-376 Part 1, 17.16.5), upper-cased. */
    private static final Set<String> KNOWN_TYPES = Set.of(
            "ADDRESSBLOCK", "ADVANCE", "ASK", "AUTHOR", "AUTONUM", "AUTONUMLGL", "AUTONUMOUT",
            "AUTOTEXT", "AUTOTEXTLIST", "BARCODE", "BIBLIOGRAPHY", "BIDIOUTLINE", "CITATION",
            "COMMENTS", "COMPARE", "CREATEDATE", "DATABASE", "DATE", "DDE", "DDEAUTO", "DOCPROPERTY",
            "DOCVARIABLE", "EDITTIME", "EMBED", "EQ", "FILENAME", "FILESIZE", "FILLIN", "FORMCHECKBOX",
            "FORMDROPDOWN", "FORMTEXT", "GLOSSARY", "GOTOBUTTON", "GREETINGLINE", "HYPERLINK", "IF",
            "INCLUDE", "INCLUDEPICTURE", "INCLUDETEXT", "INDEX", "INFO", "KEYWORDS", "LASTSAVEDBY",
            "LINK", "LISTNUM", "MACROBUTTON", "MERGEFIELD", "MERGEREC", "MERGESEQ", "NEXT", "NEXTIF",
            "NOTEREF", "NUMCHARS", "NUMPAGES", "NUMWORDS", "PAGE", "PAGEREF", "PRINT", "PRINTDATE",
            "PRIVATE", "QUOTE", "RD", "REF", "REVNUM", "SAVEDATE", "SECTION", "SECTIONPAGES", "SEQ",
            "SET", "SKIPIF", "STYLEREF", "SUBJECT", "SYMBOL", "TA", "TC", "TEMPLATE", "TIME", "TITLE",
            "TOA", "TOC", "USERADDRESS", "USERINITIALS", "USERNAME", "XE", "SHAPE", "CONTROL",
            "ADDIN", "DISPLAYBARCODE", "MERGEBARCODE");

    /** The longest bookmark name Word accepts. */
    private static final int MAX_BOOKMARK_LENGTH = 40;

    /**
     * Only the static test is used, so the class has no instances.
     */
    private FieldTypes() {
    }

    /**
     * Whether a field type is a bookmark name standing alone, which Word reads as a REF to
     * that bookmark: not a defined type, starting with a letter or underscore, made of letters,
     * digits and underscores.
     */
    static boolean isBookmarkName(String type) {
        // The empty type is rejected before charAt(0), which would throw on it. The set holds
        // upper-case names, so a known type is only rejected here if it is passed upper-cased.
        if (type.isEmpty() || type.length() > MAX_BOOKMARK_LENGTH || KNOWN_TYPES.contains(type)) {
            return false;
        }
        // A leading digit fails, as in "1abc"; "_x" passes.
        if (!Character.isLetter(type.charAt(0)) && type.charAt(0) != '_') {
            return false;
        }
        // Character.isLetterOrDigit also accepts non-ASCII letters and digits. "Intro_2" passes;
        // "a-b" fails.
        return type.chars().allMatch(c -> Character.isLetterOrDigit(c) || c == '_');
    }
}
