package ai.torlavio.solutions.torlavio.sweeper.profile;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;

import java.io.File;
import java.util.Locale;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * What kind of document a given file is, by extension.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class DocumentTypes {

  /** The type of the file, judged by its extension. {@link DocumentType#UNKNOWN} when there is none. */
  public static DocumentType typeOf(File file) {
    if (file == null) {
      return DocumentType.UNKNOWN;
    }
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    // A name with no dot is UNKNOWN, while a trailing dot gives an empty extension and so also
    // UNKNOWN.
    if (dot < 0) {
      return DocumentType.UNKNOWN;
    }
    // Only the last extension counts, so "a.tar.gz" is judged by "gz".
    return typeOfExtension(name.substring(dot + 1));
  }

  public static DocumentType typeOfExtension(String extension) {
    // Locale.ROOT keeps the lower-casing free of the default locale, so "TIF" maps to "tif"
    // everywhere.
    return switch (extension.toLowerCase(Locale.ROOT)) {
      case "txt" -> DocumentType.TXT;
      case "csv" -> DocumentType.CSV;
      case "docx" -> DocumentType.DOCX;
      case "xlsx" -> DocumentType.XLSX;
      case "pdf" -> DocumentType.PDF;
      case "png", "jpg", "jpeg", "tif", "tiff" -> DocumentType.IMAGE;
      default -> DocumentType.UNKNOWN;
    };
  }

  /** Whether {@code type} is not {@linkplain DocumentType#isTextBased() text-based}. */
  public static boolean isBinary(DocumentType type) {
    return !type.isTextBased();
  }

  /** Whether {@code file} is binary, judged by {@link #typeOf(File)}. */
  public static boolean isBinaryFile(File file) {
    return isBinary(typeOf(file));
  }

  /**
   * As {@link #isBinaryFile}, from an absolute path. A {@code null} path counts as binary.
   */
  public static boolean isBinaryPath(String absolutePath) {
    // The null check must come first, because File rejects a null path.
    return absolutePath == null || isBinaryFile(new File(absolutePath));
  }
}
