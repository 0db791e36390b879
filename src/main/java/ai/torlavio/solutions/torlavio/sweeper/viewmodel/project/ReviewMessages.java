/*
 * Keeps the review screen's fixed texts as constants and builds the variable ones with static
 * methods that put the file name in quotes. Two builders switch over an enum reason and return one
 * text per constant. The private constructor prevents instances.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import ai.torlavio.solutions.torlavio.sweeper.service.project.RevertOutcome;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ReviewReturn;

/**
 * Komunikaty ekranu przeglądu, wyłącznie polskie literały.
 */
public final class ReviewMessages {

    /**
     * These constants are labels and notices that take no file name.
     */
    public static final String returnedToQueueText = "Plik wrócił do kolejki";

    public static final String revertButtonLabel = "Cofnij do edycji";

    public static final String verificationLabel = "Weryfikacja";

    /** Komunikat, gdy pliku nie ma już w przeglądzie. */
    public static String missingFromReviewMessage(String fileName) {
        // The name is concatenated as given; a null name appears as the text "null".
        return "Pliku „" + fileName + "” nie ma już w przeglądzie. Lista plików została odświeżona.";
    }

    /**
     * The general preparation failure. prepareOutOfMemoryText is the memory-specific variant, and
     * the caller chooses between them.
     */
    public static final String prepareFailedText =
            "Nie udało się przygotować pliku do weryfikacji. Plik pozostaje w przeglądzie.";

    /**
     * Wariant {@link #prepareFailedText} dla braku pamięci.
     */
    public static final String prepareOutOfMemoryText =
            "Nie udało się przygotować pliku do weryfikacji: zabrakło pamięci komputera. "
                    + "Plik pozostaje w przeglądzie. Zamknij inne programy albo podziel dokument "
                    + "na mniejsze pliki i spróbuj ponownie.";

    /**
     * Komunikat o powrocie pliku z przeglądu, zależny od powodu {@link ReviewReturn}.
     */
    public static String reviewReturnMessage(ReviewReturn rr, String fileName) {
        // The switch expression has no default, so each ReviewReturn constant needs its own case
        // here. CHANGED_OUTSIDE and CHANGED_OUTSIDE_AIM_DROPPED differ in that the second leaves
        // the file waiting for a new fit.
        return switch (rr) { case SCAN_MISSING ->
                "Nie znaleziono wykryć dla pliku „" + fileName + "”. "
                + "Program przetworzy go od nowa i plik wróci do przeglądu.";
            case OLDER_VERSION_SCAN ->
                "Przegląd pliku „" + fileName + "” zapisano w innej wersji programu i ta wersja nie może "
                + "go wznowić. Program przetworzy plik od nowa i plik wróci do przeglądu. "
                + "Jeśli w tamtym przeglądzie zmieniono zaznaczenia wykryć albo dodano dane ręcznie, "
                + "trzeba to zrobić ponownie.";
            case CHANGED_OUTSIDE ->
                "„" + fileName + "” zmienił się poza programem. Program przetworzy go od nowa, "
                + "a plik zachowa swój numer.";
            case CHANGED_OUTSIDE_AIM_DROPPED ->
                "„" + fileName + "” zmienił się poza programem, więc jego dopasowanie nakładki "
                + "przestało pasować. Plik czeka na dopasowanie i zachował swój numer.";
        };
    }

    public static String revertMessage(RevertOutcome.Skipped outcome) {
        // Takes the file name from outcome.inputName rather than from a parameter, and needs a
        // case for each queueReason constant because there is no default.
        return switch (outcome.queueReason()) { case NO_DECISIONS ->
                "Plik „" + outcome.inputName() + "” nie ma w historii zapisanych decyzji, "
                + "więc wrócił do kolejki i zostanie zeskanowany od nowa i trafi do przeglądu.";
            case OLDER_VERSION_DECISIONS ->
                "Plik „" + outcome.inputName() + "” zapisano w innej wersji programu, więc wrócił "
                + "do kolejki, zostanie zeskanowany od nowa i trafi do przeglądu. "
                + "Jeśli wcześniej zmieniono zaznaczenia wykryć albo dodano dane ręcznie, "
                + "trzeba to zrobić ponownie.";
        };
    }

    public static String openFailureMessage(String fileName) {
        // The text tells the user the file was moved to the project's error/ folder with the
        // reason file beside it.
        return "Nie udało się otworzyć pliku „" + fileName + "” do weryfikacji, więc został "
                + "przeniesiony do folderu error/ tego projektu. Powód jest w pliku obok, "
                + "a szczegóły w dzienniku.";
    }

    /**
     * Private and empty, so the class cannot be instantiated and serves only as a holder of static
     * members.
     */
    private ReviewMessages() {
    }
}
