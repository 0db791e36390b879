package ai.torlavio.solutions.torlavio.sweeper.ui.settings;

import ai.torlavio.solutions.torlavio.sweeper.config.RuntimeDetectionSettings;
import ai.torlavio.solutions.torlavio.sweeper.config.ExportSettings;
import ai.torlavio.solutions.torlavio.sweeper.config.MaskingSettings;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * Opens the settings card in a host overlay and manages focus across it and the cards above it.
 */
public class SettingsDialog {
    private static final double MARGIN = 24;

    private final ExportSettings appSettings;
    private final MaskingSettings maskFormatSettings;
    private final BooleanSupplier persist;
    private final BooleanProperty settingsNotSaved;
    private final RuntimeDetectionSettings anonymizationSettings;
    private final Entitlements entitlements;
    private final HistorySettingsHost historySettings;

    public SettingsDialog(ExportSettings appSettings, MaskingSettings maskFormatSettings,
                          BooleanSupplier persist,
                          BooleanProperty settingsNotSaved,
                          RuntimeDetectionSettings anonymizationSettings, Entitlements entitlements,
                          HistorySettingsHost historySettings) {
        this.appSettings = appSettings;
        this.maskFormatSettings = maskFormatSettings;
        this.persist = persist;
        this.settingsNotSaved = settingsNotSaved;
        this.anonymizationSettings = anonymizationSettings;
        this.entitlements = entitlements;
        this.historySettings = historySettings;
    }

    public void show(ModalOverlay host) {
        // The dialog is a card shown inside the host overlay, not a separate Stage.
        ModalOverlay overlay = new ModalOverlay();
        SettingsDialogController controller = new SettingsDialogController(appSettings, maskFormatSettings,
                persist, settingsNotSaved,
                anonymizationSettings, entitlements,
                historySettings, overlay);
        Region card = load(controller);
        // Closing the dialog hides the host.
        controller.setOnClose(host::hide);
        // Keep a margin around the card.
        StackPane.setMargin(card, new Insets(MARGIN));
        // When a card above the dialog closes, focus goes back into the dialog.
        returnFocusWhenClosed(overlay, controller::focusOpenSection);
        // Hand focus back to whatever owned it before the dialog opened.
        returnFocusOnceClosed(host, focusOwner(host));
        host.show(card, overlay);
        // Move focus into the dialog.
        controller.focusOpenSection();
    }

    private static Region load(SettingsDialogController controller) {
        FXMLLoader loader = new FXMLLoader(SettingsDialog.class.getResource("/fxml/settings.fxml"));
        // Every controller requested by the FXML gets this one instance.
        loader.setControllerFactory(type -> controller);
        try {
            return loader.load();
        } catch (IOException e) {
            // A missing or broken resource fails the whole opening instead of showing an empty
            // dialog.
            throw new IllegalStateException("Could not load settings.fxml", e);
        }
    }

    /**
     * Remembers the focus owner when {@code cardsAbove} shows and gives focus back to it when it hides;
     * if that node is gone or disabled, runs {@code otherwise}.
     */
    private static void returnFocusWhenClosed(ModalOverlay cardsAbove, Runnable otherwise) {
        AtomicReference<Node> returnTo = new AtomicReference<>();
        cardsAbove.visibleProperty().addListener((obs, was, shown) -> {
            if (shown) {
                // Saved on show, since by the time the cards hide that focus owner is no longer
                // known.
                returnTo.set(focusOwner(cardsAbove));
                return;
            }
            // Cleared so one saved node is used only once.
            Node saved = returnTo.getAndSet(null);
            if (saved != null && !saved.isDisabled()) {
                saved.requestFocus();
            } else {
                otherwise.run();
            }
        });
    }

    /** One-shot: once the host hides, return focus to {@code opener} and detach. */
    private static void returnFocusOnceClosed(ModalOverlay host, Node opener) {
        host.visibleProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> obs, Boolean was, Boolean shown) {
                if (!shown) {
                    // Removed first so later showings of the host do not move focus to an old
                    // opener.
                    obs.removeListener(this);
                    focus(opener);
                }
            }
        });
    }

    private static Node focusOwner(Node node) {
        // A node with no scene has no focus owner, and null is returned.
        return node.getScene() == null ? null : node.getScene().getFocusOwner();
    }

    private static void focus(Node node) {
        if (node != null) {
            node.requestFocus();
        }
    }
}
