package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

/**
 * Texts shown when the licence does not cover overlays; which message applies depends on whether
 * the configuration is approved.
 */
public final class LicenseNotice {

    private LicenseNotice() {}

    public static final String TITLE_NONE = "Brak licencji";

    /** Message once the configuration is approved: the engine skips the project. */
    public static final String MESSAGE_SKIPPED =
            "Licencja nie obejmuje nakładek, więc silnik pomija ten projekt — pliki "
                    + "z folderu input/ ruszą, gdy licencja obejmie nakładki.";

    /** Message while the configuration still awaits approval. */
    public static final String MESSAGE_PENDING =
            "Licencja nie obejmuje nakładek. Pliki z folderu input/ ruszą, gdy konfiguracja "
                    + "zostanie zatwierdzona, a licencja obejmie nakładki.";

    /** Pick the licence-status message shown to the user. */
    public static String licenseMessage(boolean configApproved) {
        // Approved configuration means the engine is already skipping the project; otherwise
        // approval is still one of the conditions.
        return configApproved ? MESSAGE_SKIPPED : MESSAGE_PENDING;
    }
}
