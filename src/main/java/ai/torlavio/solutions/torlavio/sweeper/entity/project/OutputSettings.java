package ai.torlavio.solutions.torlavio.sweeper.entity.project;

import ai.torlavio.solutions.torlavio.sweeper.config.ExportPageOrientation;
import ai.torlavio.solutions.torlavio.sweeper.config.ExportPageSize;
import ai.torlavio.solutions.torlavio.sweeper.config.PdfQuality;

/**
 * Workspace-level decisions about redacted exports.
 *
 * @param hiddenTextLayer whether exported PDFs carry a hidden text layer
 * @param pdfQuality      how faithfully a redaction PDF renders its pages; defaults to
 *                        {@link PdfQuality#defaults()}
 * @param pageSize        which page format a redaction PDF uses, or the source's own size;
 *                        defaults to {@link ExportPageSize#A4}
 * @param pageOrientation the page orientation; defaults to {@link ExportPageOrientation#PORTRAIT}
 *                        when the page size is missing too, else to {@link ExportPageOrientation#AUTO}
 * @param bakeManualRotation whether manual rotation is baked into the export
 */
public record OutputSettings(
        boolean hiddenTextLayer,
        PdfQuality pdfQuality,
        ExportPageSize pageSize,
        ExportPageOrientation pageOrientation,
        boolean bakeManualRotation
) {
    public OutputSettings {
        if (pdfQuality == null) {
            pdfQuality = PdfQuality.defaults();
        }
        // Whether the page size was missing must be captured before it is filled in, because the
        // orientation default depends on it.
        boolean pageSizeMissing = pageSize == null;
        if (pageSize == null) {
            pageSize = ExportPageSize.A4;
        }
        if (pageOrientation == null) {
            // With the page size missing as well, the orientation is PORTRAIT rather than AUTO.
            pageOrientation = pageSizeMissing ? ExportPageOrientation.PORTRAIT : ExportPageOrientation.AUTO;
        }
    }

    /** Page size and orientation missing, so they default to A4 and PORTRAIT. */
    public OutputSettings(boolean hiddenTextLayer, PdfQuality pdfQuality) {
        // Passing null for both means A4 and PORTRAIT, and manual rotation is not baked in.
        this(hiddenTextLayer, pdfQuality, null, null, false);
    }

    /** A default orientation. */
    public OutputSettings(boolean hiddenTextLayer, PdfQuality pdfQuality, ExportPageSize pageSize) {
        // A given page size with no orientation gets AUTO, not PORTRAIT.
        this(hiddenTextLayer, pdfQuality, pageSize, null, false);
    }

    public static OutputSettings defaults() {
        // These defaults differ from the constructor's null fallbacks: here the source's own size,
        // AUTO orientation and baked rotation are used.
        return new OutputSettings(true, PdfQuality.defaults(), ExportPageSize.SOURCE,
                ExportPageOrientation.AUTO, true);
    }
}
