/*
 * Enumerates file extensions a scan handles, each stored lowercase without a leading dot.
 */
package ai.torlavio.solutions.commons.scanner.settings.general;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum ExtensionsFile {
    CSV("csv"),
    XLSX("xlsx"),
    PDF("pdf"),
    XLS("xls"),
    XML("xml"),
    DOC("doc"),
    DOCX("docx"),
    RTF("rtf"),
    HTML("html"),
    TXT("txt"),
    ODT("odt"),
    PPTX("pptx"),
    PPT("ppt"),
    ODP("odp"),
    ODS("ods"),
    PNG("png"),
    JPG("jpg"),
    JPEG("jpeg"),
    TIF("tif"),
    TIFF("tiff"),
    ZIP("zip");

    private final String extension;

    /**
     * Returns the bare extension, e.g. PDF gives "pdf", so string concatenation prints the
     * extension, not the constant name.
     */
    @Override
    public String toString() {
        return extension;
    }

}
