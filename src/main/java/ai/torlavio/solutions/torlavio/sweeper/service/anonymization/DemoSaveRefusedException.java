package ai.torlavio.solutions.torlavio.sweeper.service.anonymization;

import ai.torlavio.solutions.torlavio.sweeper.service.editable.ModelSaveRefusedException;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.DemoCopyMessages;

import java.util.Objects;

/**
 * Demo refuses a copy's save; carries the refused format for the notice that
 * names it.
 */
public final class DemoSaveRefusedException extends ModelSaveRefusedException {

    private final String format;

    public DemoSaveRefusedException(String format) {
        // The format is checked for null before the message is built, so a null fails with its
        // name rather than inside the message.
        super(DemoCopyMessages.demoSaveBlockedWithNote(
                        Objects.requireNonNull(format, "format")));
        this.format = format;
    }

    /** The refused format, as given. */
    public String format() {
        return format;
    }
}
