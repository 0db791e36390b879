package ai.fenvavio.documents.formats.docx;

import ai.fenvavio.documents.plan.NamedCode;

/**
 * The notices a Word reader raises about parts it kept, removed, or turned
 * into text.
 */
public enum DocxNoticeCode implements NamedCode {
    /** Notes were removed. */
    NOTES_REMOVED,

    /** The thumbnail was removed. */
    THUMBNAIL_REMOVED,

    /** The printer settings were removed. */
    PRINTER_SETTINGS_REMOVED,

    /** The signature was removed. */
    SIGNATURE_REMOVED,

    /** Fields were turned into text. */
    FIELDS_TURNED_INTO_TEXT,

    /** Comments were kept. */
    COMMENTS_KEPT,

    /** Comments were removed. */
    COMMENTS_REMOVED,
}
