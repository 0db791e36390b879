package ai.torlavio.solutions.torlavio.sweeper.config;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.OutputNaming;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * With the all-arguments constructor every field is passed explicitly; the field initializers
 * apply only through the no-argument constructor.
 */
@AllArgsConstructor
public class ExportSettings {
    @Getter
    @Setter
    private File outputFile;
    @Getter
    @Setter
    private int pageCount;
    @Getter
    @Setter
    private boolean preserveStructure = true;
    @Getter
    @Setter
    private int dpi = 200;
    /**
     * 0.8f widens to about 0.800000011920929 as a double and not to exactly 0.8.
     */
    @Getter
    @Setter
    private double jpegQuality = 0.8f;
    /**
     * Output paper size. Defaults to the source page size.
     */
    @Getter
    @Setter
    private ExportPageSize pageSize = ExportPageSize.SOURCE;
    /**
     * Orientation of exported pages. Defaults to {@link ExportPageOrientation#AUTO}.
     */
    @Getter
    @Setter
    private ExportPageOrientation pageOrientation = ExportPageOrientation.AUTO;
    /**
     * Whether pages are fitted onto the sheet chosen by {@link #pageSize}.
     */
    @Getter
    @Setter
    private boolean fitToPage = true;
    /**
     * Naming strategy for the exported files.
     */
    @Getter
    @Setter
    private OutputNaming outputNaming = OutputNaming.defaults();
    /** Whether to open the produced file or folder when the export completes. */
    @Getter
    @Setter
    private boolean openAfterExport = true;

    /**
     * This constructor keeps every field initializer: structure is preserved, 200 dpi, SOURCE
     * size, AUTO orientation, and the file or folder opens after export.
     */
    public ExportSettings() {
    }
}
