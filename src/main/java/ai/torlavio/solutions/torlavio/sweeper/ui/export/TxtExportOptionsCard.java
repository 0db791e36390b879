package ai.torlavio.solutions.torlavio.sweeper.ui.export;

import ai.torlavio.solutions.torlavio.sweeper.service.export.LayoutTextExporter;
import ai.torlavio.solutions.torlavio.sweeper.service.export.OptionsProvider;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.TxtExportOptionsCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Asks for the text export's options on a card in the modal overlay.
 *
 * <p>The choice arrives asynchronously through the callback; cancelling hands on {@code null}.
 */
public class TxtExportOptionsCard implements OptionsProvider {

    private final Supplier<ModalOverlay> overlaySupplier;

    /**
     * @param overlaySupplier the overlay, resolved when options are requested
     */
    public TxtExportOptionsCard(Supplier<ModalOverlay> overlaySupplier) {
        this.overlaySupplier = overlaySupplier;
    }

    @Override
    public void requestOptions(Consumer<LayoutTextExporter.LayoutOptions> onChosen) {
        // The overlay is looked up once, so both outcomes hide the same overlay they showed on.
        ModalOverlay overlay = overlaySupplier.get();
        overlay.show(TxtExportOptionsCardController.load(options -> {
            // The card is hidden before the callback runs, so a callback that opens another card
            // is not covered by this one.
            overlay.hide();
            onChosen.accept(options);
        }, () -> {
            overlay.hide();
            // Cancelling hands on null; callers have to tell it apart from a chosen option set.
            onChosen.accept(null);
        }));
    }

}
