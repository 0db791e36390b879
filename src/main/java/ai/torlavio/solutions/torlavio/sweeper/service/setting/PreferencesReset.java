package ai.torlavio.solutions.torlavio.sweeper.service.setting;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import lombok.extern.slf4j.Slf4j;

/**
 * Clears the stored defaults and records whether the card about the reset was shown.
 */
@Slf4j
public final class PreferencesReset {

    private final Preferences rootPreferences;
    private final OcrThreadPreferences defaultsThreads;
    private final OcrThreadPreferences secondaryThreads;

    public PreferencesReset(Preferences rootPreferences, Preferences secondaryPreferences) {
        this.rootPreferences = rootPreferences;
        // These counters read the same keys the services use: the root node with the core cap, and
        // the secondary node with the cap of 12.
        this.defaultsThreads = OcrThreadPreferences.of(rootPreferences);
        this.secondaryThreads = OcrThreadPreferences.ofFixedCap(secondaryPreferences);
    }

    /**
     * Resets the editor fields and removes stored OCR thread counts that equal a
     * default. A failure is logged; the next start tries again.
     */
    public void clearDefaults() {
        try {
            // A throwaway fields object is enough: resetAll acts on the stored values, not on this
            // instance.
            new EditorSettingsFields(rootPreferences).resetAll();
            defaultsThreads.reload();
            secondaryThreads.reload();
        } catch (RuntimeException ex) {
            log.warn("The stored defaults could not be cleared; the next start tries again.", ex);
        }
    }

    /**
     * Offers the card about the reset once: if the root node holds known settings
     * keys, the consumer gets the action that records the card as shown; otherwise
     * it is recorded at once.
     */
    public void offerReset(Consumer<Runnable> acknowledged) {
        boolean anyMatch;
        try {
            // Once the flag is set, the card is never offered again.
            if (settingsNode().get(EditorSettingsFields.RESET_TOLD_KEY, null) != null) {
                return;
            }
            anyMatch = Arrays.stream(rootPreferences.keys())
                    .anyMatch(EditorSettingsFields::isKnownKey);
        } catch (RuntimeException | BackingStoreException ex) {
            log.warn("Could not see whether the stored settings hold anything older; the next start looks again.", ex);
            return;
        }
        if (anyMatch) {
            // The flag is written only when the consumer runs the action, so a card that was never
            // shown comes again at the next start.
            acknowledged.accept(this::markResetTold);
        } else {
            // With no older keys there is nothing to tell, so the flag is set at once.
            markResetTold();
        }
    }

    /** Records that the card about the reset was shown. */
    private void markResetTold() {
        try {
            Preferences node = settingsNode();
            node.putBoolean(EditorSettingsFields.RESET_TOLD_KEY, true);
            node.flush();
        } catch (RuntimeException | BackingStoreException ex) {
            log.warn("The card about the reset could not be recorded; it comes again at the next start.", ex);
        }
    }

    private Preferences settingsNode() {
        return rootPreferences.node(EditorSettingsFields.SETTINGS_NODE);
    }
}
