package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.SheetMessages;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Where a caller goes on aiming: open a file on the aiming screen, or go back to the project,
 * with a notice when there is one to show.
 */
public sealed interface AimingRoute permits AimingRoute.Open, AimingRoute.BackToProject {

    /** Open this file on the aiming screen. */
    record Open(Path file) implements AimingRoute {

        /**
         * An Open route never calls back; only one of the two consumers ever runs.
         */
        @Override
        public void follow(Consumer<Path> open, Consumer<Optional<String>> back) {
            open.accept(file);
        }
    }

    /** Back to the project, with the notice to show if there is one. */
    record BackToProject(Optional<String> notice) implements AimingRoute {

        static BackToProject silently() {
            return new BackToProject(Optional.empty());
        }

        static BackToProject saying(String sentence) {
            return new BackToProject(Optional.of(sentence));
        }

        @Override
        public void follow(Consumer<Path> open, Consumer<Optional<String>> back) {
            // The notice may be empty, so the back consumer must handle a return with nothing to
            // show.
            back.accept(notice);
        }
    }

    /** Hands the route to {@code open} or to {@code back}. */
    void follow(Consumer<Path> open, Consumer<Optional<String>> back);

    /** Whether aiming once follows saving: only when it is needed and the sheet is licensed. */
    static boolean aimsOnceAfterSaving(boolean needsAimingOnce, boolean sheetLicensed) {
        return needsAimingOnce && sheetLicensed;
    }

    /**
     * The route for aiming once over a project's input.
     *
     * @param firstRenderable the first input file a sheet can be laid on, if any
     * @param anyInputFile    whether the project's input holds any file at all
     */
    static AimingRoute forAimOnce(boolean sheetLicensed, Optional<Path> firstRenderable, boolean anyInputFile) {
        // The licence check comes first, so an unlicensed project is refused even when it has
        // files that could be aimed.
        if (!sheetLicensed) {
            return BackToProject.saying("Licencja nie obejmuje nakładek, więc nakładki nie da się teraz dopasować.");
        }
        if (firstRenderable.isPresent()) {
            return new Open(firstRenderable.get());
        }
        // Without a renderable file, the message depends on whether the input holds only files
        // without pages or holds no files at all.
        return BackToProject.saying(anyInputFile
                ? "Nakładkę dopasowuje się na dokumencie ze stroną, a pliki czekające w folderze input/ tego projektu są "
                  + "tekstowe (txt/csv/docx/xlsx) — nie mają strony, na której nakładka mogłaby leżeć, więc jej nie "
                  + "potrzebują i zostaną przetworzone bez niej.\n\n"
                  + "Projekt poprosi o dopasowanie dopiero gdy w input/ pojawi się plik PDF lub obraz."
                : "Nakładkę dopasowuje się na dokumencie, a w folderze input/ tego projektu nie ma jeszcze pliku. "
                  + "Projekt czeka na dopasowanie i do tego czasu nic nie przetworzy.\n\n"
                  + "Dodaj pliki do projektu, a potem kliknij „Do dopasowania” w nagłówku ekranu projektu.");
    }

    /**
     * The route for aiming one input file: the file itself, or back to the project with the reason
     * it cannot be aimed now.
     *
     * @param inProgress whether the engine already has this file
     */
    static AimingRoute forFile(boolean sheetLicensed, Path inputFile, boolean stillInInput,
            boolean inProgress, boolean approved) {
        // Checks run in order, licence, presence, engine, approval, and only the first failing one
        // is reported.
        if (!sheetLicensed) {
            return BackToProject.saying("Licencja nie obejmuje nakładek, więc nakładki nie da się teraz dopasować.");
        }
        // A file no longer in input leaves with no notice.
        if (!stillInInput) {
            return BackToProject.silently();
        }
        if (inProgress) {
            return BackToProject.saying(
                    SheetMessages.inProgressMessage(inputFile.getFileName().toString()));
        }
        if (!approved) {
            return BackToProject.saying(
                    "Konfiguracja tego projektu nie jest jeszcze zatwierdzona, więc żaden jego plik nie jest "
                            + "przetwarzany — także ten.\n\n"
                            + "Wejdź w Konfigurację projektu, sprawdź ustawienia i naciśnij „Zatwierdź konfigurację”. "
                            + "Potem wróć tutaj.");
        }
        return new Open(inputFile);
    }
}
