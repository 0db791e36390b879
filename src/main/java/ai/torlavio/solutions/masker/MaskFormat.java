package ai.torlavio.solutions.masker;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.masker.csv.CsvMasking;
import ai.torlavio.solutions.masker.docx.DocxMasker;
import ai.torlavio.solutions.masker.excel.ExcelMasker;
import ai.torlavio.solutions.masker.text.TextMasker;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.apache.poi.openxml4j.util.ZipSecureFile;

/**
 * The registry of maskable formats: every {@link MaskFormat} binds one file extension to its
 * masking and preview implementations (extension -> masker -> previewer). {@link FileMasker} and
 * {@link FilePreviewer} resolve the format through this enum.
 */
public enum MaskFormat {

    /**
     * Enum declaration order is the lookup order in of(), so each extension must appear exactly
     * once; a duplicate would leave the later constant unreachable.
     */
    TXT("txt", TextMasker::maskFile, TextMasker::extract),
    MD("md", TextMasker::maskFile, TextMasker::extract),
    MARKDOWN("markdown", TextMasker::maskFile, TextMasker::extract),
    CSV("csv", CsvMasking::mask, CsvMasking::preview),
    DOCX("docx", DocxMasker::mask, DocxMasker::extract),
    XLSX("xlsx", ExcelMasker::maskFile, ExcelMasker::extract);

    private final String extension;
    private final MaskFunction maskFn;
    private final PreviewFunction previewFn;

    /** Minimum compressed-to-uncompressed ratio POI accepts when opening OOXML packages (DOCX/XLSX). */
    private static final double OOXML_MIN_INFLATE_RATIO = 0.001;

    static {
        // Runs once when the enum class initializes, before any DOCX or XLSX masker can be reached
        // through a constant, so every package opened via this registry sees the ratio.
        configureOoxmlZipBombProtection();
    }

    /** Sets POI's own zip-bomb guard, which applies to every OOXML package it opens. */
    private static void configureOoxmlZipBombProtection() {
        // This is a process-wide static setting in POI, so it also governs OOXML packages opened
        // elsewhere in the same JVM.
        ZipSecureFile.setMinInflateRatio(OOXML_MIN_INFLATE_RATIO);
    }

    MaskFormat(String extension, MaskFunction maskFn, PreviewFunction previewFn) {
        this.extension = extension;
        this.maskFn = maskFn;
        this.previewFn = previewFn;
    }

    public void mask(Path source, Path output, List<TextPosition> positions, MaskOptions options) throws Exception {
        maskFn.mask(source, output, positions, options);
    }

    public MaskPreview preview(Path source, List<TextPosition> positions, MaskOptions options) throws Exception {
        return previewFn.preview(source, positions, options);
    }

    /** Resolves the format of a file from its extension. */
    public static MaskFormat of(Path source) {
        // Matching is case-insensitive because extension() lowercases, so "Report.CSV" resolves to
        // CSV.
        var ext = extension(source);
        for (var format : values()) {
            if (format.extension.equals(ext)) return format;
        }
        // A name without a dot yields an empty extension, which matches no constant and ends up
        // here.
        throw new IllegalArgumentException("Unsupported file extension: '" + ext + "' (" + source + ")");
    }

    private static String extension(Path source) {
        // getFileName() returns null for a root path, so a root path fails here with a
        // NullPointerException rather than the IllegalArgumentException below.
        var name = source.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot counts, e.g. "a.tar.gz" gives "gz", and a trailing dot
        // gives "" (unsupported). Locale.ROOT keeps lowercasing locale-independent.
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    @FunctionalInterface
    public interface MaskFunction {
        void mask(Path source, Path output, List<TextPosition> positions, MaskOptions options) throws Exception;
    }

    @FunctionalInterface
    public interface PreviewFunction {
        MaskPreview preview(Path source, List<TextPosition> positions, MaskOptions options) throws Exception;
    }
}
