/*
 * An IOException subtype that carries a message, with or without a cause, and adds nothing else.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.project;

import java.io.IOException;

public class EncryptedFileIntegrityException extends IOException {

  public EncryptedFileIntegrityException(final String message) {
    super(message);
  }

  public EncryptedFileIntegrityException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
