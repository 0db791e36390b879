package ai.torlavio.solutions.torlavio.sweeper.util;

import java.io.File;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/** Small helpers around file names. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class FileNames {

  /**
   * The file name without its extension (no dot), e.g. {@code "contract.pdf"} → {@code "contract"}.
   *
   * @param fileName file name, possibly with extension
   * @return the name without the extension, or the name unchanged when there is none
   */
  public static String stripExtension(final String fileName) {
    if (fileName == null) {
      return null;
    }
    final int dot = fileName.lastIndexOf('.');
    // A dot at position 0 is not counted, so a name like ".profile" keeps its dot.
    return dot > 0 ? fileName.substring(0, dot) : fileName;
  }

  /**
   * The extension without the dot, e.g. {@code "contract.PDF"} → {@code "PDF"}.
   *
   * @param fileName file name, possibly with extension
   * @return the extension, or {@code ""} when there is none
   */
  public static String extension(final String fileName) {
    if (fileName == null) {
      return "";
    }
    final int dot = fileName.lastIndexOf('.');
    // A trailing dot, as in "report.", gives no extension.
    return dot > 0 && dot < fileName.length() - 1 ? fileName.substring(dot + 1) : "";
  }

  /**
   * The file's name without its extension, or the given fallback when there is no file.
   *
   * @param file     the file, if any
   * @param fallback name to return instead; returned unchanged
   * @return the name to show
   */
  public static String nameWithoutExtension(final File file, final String fallback) {
    return file == null ? fallback : stripExtension(file.getName());
  }
}
