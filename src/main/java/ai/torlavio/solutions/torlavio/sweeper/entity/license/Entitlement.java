package ai.torlavio.solutions.torlavio.sweeper.entity.license;

import java.util.Arrays;
import java.util.Optional;

/**
 * A licence entitlement, named by its token. Format entitlements also carry the file
 * extension they cover.
 */
public enum Entitlement {

    // ---- command tokens -----------------------------------------------------
    MASK_SHEET_USE("mask-sheet.use"),
    MASK_SHEET_EDIT("mask-sheet.edit"),

    HISTORY("history.use"),

    PROJECT_LIST("project-list.use"),

    DOCUMENT_TEMPLATE_USE("document-template.use"),

    // ---- document formats ---------------------------------------------------
    PDF_USE("pdf.use", "pdf"),
    PNG_USE("png.use", "png"),
    JPG_USE("jpg.use", "jpg"),
    JPEG_USE("jpeg.use", "jpeg"),
    TIF_USE("tif.use", "tif"),
    TIFF_USE("tiff.use", "tiff"),
    TXT_USE("txt.use", "txt"),
    CSV_USE("csv.use", "csv"),
    DOCX_USE("docx.use", "docx"),
    XLSX_USE("xlsx.use", "xlsx");

    private final String token;
    private final String extension;

    /**
     * Command tokens pass a null extension, which extension() turns into an empty Optional.
     */
    Entitlement(String token) {
        this(token, null);
    }

    Entitlement(String token, String extension) {
        this.token = token;
        this.extension = extension;
    }

    /** The token as it stands in the licence. */
    public String token() {
        return token;
    }

    /** The lower-case file extension of this format, or empty for a non-format command token. */
    public Optional<String> extension() {
        return Optional.ofNullable(extension);
    }

    /** The entitlement a token names (surrounding whitespace ignored), or empty when unknown. */
    public static Optional<Entitlement> fromToken(String token) {
        // A null token yields empty rather than throwing, so parse can feed it any split piece.
        if (token == null) return Optional.empty();
        var trimmed = token.trim();
        // Matching is exact and case-sensitive after trimming: "PDF.use" is not found. Linear over
        // values(), which is small.
        return Arrays.stream(values())
                .filter(entitlement -> entitlement.token.equals(trimmed))
                .findFirst();
    }
}
