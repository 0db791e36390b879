package ai.torlavio.solutions.torlavio.sweeper.service.editable;

/**
 * The refusal for a masked copy that still carries approved values at places
 * the program does not read, when the caller chose not to keep it.
 */
public class LeftoversNotKeptException extends ModelSaveRefusedException {

    /**
     * Takes no arguments: the refusal sentence is fixed, and it differs from the changed-file and
     * unsafe-save sentences.
     */
    public LeftoversNotKeptException() {
        super("Pominięto plik: kopia zawierała zatwierdzone wartości "
                + "w miejscach, których program nie czyta.");
    }
}
