package ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice;

import java.io.FileNotFoundException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Maps thrown errors — here mainly file problems ({@link FileSystemException} and its reasons,
 * {@link FileNotFoundException}) and {@link OutOfMemoryError} — to Polish user-facing messages.
 * <p>
 * Errors that carry no usable detail fall back to {@link #unexpectedError}.
 */
public final class ErrorMessages {

  static final String accessDenied = "Brak dostępu do pliku lub folderu";
  static final String folderMissing = "Folder nie istnieje";
  static final String fileMissing = "Plik nie istnieje";
  static final String unexpectedError = "Wystąpił nieoczekiwany błąd programu";
  /** The lower-case description of an {@link OutOfMemoryError}. */
  public static final String outOfMemory = "zabrakło pamięci komputera";
  /** {@link #outOfMemory} capitalised. */
  static final String outOfMemoryTitle = outOfMemory.substring(0, 1).toUpperCase(Locale.ROOT) + outOfMemory.substring(1);
  /** The instruction shown wherever an out-of-memory error reaches the user. */
  public static final String closeOtherProgramsHint =
    "Zamknij inne programy albo podziel dokument na mniejsze pliki i spróbuj ponownie.";
  /** A complete out-of-memory notice (capitalised description and instruction together). */
  public static final String outOfMemoryNotice = outOfMemoryTitle + ". " + closeOtherProgramsHint;
  /** {@link #outOfMemory} with the instruction, as a lower-case continuation of "Nie można …". */
  public static final String outOfMemoryDetail = outOfMemory + ". " + closeOtherProgramsHint;

  private ErrorMessages() {}

  /** Returns a Polish user-facing message for the given error, never {@code null}. */
  public static String userMessage(final Throwable throwable) {

    return describe(throwable).message;
  }

  /**
   * The given throwable as a notice message: an out-of-memory error becomes the standard
   * {@link #outOfMemoryNotice}, and any other error becomes its user-facing message.
   */
  public static String messageOrOutOfMemory(final Throwable throwable) {

    final var detail = describe(throwable);
    return detail.outOfMemory ? outOfMemoryNotice : detail.message;
  }

  /**
   * The given throwable as user-facing detail joined to a prepared message by one period and a
   * space: an out-of-memory error makes the whole message the standard
   * {@link #outOfMemoryNotice}.
   */
  public static String userMessageWithDetail(final Throwable throwable, final String fileMessage) {

    final var detail = describe(throwable);
    return detail.outOfMemory ? outOfMemoryNotice : detail.message + ". " + fileMessage;
  }

  /** Whether the error chain contains a file-system or file-location problem (see {@link FileSystemException}). */
  public static boolean isFileError(final Throwable throwable) {

    return causeChain(throwable).stream().anyMatch(cause ->
      cause instanceof FileSystemException || cause instanceof FileNotFoundException);
  }

  /** Whether the first explainable throwable in the error chain is an {@link OutOfMemoryError}. */
  public static boolean isOutOfMemory(final Throwable throwable) {

    return describe(throwable).outOfMemory;
  }

  private static ErrorDetail describe(final Throwable throwable) {

    // The first cause in the chain with a usable reason wins, so an outer wrapper without detail
    // defers to a more specific inner cause.
    for (final var cause : causeChain(throwable)) {
      final var reason = reasonFor(cause);
      if (reason != null) {
        // Only the throwable that supplied the reason decides the out-of-memory flag, so one
        // deeper in the chain behind an explained file error does not count.
        return new ErrorDetail(reason, cause instanceof OutOfMemoryError);
      }
    }
    return new ErrorDetail(unexpectedError, false);
  }

  private static List<Throwable> causeChain(final Throwable throwable) {

    final Set<Throwable> chain = new LinkedHashSet<>();
    var current = throwable;
    // The set stops the walk when a cause repeats, so a cyclic cause chain cannot loop forever; a
    // null throwable yields an empty chain and so the unexpected-error message.
    while (current != null && chain.add(current)) {
      current = current.getCause();
    }
    return List.copyOf(chain);
  }

  private static String reasonFor(final Throwable throwable) {

    if (throwable instanceof OutOfMemoryError) {
      return outOfMemoryTitle;
    }
    // A reason supplied by the file system takes priority over the generic access-denied and
    // missing-path messages below.
    if (throwable instanceof final FileSystemException fileSystemException) {
      final var reason = cleanReason(fileSystemException.getReason());
      if (reason != null) {
        return reason;
      }
      if (throwable instanceof AccessDeniedException) {
        return accessDenied;
      }
      if (throwable instanceof final NoSuchFileException noSuchFile) {
        return missingPathMessage(noSuchFile.getFile());
      }
      // Any other file-system exception without a reason gives no message, so the search continues
      // down the chain.
      return null;
    }
    if (throwable instanceof final FileNotFoundException fileNotFound) {
      return textInParentheses(fileNotFound.getMessage());
    }
    return null;
  }

  private static String missingPathMessage(final String file) {

    Path parent;
    try {
      parent = file == null ? null : Path.of(file).getParent();
    } catch (final InvalidPathException e) {
      return fileMissing;
    }
    // A missing file whose parent folder exists reads as a missing file; with no parent, or a
    // parent that is not a directory, the folder is reported missing instead.
    return parent != null && Files.isDirectory(parent) ? fileMissing : folderMissing;
  }

  private static String textInParentheses(final String message) {

    if (message == null || !message.endsWith(")")) {
      return null;
    }
    var depth = 0;
    // Scanning backwards with a depth count finds the parenthesis that opens the final group, so
    // nested parentheses inside the reason stay in it; for "a.txt (Access is denied)" this gives
    // "Access is denied".
    for (var i = message.length() - 1; i > 0; i--) {
      final var character = message.charAt(i);
      if (character == ')') {
        depth++;
      } else if (character == '(' && --depth == 0) {
        // The group counts only when preceded by a space, so parentheses that belong to the path
        // itself are not mistaken for a reason.
        return message.charAt(i - 1) == ' ' ? cleanReason(message.substring(i + 1, message.length() - 1)) : null;
      }
    }
    return null;
  }

  private static String cleanReason(final String reason) {

    if (reason == null) {
      return null;
    }

    // Line breaks and repeated spaces collapse to single spaces and trailing periods go, so the
    // reason can be joined to other text with ". " without doubling the period; a reason left
    // empty counts as none.
    var cleaned = reason.replaceAll("\\s+", " ").strip();
    while (cleaned.endsWith(".")) {
      cleaned = cleaned.substring(0, cleaned.length() - 1).strip();
    }
    return cleaned.isEmpty() ? null : cleaned;
  }

  /**
   * A Polish user-facing message together with whether it comes from an out-of-memory throwable.
   * Out-of-memory messages must be the standard notice ({@link #outOfMemoryNotice}),
   * never a free-form reason, so callers substitute it themselves.
   */
  private record ErrorDetail(String message, boolean outOfMemory) {}
}
