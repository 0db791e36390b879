package ai.torlavio.solutions.torlavio.sweeper.ui.preview;

import ai.torlavio.solutions.masker.MaskPreview;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

/** Decides which {@link FormatView} shows a {@link MaskPreview}, and how a section of the wrong kind is treated. */
@Slf4j
enum PreviewLayout {
    /** Nothing to show: no sections at all, or a blank text section or a blank single sheet. */
    EMPTY,
    /** A monospaced page, for every text format but Word. */
    MONOSPACE,
    /** A wrapped reading page for a Word document (see {@link ReadingTextView}). */
    READING,
    /** A single sheet of a format that is not a workbook. */
    SHEET,
    /** A tab per sheet: a workbook, or several tables. */
    SHEETS;

    /**
     * Sections come back in order; a text section is only looked at when it comes first, and any
     * later section is dropped with a warning.
     */
    static PreviewLayout of(MaskPreview content, DocumentType format) {
        var sections = content.sections();
        if (sections.isEmpty()) {
            return EMPTY;  // nothing extracted
        }
        if (sections.get(0) instanceof MaskPreview.TextBlock text) {
            if (sections.size() > 1) {  // show the first rather than fail
                log.warn("A {} preview came with {} sections; only the first, a text section, is shown.", format, sections.size());
            }
            if (BlankContent.isBlank(text)) {
                return EMPTY;
            }
            // Word wraps; every other text format is monospaced
            return format == DocumentType.DOCX ? READING : MONOSPACE;
        }
        // Past this point the first section is not text, so the layout rests on the table sections
        // alone.
        var tables = sheetsOf(content);
        if (tables.size() != sections.size()) {  // show only the tables rather than fail
            log.warn("A {} preview mixed {} tables with {} other sections; only the tables are shown.",
                    format, tables.size(), sections.size() - tables.size());
        }
        // only an xlsx is a workbook: any other format with a single table is shown as one sheet
        if (format != DocumentType.XLSX && tables.size() <= 1) {
            // A non-workbook with one table or fewer lands here; with no tables at all get(0)
            // throws, so a preview whose only sections are neither text nor table is not handled.
            return BlankContent.isBlank(tables.get(0)) ? EMPTY : SHEET;
        }
        return SHEETS;
    }

    /** The table sections, in order. */
    static List<MaskPreview.TableBlock> sheetsOf(MaskPreview content) {
        return content.sections().stream().filter(MaskPreview.TableBlock.class::isInstance).map(MaskPreview.TableBlock.class::cast).toList();
    }
}
