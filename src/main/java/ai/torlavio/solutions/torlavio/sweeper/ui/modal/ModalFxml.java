package ai.torlavio.solutions.torlavio.sweeper.ui.modal;

import java.util.Objects;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;

/**
 * Loads a card's FXML together with its controller.
 */
@UtilityClass
public class ModalFxml {

    /** A loaded card's root and its controller. */
    public record Loaded<C>(Parent root, C controller) {
    }


    /**
     * Load failures are rethrown unchecked, without being declared.
     */
    @SneakyThrows
    public static <C> Loaded<C> load(final String resource) {
        final FXMLLoader loader = loaderFor(resource);
        final Parent card = loader.load();
        // The controller's type is inferred at the call site, so a wrong type surfaces only as a
        // cast failure on use.
        return new Loaded<>(card, loader.getController());
    }


    /**
     * Loads the FXML with the given object as its controller.
     */
    @SneakyThrows
    public static Parent loadInto(final String resource, final Object controller) {
        final FXMLLoader loader = loaderFor(resource);
        // Set before load so the FXML fills this object's fields instead of creating a controller
        // of its own.
        loader.setController(controller);
        return loader.load();
    }


    private static FXMLLoader loaderFor(final String resource) {
        // A missing resource fails here, naming its path.
        return new FXMLLoader(Objects.requireNonNull(ModalFxml.class.getResource(resource), resource));
    }
}
