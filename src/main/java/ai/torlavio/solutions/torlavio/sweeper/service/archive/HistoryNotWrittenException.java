/*
 * An IOException for a failed history write; every instance carries the fixed REASON text as its
 * message and the given failure as its cause.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.archive;

import java.io.IOException;

public class HistoryNotWrittenException extends IOException {

    public static final String REASON =
            "Nie udało się zapisać oryginału w historii projektu. Sprawdź, czy na dysku jest miejsce i czy folder projektu nie jest zajęty przez inny program.";

    public HistoryNotWrittenException(Throwable cause) {
        super(REASON, cause);
    }
}
